/*
 * Stand-in for the licence server's activation answer (see SubscriptionManager): a result code and
 * its description.
 */
package licence;

public class SubscriptionStatus {
    private final Integer resultCode;
    private final String description;

    public SubscriptionStatus(Integer resultCode, String description) {
        this.resultCode = resultCode;
        this.description = description;
    }

    public Integer getResultCode() {
        return resultCode;
    }

    public String getDescription() {
        return description;
    }
}
