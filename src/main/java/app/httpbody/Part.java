/*
 * Holds one multipart form part's headers and its parsed Content-Disposition. One constructor
 * takes existing headers. The other builds a form-data Content-Disposition header from a name and
 * optional parameters, then parses it back into disposition, so getName works the same way for
 * both.
 */
package app.httpbody;

import com.koushikdutta.async.http.Headers;
import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.NameValuePair;

import java.util.List;
import java.util.Locale;

public class Part {
    /**
     * -1 means the length is unknown, and the Headers constructor leaves it at that value.
     */
    private long length = -1;
    Headers headers;
    Multimap disposition;

    public Part(Headers headers) {
        this.headers = headers;
        disposition = Multimap.parseSemicolonDelimited(headers.get("Content-Disposition"));
    }

    public String getName() {
        return disposition.getString("name");
    }

    public Part(String name, long length, List<NameValuePair> params) {
        this.length = length;
        headers = new Headers();
        // For the name file and one param filename=a.txt, the header becomes form-data;
        // name="file"; filename="a.txt". A null params list adds only the name.
        StringBuilder header = new StringBuilder(String.format(Locale.ENGLISH, "form-data; name=\"%s\"", name));
        if (params != null) {
            for (NameValuePair nv: params) {
                header.append(String.format(Locale.ENGLISH, "; %s=\"%s\"", nv.getName(), nv.getValue()));
            }
        }
        headers.add("Content-Disposition", header.toString());
        disposition = Multimap.parseSemicolonDelimited(headers.get("Content-Disposition"));

    }
}
