/*
 * Drives the app's analytics paths under Robolectric and checks what reaches the server that
 * AccountRig keeps for the class, and what the FirebaseAnalytics instance recorded. Each test
 * triggers one path: app init, an activity stop, a log upload, a survey submit, a page-show event
 * or two logger calls. It then polls AccountRig.server.events through event(type), which parses
 * each collected JSON string and returns the first one whose "type" matches. The rig is started
 * and stopped only at class level, so the tests here share the collected list, and event always
 * yields the earliest message of a type.
 */
package com.obtazo.swiftlink.mirror.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import analytics.Analytics;
import analytics.AnalyticsManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.SurveyActivity;
import com.obtazo.swiftlink.mirror.analytics.GAManager;
import com.obtazo.swiftlink.mirror.analytics.NeroAnalyticsManager;
import com.obtazo.swiftlink.mirror.service.model.EventPageShow;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

/** Usage events, the log upload and the survey reaching the collector stand-in; Firebase events. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /**
     * The Robolectric application, used as the context for the upload, for string lookups and for
     * FirebaseAnalytics.getInstance.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Starts the rig once for the whole class, so its server and the events it collects persist
     * across the tests here.
     */
    @BeforeClass
    public static void up() throws Exception {
        AccountRig.up();
    }

    /**
     * Stops the rig after the last test of the class.
     */
    @AfterClass
    public static void down() {
        AccountRig.down();
    }

    /** The collected message of the given type, or null. */
    private static JSONObject event(int type) throws Exception {
        // Entries are scanned in collection order. optInt gives 0 when "type" is absent, so an
        // untyped message never matches a positive type such as 1 or 105.
        for (String e : AccountRig.server.events) {
            JSONObject message = new JSONObject(e);
            if (message.optInt("type") == type) {
                return message;
            }
        }
        // Null keeps the waitFor conditions polling until the message arrives.
        return null;
    }

    @Test
    public void firstLaunchStartAndStopReachTheCollector() throws Exception {
        // initApp sends the launch messages. The test waits for both type 1 and type 12, then
        // requires the type 12 message to carry the app's UUID as deviceId.
        MirrorApplication.getInstance().initApp();
        AccountRig.waitFor(() -> event(1) != null && event(12) != null);
        assertEquals(MirrorApplication.getInstance().getUuid(), event(12).getString("deviceId"));

        // An activity stops; the next start sends the stop with that time.
        ActivityController<SurveyActivity> screen = Robolectric.buildActivity(SurveyActivity.class).setup();
        // Pausing and stopping the activity stores the stop time in preferences, and it must be
        // positive before it is compared.
        screen.pause().stop();
        long stopped = MirrorApplication.getInstance().getPrefKeyLastStopTime();
        assertTrue(stopped > 0);
        // Calling init again acts as the next start. It must send a type 13 message whose
        // clientDateMS equals the stored stop time exactly, as a long.
        NeroAnalyticsManager.getInstance().init();
        AccountRig.waitFor(() -> event(13) != null);
        assertEquals(stopped, event(13).getLong("clientDateMS"));
    }

    @Test
    public void logUploadCarriesTheUserText() throws Exception {
        // The reference starts as null so waitFor can tell "no callback yet" from a false result;
        // sent::set stores the Boolean the callback reports.
        AtomicReference<Boolean> sent = new AtomicReference<>();
        AnalyticsManager.getInstance().sendFeedback(app, "No sound on my TV", null, sent::set);
        AccountRig.waitFor(() -> sent.get() != null);
        assertTrue(sent.get());
        // The upload shows up as a type 5 message whose content is the user's text unchanged.
        assertEquals("No sound on my TV", event(5).getString("content"));
    }

    @Test
    public void surveyAnswersAreSentOnlyWithAChoice() throws Exception {
        MirrorApplication.getInstance().initApp();
        SurveyActivity empty = Robolectric.buildActivity(SurveyActivity.class).setup().get();
        empty.findViewById(R.id.tv_submit_button).performClick();
        // Idling flushes the main-looper work the click posted before the latest toast is read;
        // the screen must also stay open.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.survey_select_answer_required), ShadowToast.getTextOfLatestToast());
        assertFalse(empty.isFinishing());

        SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class).setup().get();
        RecyclerView options = survey.findViewById(R.id.rv_option_list);
        // RecyclerView binds no rows until it is measured and laid out. A fixed 1000 by 4000 area
        // gives positions 1 and 4 view holders to click.
        options.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        options.layout(0, 0, 1000, 4000);
        // Adapter positions are zero-based while the sent options are one-based, so clicking
        // positions 1 and 4 must yield "[2,5]" below.
        options.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_option_label).performClick();
        options.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.tv_option_label).performClick();
        ((EditText) survey.findViewById(R.id.et_answer_input)).setText("The TV app is hard to find");
        survey.findViewById(R.id.tv_submit_button).performClick();
        // A valid submit finishes the screen at once. The answers arrive as a type 105 message
        // whose content is itself a JSON string, hence the second parse.
        assertTrue(survey.isFinishing());
        AccountRig.waitFor(() -> event(105) != null);
        JSONObject answers = new JSONObject(event(105).getString("content"));
        assertEquals("[2,5]", answers.getString("options"));
        assertEquals("The TV app is hard to find", answers.getString("comments"));
    }

    @Test
    public void pageShowCarriesTheLanguage() throws Exception {
        // toJson is parsed back so its language field can be compared with the language code of
        // the app's locale.
        JSONObject page = new JSONObject(new EventPageShow("HomeActivity", "menu").toJson());
        assertEquals(MirrorApplication.getInstance().getLocale().getLanguage(), page.getString("language"));
    }

    @Test
    public void firebaseEventsGoThroughBothLoggers() {
        // initApp runs first so both loggers reach the FirebaseAnalytics instance for app. Its
        // events list holds a name and Bundle pair per call, in call order, so the last two
        // entries are these two calls.
        MirrorApplication.getInstance().initApp();
        Analytics.logEventParam("Open_Settings", "type", "drawer");
        GAManager.sendScanQRCodeResult("ok");
        FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(app);
        Object[] last = firebase.events.get(firebase.events.size() - 1);
        Object[] before = firebase.events.get(firebase.events.size() - 2);
        // logEventParam puts its one key and value into the Bundle. sendScanQRCodeResult logs
        // under its own event name with the value under "result".
        assertEquals("Open_Settings", before[0]);
        assertEquals("drawer", ((Bundle) before[1]).getString("type"));
        assertEquals("Scan_QR_Code_Result", last[0]);
        assertEquals("ok", ((Bundle) last[1]).getString("result"));
    }
}
