package net;

/** Async network request task */
abstract class AsyncRequestTask extends PooledAsyncTask<Void, Void, NetResult> {}
