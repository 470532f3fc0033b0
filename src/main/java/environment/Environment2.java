/*
 * Answers environment-mode queries against a private static current mode, which starts as ONLINE.
 */
package environment;

public abstract class Environment2 {

    // 当前环境模式，默认为在线环境
    private static Mode current = Mode.ONLINE;

    // 是否在沙盒环境下
    public static boolean isSandbox() {
        return current == Mode.SANDBOX;
    }

    // 是否在预沙盒环境下
    public static boolean isPreSandbox() {
        return current == Mode.PRE_SANDBOX;
    }

    // 是否在沙盒环境或预沙盒环境下
    public static boolean isTestEnvironment() {
        // True for PRE_SANDBOX or SANDBOX, so ONLINE is the only mode that returns false.
        return isPreSandbox() || isSandbox();
    }

    /**
     * Mode 枚举表示环境的模式,三种环境模式：在线（ONLINE）、预沙盒（PRE_SANDBOX）、沙盒（SANDBOX）
     */
    public enum Mode {
        // 在线环境
        ONLINE,
        // 预沙盒环境
        PRE_SANDBOX,
        // 沙盒环境
        SANDBOX
    }

}
