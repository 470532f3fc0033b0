package products;

import android.content.Context;

/**
 * The product list on tablets; it shows the same rows as the phone list.
 */
public class MirrorPanel extends BrowserMirrorManager {
    public MirrorPanel(Context context) {
        super(context);
    }
}
