/*
 * A single Robolectric test of the tag editor screen. It starts from a video path and clip points,
 * checks that the title is prefilled from the video name, and checks that an empty title only
 * shows a toast. It then picks a cover image through ACTION_GET_CONTENT, using a content URI that
 * TestMediaProvider resolves to a file path. Finally it fills every tag and checks that Next sends
 * the tags, the cover path, the clip points and the video path on to ProcessorActivity.
 */
package com.ixberix.videotomp3conveter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TagsEditorActivityTest {

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void emptyTitleOnlyNotifiesAndNextSendsEachTagAndThePickedCoverPath() {
        TestSupport.grantStorage();
        // The provider lets the screen turn the picked cover's content URI into a file path; add
        // returns the new row's id.
        TestMediaProvider media = Robolectric.setupContentProvider(TestMediaProvider.class, "media");
        long coverId = media.add("images", "/sdcard/Pictures/cover.png");
        // Clip points 3 and 5 are not touched by this screen; they must reach the next intent
        // unchanged.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TagsEditorActivity.class)
                .putExtra(FileChooserActivity.EXTRA_FULL_VIDEO_PATH, "/sdcard/Movies/song.mp4")
                .putExtra(VideoClipperActivity.EXTRA_VIDEO_START_POINT, "00:00:03")
                .putExtra(VideoClipperActivity.EXTRA_VIDEO_END_POINT, "00:00:05");
        ActivityController<TagsEditorActivity> controller = Robolectric.buildActivity(TagsEditorActivity.class, intent).setup();
        // Recreating the screen checks that the title prefill still holds afterwards.
        controller.recreate();
        Activity activity = controller.get();
        // The default title is the video's file name with an .mp3 ending, so song.mp4 becomes
        // song.mp3.
        assertEquals("song.mp3", ((EditText) activity.findViewById(R.id.meta_track_title)).getText().toString());

        type(activity, R.id.meta_track_title, "");
        TestSupport.click(activity, activity.getString(R.string.next));
        assertEquals(activity.getString(R.string.title_is_empty_notify), ShadowToast.getTextOfLatestToast());
        // A null result means no activity was started, so an empty title stops at the toast.
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.meta_cover_art_chooser).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The URI path external/images/media/id has four segments, so TestMediaProvider queries
        // the images table for that _id and returns /sdcard/Pictures/cover.png, the value checked
        // below.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/" + coverId)));

        type(activity, R.id.meta_track_title, "Song");
        type(activity, R.id.meta_album_title, "Album");
        type(activity, R.id.meta_artist_name, "Artist");
        type(activity, R.id.meta_track_number, "7");
        type(activity, R.id.meta_album_year, "2001");
        type(activity, R.id.meta_genre, "Jazz");
        TestSupport.click(activity, activity.getString(R.string.next));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProcessorActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(TagsEditorActivity.EXTRA_ACTIVITY_HAS_TAGS, false));
        assertEquals("Song", next.getStringExtra(TagsEditorActivity.EXTRA_TAG_TRACK_TITLE));
        assertEquals("Album", next.getStringExtra(TagsEditorActivity.EXTRA_TAG_ALBUM_TITLE));
        assertEquals("Artist", next.getStringExtra(TagsEditorActivity.EXTRA_TAG_ARTIST_NAME));
        assertEquals("7", next.getStringExtra(TagsEditorActivity.EXTRA_TAG_TRACK_NUMBER));
        assertEquals("2001", next.getStringExtra(TagsEditorActivity.EXTRA_TAG_ALBUM_YEAR));
        assertEquals("Jazz", next.getStringExtra(TagsEditorActivity.EXTRA_TAG_GENRE));
        assertEquals("/sdcard/Pictures/cover.png", next.getStringExtra(TagsEditorActivity.EXTRA_TAG_COVER_ART_PATH));
        assertEquals("00:00:03", next.getStringExtra(VideoClipperActivity.EXTRA_VIDEO_START_POINT));
        assertEquals("00:00:05", next.getStringExtra(VideoClipperActivity.EXTRA_VIDEO_END_POINT));
        assertEquals("/sdcard/Movies/song.mp4", next.getStringExtra(FileChooserActivity.EXTRA_FULL_VIDEO_PATH));
    }
}
