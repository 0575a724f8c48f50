/*
 * Converts one chosen video, optionally clipped, into an MP3 using an FFmpeg binary, then writes
 * ID3 tags and cover art into the file. onCreate reads the path, clip points and tags from the
 * launching intent or saved state, and initData builds the output path and the FFmpeg argument
 * string from them. onCreate also loads the binary and wires the Run button. Pressing Run splits
 * runningCommand into arguments and runs them. On success the file is tagged, the media scanner is
 * told about it, and a snackbar and an optional notification offer to open it. The output folder
 * and notification switch come from the preferences file that SettingsActivity writes.
 */
package com.ixberix.videotomp3conveter;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.NotificationCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.ixberix.videotomp3conveter.helper.PermissionsManager;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.datatype.Artwork;

/**
 * This class invokes the FFmpeg process.
 * It also sets id3 tags to extracted audio.
 */
public class ProcessorActivity extends AppCompatActivity {

    private static final String TAG = ProcessorActivity.class.getSimpleName();
    TextView outputTV;
    TextView selectedVideoPathTV;
    TextView runningCommandTV;
    TextView videoSizeTV;

    /**
     * Filled by getDataFromExtras; initData and initUI both build paths and UI from it.
     */
    String selectedVideoPath;
    FFmpeg ffmpeg;
    private PermissionsManager permissionsManager;
    private ProgressDialog progressDialog;
    /**
     * Built once by initData with quoted paths, and split into separate arguments only when Run is
     * pressed.
     */
    String runningCommand;
    /**
     * The start point and length are kept as the strings passed in extras and go straight into -ss
     * and -t. They are null when the launch carried no clip points.
     */
    private String clipperStartPoint;
    private String clipperEndPoint;
    /**
     * The one output path shared by FFmpeg, tagging, the media rescan, the Open action and the
     * notification.
     */
    private String mp3Path;
    private SharedPreferences prefs;
    private Button runButton;

    /**
     * Has no default, unlike the fields below. When it is null, initData names the output after
     * the video file; otherwise it names the output after the title.
     */
    private String trackTitle;
    /**
     * The tag fields default to empty strings, so a launch without tags writes empty fields rather
     * than failing on null.
     */
    private String albumTitle = "";
    private String artistName = "";
    private String trackNumber = "";
    private String trackGenre = "";
    private String albumYear = "";
    private String coverArtPath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_processor);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Check permission to Access phone storage
        String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };

        permissionsManager = new PermissionsManager(this, permissions);

        if (!permissionsManager.checkPermission()) {
            ActivityCompat.requestPermissions(this, permissions, 2);
        }
        // This is the same preferences file SettingsActivity writes. It must be set before
        // initData, which reads the output folder from it.
        prefs = getSharedPreferences(SettingsActivity.DEFAULT_MUSIC_FOLDER_NAME, Context.MODE_PRIVATE);

        // FFmpeg.getInstance returns the library's shared instance for this context.
        ffmpeg = FFmpeg.getInstance(this);

        if (savedInstanceState == null) {
            getDataFromExtras(getIntent().getExtras());

        } else {
            // On recreation the video path, clip points and tags come back from the saved extras.
            getDataFromExtras(savedInstanceState);
        }

        // The order matters. initData needs the path read from extras and looks up runButton,
        // which listenForConvertButtonClick then uses. initUI creates the progress dialog that the
        // command callbacks use, and no click can reach those callbacks before onCreate returns.
        initData();
        loadFFmpegBinary();
        listenForConvertButtonClick();
        initUI();

    }

    private void initData() {
        outputTV = (TextView) findViewById(R.id.ffmpeg_operation_output);
        selectedVideoPathTV = (TextView) findViewById(R.id.selected_video_path);
        runningCommandTV = (TextView) findViewById(R.id.running_command);
        videoSizeTV = (TextView) findViewById(R.id.selected_video_duration);
        runButton = (Button) findViewById(R.id.run_button);
        // Create the mp3 output path from video input path
        String actualVideoName = selectedVideoPath.substring(selectedVideoPath.lastIndexOf("/") + 1);
        // Without a title, "holiday.mp4" becomes "holiday.mp3", since every "mp4" in the name is
        // replaced. A title of "Song" gives "Song.mp3" instead.
        String mp3Out = trackTitle == null ? actualVideoName.replace("mp4", "mp3") : trackTitle + ".mp3";
        String audioFileDirectory = getAudioOutputFolder();
        // The folder already ends in "/", so "/sdcard/Music" plus "holiday.mp3" gives
        // "/sdcard/Music/holiday.mp3".
        mp3Path = audioFileDirectory + mp3Out;

        // Paths are wrapped in quotes so spaces in them stay one argument when the button handler
        // splits the command. -ss is the start and -t the length taken from it, in the form the
        // extras give; without clip points the whole video is converted.
        String clipOptions = clipperStartPoint == null ? "" : "  -ss " + clipperStartPoint + " -t " + clipperEndPoint;
        // For example, this yields -i "/v/a b.mp4" -ab 128k "/m/a b.mp3". Here -ab 128k sets a 128
        // kbit/s audio bitrate, and FFmpeg picks the MP3 format from the output extension.
        runningCommand = "-i \""+ selectedVideoPath + "\"" + clipOptions + " -ab 128k \"" + mp3Path + "\"";
    }

    private void forceRescan() {
        // The broadcast asks the media scanner to index the new file so that other apps can find
        // it through the media store.
        Uri contentUri = Uri.fromFile(new File(mp3Path));
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
        this.sendBroadcast(mediaScanIntent);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the launch extras are stored, so a recreated activity rebuilds the same command and
        // paths from the same keys.
        outState.putAll(getIntent().getExtras());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Request code 2 from onCreate is handed to the PermissionsManager; no other action
        // follows here.
        permissionsManager.handlePermissionResult(requestCode, grantResults);
    }

    @NonNull
    private String getAudioOutputFolder() {
        String defaultMusicFolder;
        if (null != prefs) {
            // The folder picked in settings.
            defaultMusicFolder = prefs.getString(

                    SettingsActivity.DEFAULT_MUSIC_FOLDER_KEY,
                    FileChooserActivity.APP_DEFAULT_OUTPUT_FOLDER);
        } else {
            defaultMusicFolder = FileChooserActivity.APP_DEFAULT_OUTPUT_FOLDER;
        }
        // Appending "/" lets initData join the folder and file name directly; SettingsActivity
        // saves folders without a trailing slash.
        return defaultMusicFolder + "/";
    }

    /**
     * Attach an event listener to Ffmpeg command run button
     */
    private void listenForConvertButtonClick() {
        runButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // split file command by empty spaces excluding empty spaces within quotes
                List<String> list = new ArrayList<String>();
                // Each token is either a run that starts with a non-quote character, or the
                // shortest quoted span. Its quotes are then removed. -i "/v/a b.mp4" -ab 128k
                // "/m/x.mp3" gives the five arguments -i, /v/a b.mp4, -ab, 128k and /m/x.mp3. The
                // trailing \s* swallows the double space before -ss.
                Matcher m = Pattern.compile("([^\"]\\S*|\".+?\")\\s*").matcher(runningCommand);
                while (m.find())
                    list.add(m.group(1).replace("\"", ""));
                // Converts the list to the String[] form that ffmpeg.execute takes.
                String[] command = list.toArray(new String[list.size()]);

                // Hidden once pressed so the same command is not started twice; it is shown again
                // only when another command was still running.
                runButton.setVisibility(View.INVISIBLE);

                execFFmpegCommand(command);
            }
        });
    }

    private void getDataFromExtras(Bundle extras) {
        if (extras == null) {
            // With no extras, only the path is cleared; the clip points and tags keep their
            // defaults.
            selectedVideoPath = null;
        } else {
            selectedVideoPath = extras.getString(FileChooserActivity.EXTRA_FULL_VIDEO_PATH);
            clipperStartPoint = extras.getString(VideoClipperActivity.EXTRA_VIDEO_START_POINT);
            clipperEndPoint = extras.getString(VideoClipperActivity.EXTRA_VIDEO_END_POINT);
            // getBoolean returns false when the key is absent, so tag extras are read only when
            // the launching screen set this flag.
            boolean hasTags = extras.getBoolean(TagsEditorActivity.EXTRA_ACTIVITY_HAS_TAGS);

            if (hasTags) {
                // tags
                trackTitle = extras.getString(TagsEditorActivity.EXTRA_TAG_TRACK_TITLE);
                albumTitle = extras.getString(TagsEditorActivity.EXTRA_TAG_ALBUM_TITLE);
                artistName = extras.getString(TagsEditorActivity.EXTRA_TAG_ARTIST_NAME);
                albumYear = extras.getString(TagsEditorActivity.EXTRA_TAG_ALBUM_YEAR);
                trackNumber = extras.getString(TagsEditorActivity.EXTRA_TAG_TRACK_NUMBER);
                trackGenre = extras.getString(TagsEditorActivity.EXTRA_TAG_GENRE);
                coverArtPath = extras.getString(TagsEditorActivity.EXTRA_TAG_COVER_ART_PATH);
            }
        }
    }

    /**
     * Show initial file details on video file
     */
    private void initUI() {
        // File.length returns 0 for a missing file, which shows as "0 MB".
        File vid = new File(selectedVideoPath);
        long length = vid.length();
        DecimalFormat df = new DecimalFormat("#.##");
        // DecimalFormat "#.##" keeps at most two decimals and drops trailing zeros: 1,572,864
        // bytes shows as "1.5", and 5,242,880 bytes shows as "5".
        String sizeInMB = df.format(length / (1024.0 * 1024));

        // show the selected video path

        selectedVideoPathTV.setText(selectedVideoPath);
        videoSizeTV.setText(sizeInMB + " MB");

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Conversion in progress...");
        // Not cancelable, so the dialog stays up until onFinish dismisses it.
        progressDialog.setCancelable(false);
    }


    /**
     * Load the FFmpeg binary
     */
    private void loadFFmpegBinary() {
        try {
            // A failed load reports through onFailure, an unsupported device through the
            // exception; both paths show the same toast.
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {

                @Override
                public void onFailure() {
                    reportUnsupportedException();

                }
            });
        } catch (FFmpegNotSupportedException e) {
            reportUnsupportedException();
        }
    }

    /**
     * Launch the FFmpeg command
     *
     * @param command
     */
    private void execFFmpegCommand(String command[]) {
        try {
            // The handler shows the dialog on start and updates its text with each progress line.
            // It then runs either the success or failure branch, and finally onFinish closes the
            // dialog.
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {

                @Override
                public void onFailure(String s) {
                    Snackbar.make(findViewById(R.id.processor_activity_parent), "Conversion Failed", Snackbar
                            .LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(String s) {
                    // Set ID3 tags to the newly created audio
                    setMetaTags(mp3Path);
                    forceRescan();

                    // Show Snackbar complete with an "Open" action that will open the audio in an external player.
                    Snackbar audioCompleteSnackBar = Snackbar.make(findViewById(R.id.processor_activity_parent),
                            "Conversion complete", Snackbar.LENGTH_INDEFINITE)
                            .setAction("OPEN", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent();
                                    File file = new File(mp3Path);
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.fromFile(file), "audio/*");
                                    startActivityForResult(intent, 10);

                                }
                            });
                    audioCompleteSnackBar.setActionTextColor(Color.CYAN);
                    audioCompleteSnackBar.show();

                    // Show notification unless it has been disabled in the settings
                    boolean showNotification = true;
                    // The notification is on by default: it is turned off only when the stored
                    // preference is false.
                    if (null != prefs) {
                        boolean enableNotification = prefs.getBoolean(SettingsActivity
                                .SHOW_NOTIFICATION_PREF, true);
                        if (!enableNotification) {
                            showNotification = false;
                        }
                    }

                    if (showNotification) {
                        notifyCompletion(null);
                    }
                }

                @Override
                public void onProgress(String s) {
                    // s is the latest line of FFmpeg output, shown as-is.
                    progressDialog.setMessage("Progress: " + s);
                }

                @Override
                public void onStart() {
                    progressDialog.setMessage("Processing...");
                    progressDialog.show();
                }

                @Override
                public void onFinish() {
                    // The ad is null until initAdMob has run, and it is shown only once loading
                    // has completed.
                    if (AppConstants.interstitial != null && AppConstants.interstitial.isLoaded()) {
                        AppConstants.interstitial.show();
                    }
                    progressDialog.dismiss();
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // Nothing runs while another FFmpeg command is running, so Run stays available.
            runButton.setVisibility(View.VISIBLE);
            Toast.makeText(this, "Another conversion is still running", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Write an ID3 tag to the generated audio
     */
    private void setMetaTags(String fullMp3Path) {
        try {
            AudioFile audioFile = AudioFileIO.read(new File(fullMp3Path));
            Tag metaTag = audioFile.getTag();

            metaTag.setField(FieldKey.ARTIST, artistName);
            metaTag.setField(FieldKey.TITLE, trackTitle);
            // An empty track number is not a number and would fail every tag, so it is left out.
            if (!trackNumber.isEmpty()) {
                metaTag.setField(FieldKey.TRACK, trackNumber);
            }
            metaTag.setField(FieldKey.ALBUM, albumTitle);
            metaTag.setField(FieldKey.GENRE, trackGenre);
            metaTag.setField(FieldKey.YEAR, albumYear);

            setAlbumImage(metaTag);

            // commit is reached only after every field and the artwork have been set. An exception
            // at any step skips the commit and is swallowed, so tagging problems never reach the
            // user.
            audioFile.commit();
        } catch (Exception ex) {
        }
    }

    /**
     * Add album art to the generated audio file
     */
    private void setAlbumImage(Tag metaTag) throws Exception {
        // Only a null path skips the artwork; any other path is read as an image file and attached
        // to the tag.
        if (null != coverArtPath) {
            Artwork artwork = Artwork.createArtworkFromFile(new File(coverArtPath));
            metaTag.addField(artwork);
            metaTag.setField(artwork);
        }
    }

    private void reportUnsupportedException() {
        Toast.makeText(getApplicationContext(), "Operation not supported", Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

    /**
     * Show notification on completion of extraction of audio
     */
    public void notifyCompletion(View view) {
        File file = new File(mp3Path);
        Intent intent = new Intent();
        // The fixed id means each new completion replaces the earlier notification. It is also the
        // id the dismiss action cancels.
        int notificationID = 100;
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "audio/*");
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent, so Open
        // always targets the newest mp3Path.
        PendingIntent openAudioIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        // NotificationActivity receives the id in its intent, cancels notification 100 and
        // finishes at once.
        PendingIntent dismissNotificationIntent = NotificationActivity.getDismissIntent(notificationID, this);


        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);
        mBuilder.setContentTitle("Lorin")
                .setContentText("Conversion complete")
                .setContentIntent(openAudioIntent)
                .setSmallIcon(R.drawable.ic_notification)
                .addAction(R.drawable.ic_play_circle_filled_white_18dp,
                        "Open", openAudioIntent)
                .addAction(R.drawable.ic_close_white_18dp,
                        "Dismiss", dismissNotificationIntent)
                .setAutoCancel(true);


        Notification noti = mBuilder.build();
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // FLAG_AUTO_CANCEL removes the notification when it is tapped. FLAG_INSISTENT makes its
        // sound repeat until the user responds.
        noti.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
        // hide the notification after its selected

        notificationManager.notify(notificationID, noti);
    }

}
