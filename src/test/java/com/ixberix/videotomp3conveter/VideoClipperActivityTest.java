/*
 * A single Robolectric test of the clipper screen, run against a made-up video whose duration is
 * registered with the shadow metadata retriever. Touching the range bar at ticks 3 and 8 must make
 * Next send a start of 00:00:03 and an end extra of 00:00:05, which is the clip's length. Skip
 * must send only the video path. The test then starts the preview twice and checks that only one
 * pause check stays scheduled and that leaving the screen removes it.
 */
package com.ixberix.videotomp3conveter;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.appyvet.rangebar.RangeBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoClipperActivityTest {

    /**
     * The file does not exist; the duration comes from the shadow retriever's registered metadata.
     */
    private static final String VIDEO = "/sdcard/Movies/holiday.mp4";

    /** Touches the range bar at the given tick of its 0..10 ticks. */
    private static void touchTick(RangeBar bar, int tick) {
        // Maps a tick to x inside the bar's padding: with a width of 1000 and no padding, tick 3
        // falls at x = 300.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * tick / 10f;
        long now = SystemClock.uptimeMillis();
        // A down and up at the same point act as a tap at that tick.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }

    @Test
    public void pinsMovedByTouchSendStartAndLengthAndSkipSendsNoTiming() {
        // The metadata is keyed by this file URI, so the screen has to read the duration from the
        // same URI; 10000 ms gives ten one-second ticks.
        ShadowMediaMetadataRetriever.addMetadata(
                DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(new File(VIDEO))),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoClipperActivity.class)
                .putExtra(FileChooserActivity.EXTRA_FULL_VIDEO_PATH, VIDEO);
        ActivityController<VideoClipperActivity> controller = Robolectric.buildActivity(VideoClipperActivity.class, intent).setup();
        controller.recreate();
        Activity activity = controller.get();
        // Idling lets any work the screen posts while starting up run before the bar is touched.
        shadowOf(Looper.getMainLooper()).idle();

        RangeBar bar = (RangeBar) activity.findViewById(R.id.rangebar);
        touchTick(bar, 3);
        touchTick(bar, 8);
        activity.findViewById(R.id.next_button).performClick();
        Intent tags = shadowOf(activity).getNextStartedActivity();
        assertEquals(TagsEditorActivity.class.getName(), tags.getComponent().getClassName());
        // Start tick 3 becomes 00:00:03, and the end extra is 8 - 3 = 5 seconds, so it carries the
        // length rather than the end time.
        assertEquals("00:00:03", tags.getStringExtra(VideoClipperActivity.EXTRA_VIDEO_START_POINT));
        assertEquals("00:00:05", tags.getStringExtra(VideoClipperActivity.EXTRA_VIDEO_END_POINT));
        assertEquals(VIDEO, tags.getStringExtra(FileChooserActivity.EXTRA_FULL_VIDEO_PATH));

        activity.findViewById(R.id.skip_button).performClick();
        Intent skipped = shadowOf(activity).getNextStartedActivity();
        assertEquals(VIDEO, skipped.getStringExtra(FileChooserActivity.EXTRA_FULL_VIDEO_PATH));
        // Skip sends the path but no timing extras.
        assertFalse(skipped.hasExtra(VideoClipperActivity.EXTRA_VIDEO_START_POINT));

        // A second preview replaces the first one's pause check, and leaving the screen stops it.
        View play = activity.findViewById(R.id.video_preview_button);
        play.performClick();
        // Half a second passes between the two previews.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A leftover check from the first preview would fall due 500 ms sooner than now + 1000, so
        // the earliest scheduled time being now + 1000 shows only the new check remains.
        assertEquals(SystemClock.uptimeMillis() + 1000,
                shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // ZERO means nothing is left queued on the main looper once the screen is destroyed.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
