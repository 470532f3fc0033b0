package app.filetransfer;

import android.os.AsyncTask;

/** Base of this package's background network tasks. */
abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
