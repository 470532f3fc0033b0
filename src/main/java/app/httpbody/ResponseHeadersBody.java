package app.httpbody;

import app.async.AppState;
import app.async.ConnectionState;
import app.async.callback.ClientManager;
import app.async.callback.Lazy;
import app.http.ContentDisposition;

public class ResponseHeadersBody implements RequestBody {
    private ContentDisposition headers;

    @Override
    public void writeTo(ConnectionState connection, final ClientManager callback) {
        final AppState appState = new AppState();

        // Links the connection's AppState to appState once it is ready. The completion callback
        // below reads the text from appState.
        connection.addLazy(new Lazy() {
            @Override
            public void onReady(ConnectionState connection, AppState s) {
                s.initWith(appState);
            }
        });

        // Nothing is written directly here. The work happens through the two hooks registered on
        // the connection.
        connection.addCallback(new ClientManager() {
            @Override
            public void onComplete(Exception e) {
                // A connection error and a parse error reach callback.onComplete the same way, and
                // the callback is called once either way.
                try {
                    if (e != null) {
                        throw e;
                    }

                    headers = ContentDisposition.parseBody(appState.getText());
                } catch (Exception ex) {
                    callback.onComplete(ex);
                    return;
                }

                callback.onComplete(null);
            }
        });


    }

    @Override
    public boolean isRepeatable() {
        return true;
    }
}
