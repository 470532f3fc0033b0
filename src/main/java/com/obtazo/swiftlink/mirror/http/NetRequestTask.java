/*
 * Base for background network tasks that take no parameters, report no progress and yield a
 * NetRequestResult.
 */
package com.obtazo.swiftlink.mirror.http;

abstract class NetRequestTask extends AdaptiveAsyncTask<Void,Void , NetRequestResult> {
}
