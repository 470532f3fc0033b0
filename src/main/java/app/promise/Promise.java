package app.promise;

import java.util.concurrent.Future;

/**
 * Extends Future, so callers can block with get() as well as register a callback.
 */
public interface Promise<T>
        extends Cancellable, Future<T> {

    /**
     * 对异步结果执行同步变换并返回新 Promise。
     *
     * @param mapper 同步变换函数
     */
    <R> Promise<R> map(ThrowingFunction<R, T> mapper);

    /**
     * 注册异步完成、失败或取消后的回调。
     *
     * @param callback 完成回调
     */
    void addCallback(CompletionCallback<T> callback);
}
