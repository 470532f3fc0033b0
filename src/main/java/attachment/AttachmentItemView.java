/*
 * Builds one row of an attachment list from a layout resource. The row shows the URI's last path
 * segment and, when removable, a button whose click detaches the row from the AttachmentListView
 * passed in. getUri lets the owner read back each row's URI.
 */
package attachment;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.uicommon.view.AttachmentListView;

/**
 * One picked attachment: its name and, when removable, a button that takes it out of its list.
 */
public class AttachmentItemView extends LinearLayout {
    private final Uri uri;

    public AttachmentItemView(Context context, AttachmentListView parent, Uri uri, boolean removable) {
        super(context);
        this.uri = uri;
        // Passing this as the root attaches the layout's views to this row, so the findViewById
        // calls below look inside the row.
        inflate(context, R.layout.item_attachment, this);
        ((TextView) findViewById(R.id.txtAttachmentName)).setText(uri.getLastPathSegment());
        ImageButton remove = findViewById(R.id.btnRemoveAttachment);
        remove.setVisibility(removable ? VISIBLE : GONE);
        // The click only takes the view out of that parent.
        remove.setOnClickListener(v -> parent.removeView(this));
    }

    public Uri getUri() {
        return uri;
    }
}
