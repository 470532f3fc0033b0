/*
 * Abstract Part subclass whose only constructor passes the name, length and extra disposition
 * parameters straight to Part's header-building constructor.
 */
package app.httpbody;

import com.koushikdutta.async.http.NameValuePair;

import java.util.List;

abstract public class BasePart extends Part {
    public BasePart(String name, long length, List<NameValuePair> params) {
        super(name, length, params);
    }
}
