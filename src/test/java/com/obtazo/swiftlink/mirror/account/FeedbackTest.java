/*
 * Exercises the feedback ticket flow against the helpdesk server in AccountRig. A ticket filled in
 * CreateTicketActivity must land in AccountRig.server.tickets and then appear in
 * FeedbackActivity's list. A ticket's detail screen must load its conversation and post a reply.
 * Short messages, address validation and next-page link parsing are checked on their own.
 * fillTicket fills and sends the form; laidOut measures a list so its rows get view holders. The
 * rig lives for the whole class, so tests find tickets by address or compare counts instead of
 * assuming an empty ticket list.
 */
package com.obtazo.swiftlink.mirror.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.feedback.FeedbackActivity;
import com.obtazo.swiftlink.mirror.feedback.Freshdesk.TicketMethods;
import com.obtazo.swiftlink.mirror.feedback.TicketDetailActivity;
import com.obtazo.uicommon.feedback.CreateTicketActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;

/** Feedback tickets on the helpdesk stand-in: create, list, read and reply. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    /**
     * Starts the rig once for the class; its ticket list and request log persist across these
     * tests.
     */
    @BeforeClass
    public static void up() throws Exception {
        AccountRig.up();
    }

    @AfterClass
    public static void down() {
        AccountRig.down();
    }

    /**
     * Fills name, address, subject and message, then presses the send menu item. Callers then
     * check either the content field's error or the server's ticket list.
     */
    private static CreateTicketActivity fillTicket(String message) {
        CreateTicketActivity create = Robolectric.buildActivity(CreateTicketActivity.class).setup().get();
        ((EditText) create.findViewById(R.id.edit_username)).setText("Ana");
        ((EditText) create.findViewById(R.id.edit_email_address)).setText("ana.k@example.com");
        ((EditText) create.findViewById(R.id.edit_subject)).setText("No sound");
        ((EditText) create.findViewById(R.id.edit_content)).setText(message);
        // The menu click runs the send action at once, so a validation error is already on the
        // field when this returns, as shortMessageIsNotSent relies on.
        shadowOf(create).clickMenuItem(R.id.action_send_feedback);
        return create;
    }

    /**
     * Lays the list out at 1000 by 4000 so RecyclerView binds its rows. It is also called inside
     * waitFor conditions, so each poll re-lays the list after new data.
     */
    private static RecyclerView laidOut(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    @Test
    public void createdTicketAppearsInTheFeedbackList() throws Exception {
        // The stored contact is the same address the form sends, and the list opened later must
        // then hold exactly this one ticket.
        MirrorApplication.getInstance().setFreshDeskContact("ana.k@example.com");
        String message = "The TV plays no sound while mirroring.";
        CreateTicketActivity create = fillTicket(message);
        // The result panel becomes visible once the create call is answered. The ticket is then
        // picked out by its address, since other tests add tickets to the same list.
        AccountRig.waitFor(() -> create.findViewById(R.id.wrapperResult).getVisibility() == View.VISIBLE);
        JSONObject ticket = AccountRig.server.tickets.stream().filter(t -> "ana.k@example.com".equals(t.optString("email"))).findFirst().get();
        assertEquals("No sound", ticket.getString("subject"));
        assertEquals(message, ticket.getString("description"));
        // Subject and description come straight from the form fields; group_id must equal this
        // exact long.
        assertEquals(2043001283548L, ticket.getLong("group_id"));
        // Advancing the main looper three seconds runs the delayed close, after which the screen
        // must be finishing with RESULT_OK.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(create.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());

        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // One second of looper time lets the list screen start its fetch before the row count is
        // polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AccountRig.waitFor(() -> laidOut(feedback, R.id.lstTicket).getAdapter().getItemCount() == 1);
        View row = laidOut(feedback, R.id.lstTicket).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("No sound", ((TextView) row.findViewById(R.id.txtSubject)).getText().toString());
        // A newly created ticket shows the open-status string in its row.
        assertEquals(feedback.getString(R.string.status_open), ((TextView) row.findViewById(R.id.txtStatus)).getText().toString());
    }

    /** The contact dialog takes an address with '_' or '+' in its local part instead of closing the screen. */
    @Test
    public void contactWithUnderscoreOrPlusIsValid() {
        // The activity is built without setup, so no lifecycle step runs before ValidEmail is
        // called on it.
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).get();
        assertTrue(feedback.ValidEmail("ana_k@example.com"));
        assertTrue(feedback.ValidEmail("ana+tv@example.com"));
    }

    @Test
    public void shortMessageIsNotSent() {
        // The ticket count before the attempt. After idling the looper it must be unchanged, so
        // nothing was posted.
        int sent = AccountRig.server.tickets.size();
        // A nine-character message is refused, and the content field carries an error.
        CreateTicketActivity create = fillTicket("Too short");
        assertNotNull(((EditText) create.findViewById(R.id.edit_content)).getError());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sent, AccountRig.server.tickets.size());
    }

    @Test
    public void ticketDetailShowsTheConversationAndSendsAReply() throws Exception {
        // The same JSON object is added to the server list and passed as the "ticket" extra. The
        // server's reply writes into this object's conversations array, which is read back below.
        // requester_id 5 must come back as the reply's user_id.
        JSONObject ticket = new JSONObject().put("id", 77).put("email", "bo@example.com").put("subject", "Lag")
                .put("description", "The picture lags.").put("status", 3).put("requester_id", 5).put("conversations", new JSONArray());
        AccountRig.server.tickets.add(ticket);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TicketDetailActivity.class).putExtra("ticket", ticket.toString());
        TicketDetailActivity detail = Robolectric.buildActivity(TicketDetailActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The detail screen must request this ticket's conversations path. Waiting for that
        // request means the list has been filled before row 0 is read.
        AccountRig.waitFor(() -> AccountRig.server.requests.contains("/api/v2/tickets/77/conversations"));
        RecyclerView list = laidOut(detail, R.id.lstConversation);
        // Row 0 shows the ticket's own description, ahead of any conversation entry.
        assertEquals("The picture lags.", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txtBody)).getText().toString());

        ((EditText) detail.findViewById(R.id.edit_content)).setText("It lags on Wi-Fi only.");
        // After the send, the list grows to two rows: the description and the new note.
        detail.findViewById(R.id.btnSend).performClick();
        AccountRig.waitFor(() -> laidOut(detail, R.id.lstConversation).getAdapter().getItemCount() == 2);
        JSONObject note = ticket.getJSONArray("conversations").getJSONObject(0);
        assertEquals("It lags on Wi-Fi only.", note.getString("body"));
        assertEquals(5, note.getLong("user_id"));
        // The input field is emptied once the reply has been sent.
        assertEquals("", ((EditText) detail.findViewById(R.id.edit_content)).getText().toString());
    }

    @Test
    public void nextPageComesFromTheLinkHeader() {
        // The query of the URL inside the angle brackets is returned as a map with decoded values,
        // so %40 becomes @.
        Map<String, String> next = TicketMethods.getNextLinkQueryMap("<http://h/api/v2/tickets?page=2&email=a%40b.c>; rel=\"next\"");
        assertEquals("2", next.get("page"));
        assertEquals("a@b.c", next.get("email"));
        // A null header and a header with only a "prev" relation both give an empty map rather
        // than null.
        assertTrue(TicketMethods.getNextLinkQueryMap(null).isEmpty());
        assertTrue(TicketMethods.getNextLinkQueryMap("<http://h/api/v2/tickets?page=1>; rel=\"prev\"").isEmpty());
    }
}
