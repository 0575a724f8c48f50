/*
 * Collects tag text and an optional cover image for the audio file made from a chosen video, then
 * hands them to ProcessorActivity along with the video path and clip points. onCreate reads the
 * path and clip points from the launching intent or from saved state, and initUI prefills the
 * track title from the video file name. Tapping the cover image or its button opens an image
 * picker, and onActivityResult turns the picked image into a file path through getPathFromUri. The
 * two launch methods build their extras under this class's key constants, and only
 * launchNextActivityWithTags sends the full tag set.
 */
package com.ixberix.videotomp3conveter;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixberix.videotomp3conveter.helper.PermissionsManager;

public class TagsEditorActivity extends AppCompatActivity
{

    /**
     * Keys for the extras sent to ProcessorActivity. EXTRA_ACTIVITY_HAS_TAGS is false from
     * launchNextActivityWithoutTags, which sends only the track title among the tag keys.
     */
    public static final String EXTRA_TAG_TRACK_TITLE = "track_title";
    public static final String EXTRA_TAG_ALBUM_TITLE = "album_title";
    public static final String EXTRA_TAG_ALBUM_YEAR = "album_year";
    public static final String EXTRA_TAG_COVER_ART_PATH = "cover_art_path";
    public static final String EXTRA_TAG_ARTIST_NAME = "artist_name";
    public static final String EXTRA_TAG_TRACK_NUMBER = "track_number";
    public static final String EXTRA_TAG_GENRE = "genre";
    public static final String EXTRA_ACTIVITY_HAS_TAGS = "has_tags";
    /**
     * Request code for the image picker; onActivityResult ignores results that carry any other
     * code.
     */
    private static final int SELECT_COVER_ART = 1;

    private EditText trackTitleET;
    private EditText albumTitleET;
    private EditText albumYearET;
    private EditText artistNameET;
    private EditText trackNumberET;
    private EditText genreET;

    private ImageView coverArtView;
    private FloatingActionButton coverArtChooser;

    /**
     * Filesystem path of the chosen cover image, null until a picked image resolves; it is sent as
     * it stands, so ProcessorActivity can receive null.
     */
    private String coverArtPath;
    private String selectedVideoPath;
    /**
     * Clip start and clip length as HH:MM:SS strings built by
     * VideoClipperActivity.launchNextActivityWithTiming; both are null when the screen is opened
     * from launchNextActivityWithoutTiming, which puts no timing extras.
     */
    private String clipStartPoint;
    private String clipEndPoint;

    private PermissionsManager permissionsManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tags_editor);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        permissionsManager = new PermissionsManager(this, permissions);

        // Asks for storage write permission only when it is not already held; request code 2 comes
        // back with the grant results in onRequestPermissionsResult, which passes them to
        // PermissionsManager.
        if (!permissionsManager.checkPermission()) {
            ActivityCompat.requestPermissions(this, permissions, 2);
        }

        coverArtChooser = (FloatingActionButton) findViewById(R.id.meta_cover_art_chooser);
        coverArtView = (ImageView) findViewById(R.id.meta_cover_art);

        trackTitleET = (EditText) findViewById(R.id.meta_track_title);
        albumTitleET = (EditText) findViewById(R.id.meta_album_title);
        artistNameET = (EditText) findViewById(R.id.meta_artist_name);
        trackNumberET = (EditText) findViewById(R.id.meta_track_number);
        albumYearET = (EditText) findViewById(R.id.meta_album_year);
        genreET = (EditText) findViewById(R.id.meta_genre);

        // A fresh start reads the values from the intent; a recreated screen reads them back from
        // the bundle that onSaveInstanceState wrote under the same keys.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                selectedVideoPath = null;
            } else {
                selectedVideoPath = extras.getString(FileChooserActivity.EXTRA_FULL_VIDEO_PATH);
                clipStartPoint = extras.getString(VideoClipperActivity.EXTRA_VIDEO_START_POINT);
                clipEndPoint = extras.getString(VideoClipperActivity.EXTRA_VIDEO_END_POINT);
            }
        } else {
            selectedVideoPath = savedInstanceState.getString(FileChooserActivity.EXTRA_FULL_VIDEO_PATH);
            clipStartPoint = savedInstanceState.getString(VideoClipperActivity.EXTRA_VIDEO_START_POINT);
            clipEndPoint = savedInstanceState.getString(VideoClipperActivity.EXTRA_VIDEO_END_POINT);
        }

        initUI();
    }

    private void initUI() {
        if (selectedVideoPath != null) {

            // Takes the text after the last slash and replaces every "mp4" in it with "mp3", so
            // "/sdcard/Movies/clip.mp4" becomes "clip.mp3".
            String mp3File = selectedVideoPath.substring(selectedVideoPath.lastIndexOf("/")+1).replace("mp4", "mp3");

            trackTitleET.setText(mp3File);
        }

        // One listener serves both the button and the image, so tapping either opens the same
        // picker.
        CoverArtChooserListener chooserListener = new CoverArtChooserListener();

        coverArtChooser.setOnClickListener(chooserListener);
        coverArtView.setOnClickListener(chooserListener);
    }


    /**
     * Saves the video path and clip points under the same keys that onCreate reads back on
     * recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(FileChooserActivity.EXTRA_FULL_VIDEO_PATH, selectedVideoPath);
        outState.putString(VideoClipperActivity.EXTRA_VIDEO_START_POINT, clipStartPoint);
        outState.putString(VideoClipperActivity.EXTRA_VIDEO_END_POINT, clipEndPoint);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker, or a result under another request code, leaves the current cover
        // untouched.
        if (resultCode == RESULT_OK && requestCode == SELECT_COVER_ART) {
            Uri selectedImageUri = data.getData();
            // The path is what goes to ProcessorActivity, while the URI only drives the preview,
            // so an image with no DATA row still shows but sends a null path.
            coverArtPath = getPathFromUri(selectedImageUri);
            coverArtView.setImageURI(selectedImageUri);
        }
    }

    /**
     * Queries the content URI for its DATA column and returns the first row's value, or null when
     * the query yields no rows.
     */
    private String getPathFromUri(Uri contentUri) {
        String res = null;
        String[] projections = { MediaStore.Images.Media.DATA };
        Cursor imagesCursor = getContentResolver().query(contentUri, projections, null, null, null);
        try {
            if (imagesCursor.moveToFirst()) {
                int columnIndex = imagesCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                res = imagesCursor.getString(columnIndex);
            }
        } finally {
            // The cursor is closed on every path before returning, a thrown one included.
            imagesCursor.close();
        }
        return res;
    }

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

    /**
     * Sends the video path and clip points with the has-tags flag set to false. An empty title
     * field falls back to the full video path with "mp4" replaced by "mp3", so "/sdcard/a.mp4"
     * becomes "/sdcard/a.mp3"; otherwise the typed title is sent.
     */
    public void launchNextActivityWithoutTags(View view) {
        String trackTitle;
        if (trackTitleET.getText().toString().equals("")) {
            trackTitle = selectedVideoPath.replace("mp4", "mp3");
        } else {
            trackTitle = trackTitleET.getText().toString();
        }

        Intent intent = new Intent(this, ProcessorActivity.class);
        intent.putExtra(EXTRA_ACTIVITY_HAS_TAGS, false);
        intent.putExtra(EXTRA_TAG_TRACK_TITLE, trackTitle);
        intent.putExtra(FileChooserActivity.EXTRA_FULL_VIDEO_PATH, selectedVideoPath);
        intent.putExtra(VideoClipperActivity.EXTRA_VIDEO_START_POINT, clipStartPoint);
        intent.putExtra(VideoClipperActivity.EXTRA_VIDEO_END_POINT, clipEndPoint);
        startActivity(intent);
    }

    /**
     * Requires only a track title; the other fields are sent as empty strings when blank, and the
     * cover path may be null.
     */
    public void launchNextActivityWithTags(View view) {

        String trackTitle = trackTitleET.getText().toString();
        String albumTitle = albumTitleET.getText().toString();
        String albumYear = albumYearET.getText().toString();
        String artistName = artistNameET.getText().toString();
        String trackNumber = trackNumberET.getText().toString();
        String genre = genreET.getText().toString();

        // An empty title stops here with a toast and leaves this screen open.
        if (trackTitle.equals("")) {
            Toast.makeText(this, getString(R.string.title_is_empty_notify), Toast.LENGTH_SHORT).show();
        } else {

            Intent intent = new Intent(this, ProcessorActivity.class);
            intent.putExtra(EXTRA_ACTIVITY_HAS_TAGS, true);
            intent.putExtra(EXTRA_TAG_TRACK_TITLE, trackTitle);
            intent.putExtra(EXTRA_TAG_ARTIST_NAME, artistName);
            intent.putExtra(EXTRA_TAG_ALBUM_TITLE, albumTitle);
            intent.putExtra(EXTRA_TAG_ALBUM_YEAR, albumYear);
            intent.putExtra(EXTRA_TAG_TRACK_NUMBER, trackNumber);
            intent.putExtra(EXTRA_TAG_GENRE, genre);
            intent.putExtra(EXTRA_TAG_COVER_ART_PATH, coverArtPath);
            intent.putExtra(FileChooserActivity.EXTRA_FULL_VIDEO_PATH, selectedVideoPath);
            intent.putExtra(VideoClipperActivity.EXTRA_VIDEO_START_POINT, clipStartPoint);
            intent.putExtra(VideoClipperActivity.EXTRA_VIDEO_END_POINT, clipEndPoint);
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        permissionsManager.handlePermissionResult(requestCode, grantResults);
    }

    /**
     * Asks for any app that can return an image of any type; its result comes back to
     * onActivityResult under SELECT_COVER_ART.
     */
    private class CoverArtChooserListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, SELECT_COVER_ART);
        }
    }

}
