package environment;

import android.os.Bundle;

import androidx.appcompat.app.F_2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 追踪待处理的请求
 */
public abstract class RequestTracker {

    // 存储待处理的请求的映射，键为请求的唯一标识
    public static final Map<String, Object> pendingRequests = new ConcurrentHashMap<>();
    // 时间戳，初始值为 -1
    public static long lastTimestamp = -1L;

    /**
     * 完成请求处理
     *
     * @param requestId 请求的唯一标识
     */
    public static void completeRequest(String requestId, int encryptionStatus, String actionCode, Bundle params) {
        // 从待处理请求映射中移除已完成的请求，确保请求不再被追踪
        F_2.a(pendingRequests.remove(requestId));
    }

}
