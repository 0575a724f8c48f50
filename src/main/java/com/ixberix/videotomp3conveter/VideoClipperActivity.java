/*
 * Lets the user choose a clip range of a video on a one-second range bar, preview either edge of
 * it, and pass the range on to TagsEditorActivity. onCreate reads the video path, and initUI sizes
 * the bar from the file's duration. The bar's listener records the pin indices and which pin
 * moved; playVideo uses that to preview two seconds from the start pin or up to the end pin. A
 * Handler polls playback to pause each preview, and its queue is cleared before each new preview
 * and on destroy.
 */
package com.ixberix.videotomp3conveter;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.VideoView;

import com.appyvet.rangebar.IRangeBarFormatter;
import com.appyvet.rangebar.RangeBar;
import com.ixberix.videotomp3conveter.helper.PermissionsManager;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class VideoClipperActivity extends AppCompatActivity {


    /**
     * Values of mostRecentlyChanged, which playVideo compares with equals.
     */
    private static String RANGE_START = "start";
    private static String RANGE_END = "end";
    private static String RANGE_BOTH = "both";

    /**
     * Records which pin moved last and decides what playVideo previews. Each screen keeps its own,
     * so a new screen starts with no pin moved.
     */
    private String mostRecentlyChanged = "";

    String selectedVideoPath;
    VideoView videoView;
    RangeBar rangeBar;

    ImageButton playButton;

    /**
     * Set only by the range listener, so both stay null until a pin moves;
     * launchNextActivityWithTiming relies on that null to tell whether a range was chosen.
     */
    private String rangeBarLeftPinValue;
    private String rangeBarRightPinValue;
    /**
     * Pin positions in whole seconds, because the ticks start at 0 with a step of 1; initUI sets
     * them to span the whole video before any move.
     */
    private int rangeBarLeftPinIndex;
    private int rangeBarRightPinIndex;

    Button nextButton;
    Button skipButton;

    /**
     * Indices from the previous listener call, compared with the new ones to tell which pin moved.
     */
    private Integer currentLeftPinIndex;
    private Integer currentRightPinIndex;

    public static final String EXTRA_VIDEO_START_POINT = "video_start";
    public static final String EXTRA_VIDEO_END_POINT = "video_end";

    PermissionsManager permissionsManager;

    /**
     * Runs the preview's pause check; one preview is checked at a time.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_clipper);

        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        permissionsManager = new PermissionsManager(this, permissions);

        if (!permissionsManager.checkPermission()) {
            ActivityCompat.requestPermissions(this, permissions, 2);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                selectedVideoPath = null;
            } else {
                selectedVideoPath = extras.getString(FileChooserActivity.EXTRA_FULL_VIDEO_PATH);
            }
        } else {
            selectedVideoPath = savedInstanceState.getString(FileChooserActivity.EXTRA_FULL_VIDEO_PATH);
        }

        videoView = (VideoView) findViewById(R.id.selectedVideoThumbNail);
        playButton = (ImageButton) findViewById(R.id.video_preview_button);
        nextButton = (Button) findViewById(R.id.next_button);
        skipButton = (Button) findViewById(R.id.skip_button);
        rangeBar = (RangeBar) findViewById(R.id.rangebar);

        initUI();
    }

    private void initUI() {
        // Uses a full-screen frame of the video as the view's background.
        videoView.setVideoPath(selectedVideoPath);
        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(selectedVideoPath,
                MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), thumbnail);
        videoView.setBackground(bitmapDrawable);

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // The duration metadata comes back as text holding milliseconds.
        retriever.setDataSource(this, Uri.fromFile(new File(selectedVideoPath)));

        String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            retriever.release();
        } catch (IOException e) {
            // The duration is already read; nothing else needs the retriever.
        }
        // Integer division drops any partial second, so 125500 ms gives 125; the bar then runs
        // from 0 to 125 with one tick per second, and each pin index equals its time in seconds.
        float rightEnd = Long.parseLong(time) / 1000;
        float leftEnd = 0;

        // Starts both trackers at the full range, so the first listener call compares against the
        // bar's initial pins.
        currentLeftPinIndex = 0;
        currentRightPinIndex = (int)rightEnd;

        rangeBarRightPinIndex = (int)rightEnd;
        rangeBarLeftPinIndex = 0;

        rangeBar.setTickStart(leftEnd);
        rangeBar.setTickEnd(rightEnd);
        rangeBar.setTickInterval(1);

        formatRangeBarString();

        listenForRangeBarChange();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(FileChooserActivity.EXTRA_FULL_VIDEO_PATH, selectedVideoPath);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any pending pause check, since those runnables repost themselves and would keep
        // running after this screen closes.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        permissionsManager.handlePermissionResult(requestCode, grantResults);
    }

    private void formatRangeBarString() {
        rangeBar.setFormatter(new IRangeBarFormatter() {
            @Override
            public String format(String value) {
                // Turns a tick value in seconds into minutes and leftover seconds: "125" becomes
                // 125000 ms, shown as "2 min, 5 sec".
                long milli = Long.parseLong(value) * 1000;

                return String.format(Locale.UK, "%d min, %d sec",
                        TimeUnit.MILLISECONDS.toMinutes(milli),
                        TimeUnit.MILLISECONDS.toSeconds(milli) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milli))
                );
            }
        });
    }

    private void listenForRangeBarChange() {
        rangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {

                // Indices unchanged on both sides, or changed on both, count as RANGE_BOTH; a
                // change on only one side gives RANGE_START or RANGE_END.
                if (currentLeftPinIndex.equals(leftPinIndex) && currentRightPinIndex.equals(rightPinIndex)) {
                    mostRecentlyChanged = RANGE_BOTH;
                }
                else if (!currentLeftPinIndex.equals(leftPinIndex) && currentRightPinIndex.equals(rightPinIndex)) {
                    mostRecentlyChanged = RANGE_START;
                }
                else if (currentLeftPinIndex.equals(leftPinIndex) && !currentRightPinIndex.equals(rightPinIndex)) {
                    mostRecentlyChanged = RANGE_END;
                }
                else {
                    mostRecentlyChanged = RANGE_BOTH;
                }

                rangeBarLeftPinValue = leftPinValue;
                rangeBarRightPinValue = rightPinValue;

                rangeBarLeftPinIndex = leftPinIndex;
                rangeBarRightPinIndex = rightPinIndex;

                currentLeftPinIndex = rangeBarLeftPinIndex;
                currentRightPinIndex = rangeBarRightPinIndex;
            }
        });
    }

    public void launchNextActivityWithTiming(View view) {
        long startAt;
        long endAt;

        // With a chosen range, the end value becomes the clip length, so pins at 10 and 25 send a
        // start of 10 and a length of 15. With no pin moved, the whole video is sent, its duration
        // taken from the VideoView in milliseconds and cut to whole seconds.
        if (rangeBarLeftPinValue != null && rangeBarRightPinValue != null) {
            startAt = rangeBarLeftPinIndex;
            endAt = rangeBarRightPinIndex;

            endAt -= startAt;
        } else {
            startAt = 0;
            endAt = (videoView.getDuration() / 1000);
        }

        // Splits seconds into hours, minutes and seconds, so 3725 gives "01:02:05".
        int enHours = (int) endAt / 3600;
        int enMinutes = (int) (endAt % 3600) / 60;
        int enSeconds = (int) (endAt % 60);

        int stHours = (int) startAt / 3600;
        int stMinutes = (int) (startAt % 3600) / 60;
        int stSeconds = (int) (startAt % 60);

        String ss = String.format(Locale.UK, "%02d:%02d:%02d", stHours, stMinutes, stSeconds);
        String t = String.format(Locale.UK, "%02d:%02d:%02d", enHours, enMinutes, enSeconds);

        Intent intent = new Intent(this, TagsEditorActivity.class);
        intent.putExtra(EXTRA_VIDEO_START_POINT, ss);
        intent.putExtra(EXTRA_VIDEO_END_POINT, t);
        intent.putExtra(FileChooserActivity.EXTRA_FULL_VIDEO_PATH, selectedVideoPath);
        startActivity(intent);
    }

    /**
     * Sends no timing extras, so TagsEditorActivity gets null clip points.
     */
    public void launchNextActivityWithoutTiming(View view) {
        Intent intent = new Intent(this, TagsEditorActivity.class);
        intent.putExtra(FileChooserActivity.EXTRA_FULL_VIDEO_PATH, selectedVideoPath);
        startActivity(intent);
    }

    public void playVideo(View view) {
        long playDuration = 2000;
        // Stops the pause check of an earlier preview, so it can't pause this playback.
        handler.removeCallbacksAndMessages(null);

        // With no pin moved, or RANGE_BOTH, the video starts from wherever it stands, with no
        // pause check.
        if (mostRecentlyChanged.equals(RANGE_START)) {
            playVideoFromStart(playDuration);
        }
        else if (mostRecentlyChanged.equals(RANGE_END)) {
            playVideoToEnd(playDuration);
        }
        else {
            videoView.start();
        }
    }

    /**
     * Seeks to the start pin, plays, and posts a runnable that checks once a second and pauses
     * once at least playDuration ms have passed since the pin. Because the check runs only each
     * second, 2000 ms can stretch to nearly 3000 ms; the runnable keeps reposting after the pause
     * until its callbacks are removed.
     */
    public void playVideoFromStart(long playDuration) {

        if (rangeBarLeftPinIndex != 0) {
            videoView.seekTo(rangeBarLeftPinIndex * 1000);
        }

        videoView.start();

        final long[] timeElapsed = {0};

        handler.post(new Runnable() {
            @Override
            public void run() {
                int currentPosition = videoView.getCurrentPosition();
                timeElapsed[0] = currentPosition - rangeBarLeftPinIndex*1000;


                if (videoView.isPlaying() && timeElapsed[0] >= playDuration) {
                    videoView.pause();
                }
                handler.postDelayed(this, 1000);

            }
        });
    }

    public void playVideoToEnd(long playDuration) {
        // Works in milliseconds, starting playDuration before the end pin: an end pin of 25 seeks
        // to 23000 and pauses at the first once-a-second check at or past 25000.
        final long endPt = rangeBarRightPinIndex*1000L;
        final long startPt = endPt - playDuration;

        videoView.seekTo((int)startPt);
        videoView.start();

        handler.post(new Runnable() {
            @Override
            public void run() {
                int currentPosition = videoView.getCurrentPosition();

                if (videoView.isPlaying() && currentPosition >= (int)endPt) {
                    videoView.pause();
                }
                handler.postDelayed(this, 1000);
            }
        });
    }

    /**
     * The home/up button finishes this screen, going back to the previous one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


}
