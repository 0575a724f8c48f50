/*
 * Robolectric tests of the launcher screen's video list, which is fed by TestMediaProvider. The
 * first test checks the listed videos, a refresh after a new video is added, and a tap that opens
 * the clipper with the chosen path. The second test denies storage permission, expects the
 * explanatory toast, then grants it and expects the list to load. Because the provider refuses
 * queries until the permission is granted, each test controls when the list can fill.
 */
package com.ixberix.videotomp3conveter;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileChooserActivityTest {

    private TestMediaProvider media;

    @Before
    public void setUp() {
        // Registers a fresh provider under the "media" authority for each test, so rows added in
        // one test don't leak into another.
        media = Robolectric.setupContentProvider(TestMediaProvider.class, "media");
    }

    /** Starts the activity that the manifest's launcher intent resolves to. */
    static Activity startFromLauncher() throws Exception {
        // Limiting the launcher intent to this app's package lets the test check which activity
        // the manifest marks as the entry point instead of naming it.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        Class<? extends Activity> launched = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup drives the activity through create, start and resume, as a real launch would.
        return Robolectric.buildActivity(launched, launcher).setup().get();
    }

    private static String rowName(ListView list, int position) {
        // Passing no recycled view makes the adapter build a fresh row, whose name field is then
        // read.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.video_display_name)).getText().toString();
    }

    @Test
    public void startListsVideosRefreshShowsNewOnesAndTapOpensClipper() throws Exception {
        // Granted before start, so the first query succeeds.
        TestSupport.grantStorage();
        media.add("video", "/sdcard/Movies/alpha.mp4");
        media.add("video", "/sdcard/Movies/beta.mp4");
        final Activity activity = startFromLauncher();
        assertEquals(FileChooserActivity.class, activity.getClass());
        assertNotNull(AppConstants.interstitial);

        final ListView list = (ListView) activity.findViewById(R.id.video_list);
        // The list fills in the background, so the test idles the main looper until both rows
        // arrive.
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 2);
        // The later-added video comes first: beta, inserted second, is row 0.
        assertEquals("beta.mp4", rowName(list, 0));
        assertEquals("alpha.mp4", rowName(list, 1));
        assertEquals(View.GONE, activity.findViewById(R.id.video_list_empty_tv).getVisibility());

        media.add("video", "/sdcard/Movies/gamma.mp4");
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals("gamma.mp4", rowName(list, 0));

        // After the refresh the rows are gamma, beta, alpha, so position 2 is alpha, as the path
        // check below confirms.
        shadowOf(list).performItemClick(2);
        Intent clip = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoClipperActivity.class.getName(), clip.getComponent().getClassName());
        assertEquals("/sdcard/Movies/alpha.mp4", clip.getStringExtra(FileChooserActivity.EXTRA_FULL_VIDEO_PATH));
    }

    @Test
    public void deniedStoragePermissionShowsWhyItIsNeededAndAGrantLoadsTheList() throws Exception {
        media.add("video", "/sdcard/Movies/alpha.mp4");
        Activity activity = startFromLauncher();
        // Without the permission, starting the screen requests it with request code 2.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        activity.onRequestPermissionsResult(2, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.storage_permission_needed), ShadowToast.getTextOfLatestToast());

        TestSupport.grantStorage();
        // A grant after a denial has to load the list without restarting the activity.
        activity.onRequestPermissionsResult(2, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        final ListView list = (ListView) activity.findViewById(R.id.video_list);
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 1);
    }
}
