/*
 * Lists the device's videos from the media store and opens VideoClipperActivity for the tapped
 * one, passing its file path. onCreate starts loading the interstitial, asks for storage
 * permission, binds an empty adapter and runs a VideoFetcherTask. The task builds a CursorLoader
 * on the UI thread and queries on a worker thread. It then gives the cursor both to the adapter
 * and to videosCursor, which the click handler reads. Swipe-to-refresh, the refresh menu item and
 * a granted permission all rerun the query through refreshVideoList.
 */
package com.ixberix.videotomp3conveter;

import android.Manifest;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixberix.videotomp3conveter.helper.PermissionsManager;

/**
 * This activity presents a list of videos to convert
 */

public class FileChooserActivity extends AppCompatActivity {


    /**
     * The public Music directory. ProcessorActivity and SettingsActivity fall back to it when no
     * output folder has been chosen in settings.
     */
    public static final String APP_DEFAULT_OUTPUT_FOLDER = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString();

    // Intent extras for this current task
    public static final String EXTRA_FULL_VIDEO_PATH = "video_path";


    TextView emptyVideoList;
    ListView videoList;

    PermissionsManager permissionsManager;
    private VideoAdapter videoAdapter;
    /**
     * The latest query result, or null when the permission was missing. The adapter shows this
     * same cursor, so list positions and cursor rows line up.
     */
    private Cursor videosCursor;

    private SwipeRefreshLayout refresher;
    private VideoFetcherTask fetcherTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_chooser);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Starts loading the interstitial that ProcessorActivity shows after a conversion
        // finishes.
        AppConstants.initAdMob(getString(R.string.interstitial_full_screen), this);

        // Check permission to Access phone storage
        String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };

        permissionsManager = new PermissionsManager(this, permissions);

        if (!permissionsManager.checkPermission()) {
            // Request code 2 comes back through onRequestPermissionsResult and is passed to the
            // PermissionsManager.
            ActivityCompat.requestPermissions(this, permissions, 2);
        }

        emptyVideoList = (TextView) findViewById(R.id.video_list_empty_tv);
        videoList = (ListView) findViewById(R.id.video_list);

        // Starts with no cursor, so the list stays empty until the first query's onPostExecute
        // supplies one.
        videoAdapter = new VideoAdapter(this, null);
        videoList.setAdapter(videoAdapter);

        videoList.setOnItemClickListener(onMediaItemClick());

        // Setup swipe to refresh layout
        refresher = (SwipeRefreshLayout) findViewById(R.id.swipe_to_refresh_videos);
        // The layout may lack the refresh view, so the listener and colours are set only when it
        // exists.
        if (null != refresher) {
            refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshVideoList();
                }
            });

            refresher.setColorSchemeResources(R.color.colorPrimaryDark,
                    R.color.colorHyperLink, R.color.colorAccent);
        }

        fetcherTask = new VideoFetcherTask();
        // The integer arguments are never read by doInBackground; each run takes a new task
        // because an AsyncTask can execute only once.
        fetcherTask.execute(1, 0);
    }

    /**
     * Queries the videos again and stops the refresh spinner.
     */
    private void refreshVideoList() {
        fetcherTask = new VideoFetcherTask();
        fetcherTask.execute(1, 0);
        // The Handler is bound to the main thread's looper, so the spinner is turned off there
        // without waiting for the new query to finish.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                refresher.setRefreshing(false);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        permissionsManager.handlePermissionResult(requestCode, grantResults);
        // Without the permission the first query found nothing, so the list loads on the grant.
        if (permissionsManager.checkPermission()) {
            refreshVideoList();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // changeCursor closes the last loaded cursor.
        videoAdapter.changeCursor(null);
    }

    public class VideoFetcherTask extends AsyncTask<Integer, Integer, Cursor> {

        /**
         * DATA holds the file path that the click handler reads; the other columns are whatever
         * the adapter displays.
         */
        String[] projections = new String[]{
                MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.SIZE};

        private CursorLoader videoLoader;


        @Override
        protected void onPreExecute() {
            // Built in onPreExecute so the loader is created on the UI thread. Sorting by
            // DISPLAY_NAME descending puts "b.mp4" above "a.mp4".
            videoLoader = new CursorLoader(FileChooserActivity.this,
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projections,
                    null, null,
                    MediaStore.Video.Media.DISPLAY_NAME + " DESC");
        }

        @Override
        public Cursor doInBackground(Integer... params) {
            // The media store refuses the query until storage permission is granted.
            return permissionsManager.checkPermission() ? videoLoader.loadInBackground() : null;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);


            // Replaced before the adapter changes, so a tap always reads the cursor the list is
            // showing.
            videosCursor = cursor;

            if (null != emptyVideoList) {
                // Shown while there is no video to list.
                emptyVideoList.setVisibility(null == cursor || cursor.getCount() == 0 ? View.VISIBLE : View.GONE);
            }

            // changeCursor also closes the previous cursor, so each refresh releases the old query
            // result.
            videoAdapter.changeCursor(cursor);
            videoAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_file_chooser, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        switch (id) {
            case R.id.action_refresh:
                refreshVideoList();
                break;
            case R.id.action_settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }


    /**
     * Implements a listener handler
     *
     * @return AdapterView.OnItemClickListener
     */
    private AdapterView.OnItemClickListener onMediaItemClick() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is the list row, which matches the cursor row because the adapter
                // shows this same cursor.
                videosCursor.moveToPosition(position);
                // getColumnIndexOrThrow throws IllegalArgumentException if the DATA column is
                // missing from the projection.
                int column_index = videosCursor.getColumnIndexOrThrow(MediaStore
                        .Video
                        .Media
                        .DATA);
                String path = videosCursor.getString(column_index);
                Intent clipperIntent = new Intent(FileChooserActivity.this, VideoClipperActivity.class);
                clipperIntent.putExtra(EXTRA_FULL_VIDEO_PATH, path);
                startActivity(clipperIntent);
            }
        };
    }


}
