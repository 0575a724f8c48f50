package com.ixberix.videotomp3conveter;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the tests: permissions, waiting for background work, test videos and views.
 */
class TestSupport {

    static void grantStorage() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Runs the main looper until the condition holds, failing after 60 seconds. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is 60000 ms, which covers ffmpeg runs in the background.
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            // Each round runs the main-thread work posted so far, such as results handed back from
            // background threads.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The condition is checked before the deadline, so a condition that becomes true on
            // the last round still passes.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // The short sleep lets background threads make progress between rounds.
            Thread.sleep(50);
        }
    }

    /** Makes a small video with sound, of the given length in seconds, with the machine's ffmpeg. */
    static File makeVideo(File file, int seconds) throws Exception {
        // The video is a 64x48 test pattern at 5 fps with a sine tone. Both streams last the given
        // number of seconds.
        return ffmpeg(file, "-f", "lavfi", "-i", "testsrc=size=64x48:rate=5:duration=" + seconds,
                "-f", "lavfi", "-i", "sine=duration=" + seconds);
    }

    /** Makes a small one-colour PNG image with the machine's ffmpeg. */
    static File makeImage(File file) throws Exception {
        return ffmpeg(file, "-f", "lavfi", "-i", "color=c=red:s=16x16", "-frames:v", "1");
    }

    private static File ffmpeg(File output, String... inputs) throws Exception {
        // -y is needed because TemporaryFolder.newFile has already created the output file.
        List<String> command = new ArrayList<String>(Arrays.asList("ffmpeg", "-y", "-loglevel", "error"));
        command.addAll(Arrays.asList(inputs));
        command.add(output.getPath());
        // ffmpeg must exit with 0. inheritIO shows its errors in the test output.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        return output;
    }

    /** The shown views of the activity's window whose text contains the given text. */
    static ArrayList<View> viewsWithText(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return views;
    }

    static void click(Activity activity, String text) {
        // This clicks the first matching view. It fails if no view shows the text or the click is
        // not handled.
        assertTrue(viewsWithText(activity, text).get(0).performClick());
    }
}
