/*
 * Lets the user choose the folder that converted audio is saved to and whether a notification is
 * shown when conversion finishes. Both values live in the private preferences file named
 * DEFAULT_MUSIC_FOLDER_NAME, which ProcessorActivity reads with the same keys. refreshUI loads
 * them into the screen. The switch listener writes the flag, and the FileChooser dialog's
 * SelectFolderListener writes the folder and then calls refreshUI again.
 */
package com.ixberix.videotomp3conveter;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.ixberix.videotomp3conveter.helper.PermissionsManager;

import java.io.File;

public class SettingsActivity extends AppCompatActivity {

    /**
     * This string is both the preferences file name and the prefix of the folder key.
     */
    public static final String DEFAULT_MUSIC_FOLDER_NAME = "com.ixberix.videotomp3conveter";
    private PermissionsManager permissionsManager;

    SharedPreferences prefs;

    private Switch showNotificationSwitch;

    // App Public Contant
    public static final String DEFAULT_MUSIC_FOLDER_KEY = (DEFAULT_MUSIC_FOLDER_NAME + ".DEFAULT_MUSIC_FOLDER");
    /**
     * Every shown read of this key defaults to true, so notifications are on until the switch is
     * turned off.
     */
    public static final String SHOW_NOTIFICATION_PREF = "show_noti";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };

        permissionsManager = new PermissionsManager(this, permissions);

        if (!permissionsManager.checkPermission()) {
            ActivityCompat.requestPermissions(this, permissions, 2);
        }

        showNotificationSwitch = (Switch) findViewById(R.id.notification_switch);

        prefs = getSharedPreferences(DEFAULT_MUSIC_FOLDER_NAME, Context.MODE_PRIVATE);

        // The listener is attached before refreshUI sets the switch. If setChecked changes the
        // state, the listener only writes back the value just read.
        listenForSwitchChange();
        refreshUI();
    }

    private void listenForSwitchChange() {
        showNotificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
              // apply updates the in-memory preferences at once and writes to disk in the
              // background.
              prefs.edit().putBoolean(SHOW_NOTIFICATION_PREF, isChecked).apply();
            }
        });
    }

    /**
     * Takes a View so it can serve as a view's click handler; the dialog reports the chosen folder
     * to SelectFolderListener.
     */
    public void showMusicFolderChooserDialog(View view){
        SelectFolderListener fileSelectedListener = new SelectFolderListener();
        FileChooser fileChooser = (new FileChooser(this)).
                setFileListener(fileSelectedListener);
        fileChooser.showDialog();
    }

    private void refreshUI() {
        // Falls back to the public Music directory when no folder has been saved yet.
        String currentDefaultPath = prefs.getString(DEFAULT_MUSIC_FOLDER_KEY, FileChooserActivity.APP_DEFAULT_OUTPUT_FOLDER);

        TextView folderTV = (TextView)findViewById(R.id.settings_default_music_folder);
        folderTV.setText(currentDefaultPath);

        boolean showNoti = prefs.getBoolean(SHOW_NOTIFICATION_PREF, true);

        showNotificationSwitch.setChecked(showNoti);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        permissionsManager.handlePermissionResult(requestCode, grantResults);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        switch (id){
            case android.R.id.home:
                finish();
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

    private class SelectFolderListener implements FileChooser.FileSelectedListener{
        @Override
        public void fileSelected(File file) {
            // The absolute path is saved without a trailing slash; ProcessorActivity appends "/"
            // when it builds the output path.
            prefs.edit().putString(DEFAULT_MUSIC_FOLDER_KEY, file.getAbsolutePath() ).apply();

            // Notify user
            LinearLayout layout = (LinearLayout)findViewById(R.id.settings_activity_layout_root);
            Snackbar.make(layout, "Default Music folder updated", Snackbar.LENGTH_SHORT).show();
            // Rereads the preferences so the folder text shows the newly saved path.
            refreshUI();
        }
    }
}
