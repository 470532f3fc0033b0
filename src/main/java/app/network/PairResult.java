/*
 * Wraps a single PairAnswer in a public mutable field.
 */
package app.network;

public class PairResult {
    public PairAnswer answer;
    public PairResult(PairAnswer answer){
        this.answer=answer;
    }
}
