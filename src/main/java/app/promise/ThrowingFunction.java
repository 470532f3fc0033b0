package app.promise;

/**
 * Type parameters are result first, then input: T apply(F).
 */
public interface ThrowingFunction<T, F> {
    /**
     * 同步转换入参并返回结果。
     *
     * @param input 入参
     */
    T apply(F input) throws Exception;
}
