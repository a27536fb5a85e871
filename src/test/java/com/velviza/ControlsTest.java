/*
 * Tests view-level pieces under Robolectric: how ColumnGridLayoutManager picks its span count from
 * the RecyclerView's width, that CustomCheckboxPreference lets a long title wrap, and that
 * AudioIntentReceiver is declared for the noisy-audio broadcast yet starts and sends nothing.
 * Layout is driven by idling the main looper or by measuring and laying out the view by hand.
 */
package com.velviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    @Test
    public void gridPicksSpanCountForItsWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The test derives its widths from this resource value, so it holds on any configuration.
        int target = ScreenUtils.getTargetGridWidth(activity);
        FrameLayout frame = new FrameLayout(activity);
        // Column width closest to target / 2 at width 1.5 * target: 3 columns.
        RecyclerView early = new RecyclerView(activity);
        early.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        // Width 1.5 times the target; the height of 100 does not matter to the span count.
        frame.addView(early, new FrameLayout.LayoutParams(target * 3 / 2, 100));
        activity.setContentView(frame);
        // Idling the main looper runs the pending layout pass that sets the span count.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((ColumnGridLayoutManager) early.getLayoutManager()).getSpanCount());
        // Attached again: computed from the given 2, not from the 3 applied.
        frame.removeView(early);
        // Added again without layout params, so the view gets the frame's defaults, which still
        // give it the frame's width.
        frame.addView(early);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((ColumnGridLayoutManager) early.getLayoutManager()).getSpanCount());
        // Attached when the view already has its width: computed at once.
        RecyclerView late = new RecyclerView(activity);
        // Laid out at twice the target width before any layout manager is set.
        frame.addView(late, new FrameLayout.LayoutParams(target * 2, 100));
        shadowOf(Looper.getMainLooper()).idle();
        late.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        // Columns of target / 2 across 2 * target give 4.
        assertEquals(4, ((ColumnGridLayoutManager) late.getLayoutManager()).getSpanCount());
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceScreen screen = new PreferenceManager(app).createPreferenceScreen(app);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(app);
        preference.setTitle("Keep downloaded tracks in the cache when storage runs low");
        screen.addPreference(preference);
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        list.setAdapter(new PreferenceGroupAdapter(screen));
        // Exact specs of 480 by 800 force a layout in which the adapter binds the first row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        TextView title = (TextView) list.getChildAt(0).findViewById(android.R.id.title);
        assertEquals(preference.getTitle(), title.getText().toString());
        // More than one allowed line means a title wider than the row can wrap instead of being
        // cut.
        assertTrue(title.getMaxLines() > 1);
    }

    @Test
    public void receiverAcceptsBroadcastsAndChangesNothing() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("android.media.AUDIO_BECOMING_NOISY").setClass(app, AudioIntentReceiver.class);
        // Exactly one receiver must be declared for this action and class.
        assertEquals(1, app.getPackageManager().queryBroadcastReceivers(intent, 0).size());
        new AudioIntentReceiver().onReceive(app, intent);
        shadowOf(Looper.getMainLooper()).idle();
        // After the main looper is idle, neither a started service nor a broadcast may be
        // recorded.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }
}
