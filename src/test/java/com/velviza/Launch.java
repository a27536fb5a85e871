/*
 * Starts every launcher activity the package manager reports for this app, one by one, and prints
 * each one's title, class name and numbered list entries to standard output.
 */
package com.velviza;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListAdapter;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches each player from its launcher intent, as a person taps
 * its icon, with Robolectric as the host, and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void startEachPlayer() throws Exception {
        Host host = new Host();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        // The query by package, MAIN action and LAUNCHER category finds every activity with an
        // icon, and exactly three must be found.
        List<ResolveInfo> players = host.app.getPackageManager().queryIntentActivities(launcher, 0);
        assertTrue(players.size() == 3);
        for (ResolveInfo player : players) {
            // Copying the launcher intent keeps its action, category and package, and the explicit
            // class picks this player.
            Intent intent = new Intent(launcher).setClassName(host.app, player.activityInfo.name);
            Activity activity = Robolectric.buildActivity(
                    Class.forName(player.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
            host.run();
            // The cast fails if a launcher activity is not a ListActivity, and a null adapter
            // prints only the heading line.
            ListAdapter tracks = ((android.app.ListActivity) activity).getListAdapter();
            System.out.println("== " + activity.getTitle() + " (" + player.activityInfo.name + ")");
            for (int i = 0; tracks != null && i < tracks.getCount(); i++)
                System.out.println("  " + (i + 1) + ". " + tracks.getItem(i));
        }
    }
}
