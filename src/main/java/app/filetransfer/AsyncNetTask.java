/*
 * Background task type taking no parameters, reporting no progress and yielding a
 * NetRequestResult.
 */
package app.filetransfer;

abstract class AsyncNetTask extends BaseAsyncTask<Void, Void, NetRequestResult> {
}
