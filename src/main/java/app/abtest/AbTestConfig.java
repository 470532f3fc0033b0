/*
 * Keeps one shared configuration instance whose show-rewards flag, read through getShowRewards,
 * starts out false.
 */
package app.abtest;

public class AbTestConfig {
    private static AbTestConfig INSTANCE = new AbTestConfig();

    public static AbTestConfig getInstance() {
        return INSTANCE;
    }

    private final String abTestKey = "ab_test_show_rewards";
    private boolean showRewards = false;

    public boolean getShowRewards() {
        return showRewards;
    }

}
