package app.promise;

/**
 * Cancellation contract shared by Promise; CancellableBase provides the lock-guarded
 * implementation.
 */
public interface Cancellable {

    /**
     * 请求取消异步任务。
     *
     * @return 取消操作是否成功
     */
    boolean cancel();

    /**
     * 查询异步任务是否已取消。
     *
     * @return 请求是否已取消
     */
    boolean isCancelled();
}
