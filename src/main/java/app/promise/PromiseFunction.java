package app.promise;

/**
 * Result type comes first; returns a Promise so flatMap can chain stages.
 */
public interface PromiseFunction<T, F> {
    /**
     * 将入参转换为异步结果。
     *
     * @param input 入参
     */
    Promise<T> apply(F input) throws Exception;
}
