/*
 * Receives a request's NetRequestResult; requestGetAsync calls it from its background work.
 */
package app.filetransfer;

public interface ResultCallback {
    void onResult(NetRequestResult result);
}
