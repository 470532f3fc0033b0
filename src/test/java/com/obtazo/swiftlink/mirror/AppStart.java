/*
 * Starts the app the way the launcher does and follows the screens it opens until MainActivity is
 * reached. It checks that exactly one MAIN/LAUNCHER activity resolves and registers
 * MirrorService's binder for bind calls. It then keeps building the activity named by the last
 * started intent, taps the consent dialog's confirm button when it shows, and prints each screen's
 * visible texts. print and collect walk the view tree depth first, skipping any view that is not
 * VISIBLE together with its children.
 */
package com.obtazo.swiftlink.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.obtazo.swiftlink.mirror.core.MirrorService;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as Android does: the manifest's Application, then the MAIN/LAUNCHER activity from its
 * intent; follows a first start (consent agreed) to the home screen, printing each screen and its visible texts. README: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        // Exactly one launcher activity must match, so the launch intent below names a single
        // entry screen.
        assertEquals(1, found.size());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        // MainActivity binds the mirror service; Robolectric hands over its binder once the service is registered
        org.robolectric.Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MirrorService.class),
                Robolectric.buildService(MirrorService.class).create().get().onBind(new Intent()));
        // a first start: the launcher, the consent screen (agree tapped as a user does), then on to the home screen
        Intent next = launch;
        String last = null;
        // At most six hops bound the walk; it also stops when a screen starts nothing or starts an
        // intent with no explicit component, and last then holds the final screen shown.
        for (int hop = 0; hop < 6 && next != null && next.getComponent() != null; hop++) {
            // The started intent is passed in so each screen receives the extras its predecessor
            // set.
            Activity shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
            last = shown.getClass().getName();
            print("Screen: " + last, shown.getWindow().getDecorView());
            // getLatestAlertDialog can return a dialog left from an earlier screen, so it must
            // also be showing and hold the consent button before it is tapped.
            AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
            if (consent != null && consent.isShowing() && consent.findViewById(R.id.btn_statement_confirm) != null) {
                print("Dialog: consent", consent.getWindow().getDecorView());
                consent.findViewById(R.id.btn_statement_confirm).performClick();
                System.out.println("  tapped: " + ((TextView) consent.findViewById(R.id.btn_statement_confirm)).getText());
            }
            // Read after the tap, so a screen started by agreeing to the consent is the next hop.
            next = org.robolectric.Shadows.shadowOf(shown).getNextStartedActivity();
            if (next != null) System.out.println("  started " + next.getComponent().getClassName());
        }
        assertEquals("com.obtazo.swiftlink.mirror.activity.MainActivity", last);
    }

    private static void print(String title, View root) {
        System.out.println(title);
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        for (String t : texts) {
            System.out.println("  text: " + t);
        }
    }

    private static void collect(View v, List<String> out) {
        // A hidden or gone view returns before its children are visited, so texts inside an
        // invisible container are left out.
        if (v.getVisibility() != View.VISIBLE) return;
        // Empty texts are skipped so only visible wording is printed.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
