package function;

/**
 * Input and output are untyped, so implementations and callers must agree on types.
 */
public interface Transformer {

    /**
     * Transform the input somehow.
     *
     * @param input the input
     * @return the output
     */
    Object apply(Object input);

}
