/*
 * Proxies a remote URL to a local HTTP response: it fetches the URL through HttpClient, copies a
 * 200 or 206 body out as an MP4 stream with DLNA headers, and passes other statuses through. Any
 * exception, including a Content-Length that is not a number, ends in a 404, and every path
 * finishes by ending the response.
 */
package app.media.server;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;

import okhttp3.Response;

import org.apache.log4j.Logger;

public class RedirectStreamer {
    private static Logger log = Logger.getLogger("HttpRedirectInterceptor");
    private static HashMap<String, HttpURLConnection> connections = new HashMap();

    public static void streamRemote(String url, String method, AsyncHttpServerRequest request, AsyncHttpServerResponse response){
        try {
            InputStream responseData = null;
            HashMap<String,String> headers = new HashMap<>();
            // Asks for the whole resource from byte 0, so a server that supports ranges answers
            // 206 and one that does not answers 200.
            headers.put("range", "bytes=0-");
            headers.put("Connection","Keep-Alive");
            Response resp = HttpClient.get(url,headers);
            int statusCode = resp.code();

            if (statusCode == 302) {
                Map<String, String> header = HttpUtils.headersOf(resp);
                resp.close();
                // A redirect is not followed: after closing the upstream response, throwing null
                // raises a NullPointerException that the catch below turns into 404.
                throw null;
            }
            else if (statusCode == 206 || statusCode == 200) {
                long responseLength = 0;
                for (Map.Entry<String, String> header : HttpUtils.headersOf(resp).entrySet()) {
                    // Names are compared ignoring case; a value that is not a number throws here
                    // and the request ends as a 404.
                    if (header.getKey().equalsIgnoreCase("Content-Length")) {
                        responseLength = Long.valueOf(header.getValue());
                    }
                }

                response.getHeaders().add("CONTENTFEATURES.DLNA.ORG", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
                response.getHeaders().add("TRANSFERMODE.DLNA.ORG", "Streaming");
                response.getHeaders().add("CONTENT-TYPE", "video/mp4");
                // With no positive length, this ends the response without streaming.
                if (responseLength <= 0) {
                    log.debug("------AsyncHttpServer:error: ");
                    resp.close();
                    response.end();
                    return;
                }

                responseData = resp.body().byteStream();
                if (null != responseData) {
                    response.sendStream(new BufferedInputStream(responseData), responseLength);
                }
                // A HEAD reply gets headers only, so sendStream leaves the upstream body unread.
                if ("HEAD".equals(method)) {
                    resp.close();
                }
            }
            else {
                resp.close();
                // The upstream status, such as 404 or 500, replaces the 200 set by the caller
                // before the response is ended below.
                response.code(statusCode);
            }
        }catch (Exception e){
            response.code(404);
            e.printStackTrace();
        }
        response.end();
    }
}
