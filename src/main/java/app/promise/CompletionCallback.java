package app.promise;

/**
 * 异步操作结果的回调接口。
 * @param <T> 结果类型
 */
public interface CompletionCallback<T> {

    /**
     * 异步完成回调。
     *
     * @param exception 异常信息
     * @param result 结果
     */
    void onCompleted(Exception exception, T result);
}
