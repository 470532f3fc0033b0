/*
 * Checks that the first card in the function tab's grid carries the mirror screen title and that
 * clicking it starts MirrorScreenActivity. The fragment is added to a bare AppCompatActivity with
 * commitNow and the main looper is drained. The grid is then measured and laid out by hand so that
 * its view holders exist before the click is simulated.
 */
package com.obtazo.swiftlink.mirror.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.MirrorScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The older tabbed home's function tab, hosted in a plain activity as the system hosts a fragment. */
@RunWith(RobolectricTestRunner.class)
public class FunctionFragmentTest {

    @Test
    public void mirrorCardOpensTheMirrorScreen() {
        // initApp runs first so that the application's managers are set up before the fragment
        // inflates and binds its grid.
        MirrorApplication.getInstance().initApp();
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FunctionFragment function = new FunctionFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, function).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = function.requireView().findViewById(R.id.recycler_view);
        // Robolectric performs no real layout pass, so the grid is measured at a fixed 1080 by
        // 4000 and laid out. Without this, findViewHolderForAdapterPosition returns null and the
        // next line throws.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 4000);
        View card = grid.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(host.getString(R.string.mirror_screen), ((TextView) card.findViewById(R.id.title_view)).getText().toString());

        card.performClick();
        // The shadow records startActivity calls instead of launching anything. A fragment's start
        // goes through its host, so the host's shadow is the one queried.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(MirrorScreenActivity.class.getName(), started.getComponent().getClassName());
    }
}
