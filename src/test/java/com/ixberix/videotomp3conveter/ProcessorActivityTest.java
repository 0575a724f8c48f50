/*
 * End-to-end tests of the conversion screen that run real ffmpeg work. setUp makes a 4-second test
 * video with the host's ffmpeg and points the saved music-folder preference at a temporary folder.
 * Each test then starts ProcessorActivity with extras shaped like those of the earlier screens,
 * presses Run and waits for the outcome text. The resulting MP3 is read back with jaudiotagger to
 * check its length and tags, and the media scan broadcast, the snackbar action and the
 * notification are checked as well. The last test covers the notification's dismiss action on its
 * own.
 */
package com.ixberix.videotomp3conveter;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.widget.TextView;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProcessorActivityTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Context context;
    private File video;
    private File musicFolder;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // FFmpegAndroid then runs assets/x86/ffmpeg, which stands in for the device's binary.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
        // Storage access is granted up front, so the screen never stops at a permission request.
        TestSupport.grantStorage();
        context = RuntimeEnvironment.getApplication();
        // Four seconds long; the whole-video test expects a 4-second MP3, and the clip test
        // expects less.
        video = TestSupport.makeVideo(temp.newFile("holiday.mp4"), 4);
        musicFolder = temp.newFolder("Music");
        // commit writes synchronously, so the folder is saved before any activity reads the
        // preference.
        context.getSharedPreferences(SettingsActivity.DEFAULT_MUSIC_FOLDER_NAME, Context.MODE_PRIVATE).edit()
                .putString(SettingsActivity.DEFAULT_MUSIC_FOLDER_KEY, musicFolder.getPath()).commit();
        // The shadow records every notify call, so tests can look up a notification by id or count
        // them.
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private Intent processorIntent(String videoPath) {
        // Only the video path is set; there are no clip or tag extras.
        return new Intent(context, ProcessorActivity.class).putExtra(FileChooserActivity.EXTRA_FULL_VIDEO_PATH, videoPath);
    }

    /** The tags editor's extras for the test video, with album, artist, track 7 and year 2001. */
    private Intent taggedIntent(String title, String genre) {
        return processorIntent(video.getPath())
                .putExtra(TagsEditorActivity.EXTRA_ACTIVITY_HAS_TAGS, true)
                .putExtra(TagsEditorActivity.EXTRA_TAG_TRACK_TITLE, title)
                .putExtra(TagsEditorActivity.EXTRA_TAG_ALBUM_TITLE, "Album")
                .putExtra(TagsEditorActivity.EXTRA_TAG_ARTIST_NAME, "Artist")
                .putExtra(TagsEditorActivity.EXTRA_TAG_TRACK_NUMBER, "7")
                .putExtra(TagsEditorActivity.EXTRA_TAG_ALBUM_YEAR, "2001")
                .putExtra(TagsEditorActivity.EXTRA_TAG_GENRE, genre);
    }

    /**
     * Recreates the screen, as a rotation does, presses Run and waits for the snackbar that ends
     * the conversion.
     */
    private Activity run(Intent intent, final String outcome) throws Exception {
        ActivityController<ProcessorActivity> controller = Robolectric.buildActivity(ProcessorActivity.class, intent).setup();
        // FFmpegAndroid's debug check clears the app's ApplicationInfo flags, which Robolectric's
        // package manager then takes for an uninstalled app.
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_INSTALLED;
        final Activity activity = controller.recreate().get();
        activity.findViewById(R.id.run_button).performClick();
        // Conversion runs off the main thread, so the test polls for the snackbar text for up to
        // 60 seconds.
        TestSupport.waitUntil(() -> !TestSupport.viewsWithText(activity, outcome).isEmpty());
        return activity;
    }

    private static AudioFile readMp3(File mp3) throws Exception {
        // The assertion message names the missing file, which makes failures easier to read.
        assertTrue(mp3 + " missing", mp3.exists());
        return AudioFileIO.read(mp3);
    }

    @Test
    public void runConvertsTheClipTagsItAndNotifies() throws Exception {
        File cover = TestSupport.makeImage(temp.newFile("cover.png"));
        // A start of 00:00:01 with an end-point extra of 00:00:02 yields a 2-second track, as
        // checked below; the end extra acts as a length, as the clipper test also shows.
        Intent intent = taggedIntent("Song", "Jazz")
                .putExtra(VideoClipperActivity.EXTRA_VIDEO_START_POINT, "00:00:01")
                .putExtra(VideoClipperActivity.EXTRA_VIDEO_END_POINT, "00:00:02")
                .putExtra(TagsEditorActivity.EXTRA_TAG_COVER_ART_PATH, cover.getPath());
        Activity activity = run(intent, "Conversion complete");

        // The file name comes from the track title, with the MP3 written into the configured music
        // folder.
        File mp3 = new File(musicFolder, "Song.mp3");
        AudioFile audio = readMp3(mp3);
        assertEquals(2, audio.getAudioHeader().getTrackLength());
        Tag tag = audio.getTag();
        assertEquals("Song", tag.getFirst(FieldKey.TITLE));
        assertEquals("Album", tag.getFirst(FieldKey.ALBUM));
        assertEquals("Artist", tag.getFirst(FieldKey.ARTIST));
        assertEquals("7", tag.getFirst(FieldKey.TRACK));
        assertEquals("2001", tag.getFirst(FieldKey.YEAR));
        assertEquals("Jazz", tag.getFirst(FieldKey.GENRE));
        assertNotNull(tag.getFirstArtwork());

        // The first broadcast must be the media scan of the new file.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(mp3), scan.getData());

        // The snackbar's OPEN action starts a player for the file with an audio type.
        TestSupport.click(activity, "OPEN");
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals("audio/*", player.getType());

        // The notification is posted under id 100, with Open as its first action and Dismiss as
        // its second; Dismiss routes to NotificationActivity.
        Notification notification = notifications.getNotification(100);
        assertEquals("Open", notification.actions[0].title);
        assertEquals("Dismiss", notification.actions[1].title);
        assertEquals(NotificationActivity.class.getName(),
                shadowOf(notification.actions[1].actionIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void skippedClipConvertsTheWholeVideoAndKeepsTagsWithoutCoverOrTrackNumber() throws Exception {
        // Same preferences file as the music folder; turning the switch off must leave no
        // notification.
        context.getSharedPreferences(SettingsActivity.DEFAULT_MUSIC_FOLDER_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(SettingsActivity.SHOW_NOTIFICATION_PREF, false).commit();
        // No start or end extras and an empty track number: the whole 4-second video is converted
        // and no track tag is required.
        run(taggedIntent("Whole", "Rock").putExtra(TagsEditorActivity.EXTRA_TAG_TRACK_NUMBER, ""),
                "Conversion complete");

        AudioFile audio = readMp3(new File(musicFolder, "Whole.mp3"));
        assertEquals(4, audio.getAudioHeader().getTrackLength());
        assertEquals("Whole", audio.getTag().getFirst(FieldKey.TITLE));
        assertEquals("Rock", audio.getTag().getFirst(FieldKey.GENRE));
        assertEquals(0, notifications.size());
    }

    @Test
    public void missingVideoFailsWithoutNotification() throws Exception {
        String missing = new File(temp.getRoot(), "missing.mp4").getPath();
        // A path to a file that doesn't exist must end in failure, still show that path on screen
        // and write no MP3.
        Activity activity = run(processorIntent(missing), "Conversion Failed");
        assertEquals(missing, ((TextView) activity.findViewById(R.id.selected_video_path)).getText().toString());
        assertEquals(0, notifications.size());
        assertFalse(new File(musicFolder, "missing.mp3").exists());
    }

    @Test
    public void dismissActionCancelsTheNotification() throws Exception {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts a notification under id 100 so the dismiss action has something to cancel.
        manager.notify(100, new Notification());
        // getDismissIntent returns a PendingIntent; the shadow exposes the Intent it wraps so the
        // activity can be built from it.
        Intent dismiss = shadowOf(NotificationActivity.getDismissIntent(100, context)).getSavedIntent();
        // create alone is enough: the notification must be gone and the activity finishing right
        // after onCreate.
        Activity activity = Robolectric.buildActivity(NotificationActivity.class, dismiss).create().get();
        assertEquals(0, notifications.size());
        assertTrue(activity.isFinishing());
    }
}
