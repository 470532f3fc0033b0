/*
 * Lazily created singleton that launches the support ticket screens. One method shows a single
 * ticket passed as JSON, and the other opens the ticket-creation form prefilled with name, email,
 * attachments and tags. The constructor sets the shared StoreLinks text once, when the instance is
 * first built.
 */
package feedback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.Gson;
import com.obtazo.swiftlink.mirror.feedback.Freshdesk.TicketEntity;
import com.obtazo.uicommon.feedback.CreateTicketActivity;
import com.obtazo.swiftlink.mirror.feedback.TicketDetailActivity;

import java.util.ArrayList;

import app.support.StoreLinks;

public class FeedbackManager {
    private static volatile FeedbackManager instance;
    private String initialUserName = "";
    private String initialUserEmail = "";

    public static FeedbackManager getInstance() {
        if (instance == null) {
            synchronized (FeedbackManager.class) {
                if (instance == null) {
                    instance = new FeedbackManager();
                }
            }
        }
        return instance;
    }

    private FeedbackManager() {
        StoreLinks.getInstance().setText("YOUR_FRESHDESK_API_KEY");
    }

    /**
     * The ticket travels as a Gson JSON string under the extra "ticket", so the detail screen must
     * parse it back; FLAG_ACTIVITY_NEW_TASK allows starting it from a non-activity context.
     */
    public void openTicketDetail(Context ctx, TicketEntity ticket) {
        Intent intent = new Intent(ctx, TicketDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Gson gson = new Gson();
        String item = gson.toJson(ticket);
        intent.putExtra("ticket",item);
        ctx.startActivity(intent);
    }

    /**
     * Does nothing for a null activity. A null tag list is replaced by a new one, and a caller's
     * list gains "Android" in place unless it is already present, so repeated calls add it only
     * once. The form is started for result with request code 100.
     */
    public void openCreateTicket(Activity ctx, Bundle bundleExtras, ArrayList<String> tags, Uri... attachments) {
        if (ctx != null) {
            Intent data = new Intent();
            if (bundleExtras != null && !bundleExtras.isEmpty()) {
                data.putExtras(bundleExtras);
            }

            if (tags == null) {
                tags = new ArrayList();
            }

            if (!tags.contains("Android")) {
                tags.add("Android");
            }

            data.setClass(ctx, CreateTicketActivity.class);
            data.putExtra("initialUserName", this.initialUserName);
            data.putExtra("initialUserEmail", this.initialUserEmail);
            data.putExtra("initialAttachments", attachments);
            data.putStringArrayListExtra("initialTags", tags);
            ctx.startActivityForResult(data, 100);
        }
    }
}
