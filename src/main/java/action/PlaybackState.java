package action;

/**
 * 定义了表示不同播放状态的枚举类型。播放状态包括 Idle（空闲/无媒体）、Playing（播放中）、Paused（暂停）和 Stopped（停止）
 * 媒体渲染器状态，用于描述媒体设备当前的状态
 */
public enum PlaybackState {

    // 空闲/无媒体状态，对应值为 "NO_MEDIA_PRESENT"
    Idle("NO_MEDIA_PRESENT"),
    // 播放状态，对应值为 "PLAYING"
    Playing("PLAYING"),
    // 暂停状态，对应值为 "PAUSED_PLAYBACK"
    Paused("PAUSED_PLAYBACK"),
    // 停止状态，对应值为 "STOPPED"
    Stopped("STOPPED");

    private String mValue;

    // 构造函数，用于初始化枚举常量
    private PlaybackState(String value) {
        mValue = value;
    }

    // 静态方法，根据字符串值返回对应的 PlaybackState 枚举常量
    public static PlaybackState fromValue(String value) {
        for (PlaybackState state : values()) {
            // Calling equals on mValue means a null value matches nothing. Both null and unknown
            // strings fall through to Idle.
            if (state.mValue.equals(value)) {
                // 返回对应的枚举常量
                return state;
            }
        }
        // 默认返回 Idle 状态
        return Idle;
    }
}
