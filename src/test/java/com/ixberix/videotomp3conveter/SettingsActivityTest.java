/*
 * A single Robolectric test that opens the settings screen from the chooser's menu. It uses the
 * folder dialog to pick Music/Converted, including a round trip through the ".." row, and checks
 * that the absolute path is saved to preferences and shown on screen. It then checks that the
 * notification switch writes its preference immediately and that the home button finishes the
 * screen.
 */
package com.ixberix.videotomp3conveter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** Taps the row of the folder chooser's list that shows the given name. */
    private static void tapFolder(ListView list, String name) {
        // Rows are looked up by name because their positions depend on the sort and on the ".."
        // row.
        for (int position = 0; position < list.getCount(); position++) {
            if (list.getItemAtPosition(position).equals(name)) {
                shadowOf(list).performItemClick(position);
                return;
            }
        }
        // Fails the test when the folder isn't listed.
        throw new AssertionError("no folder " + name);
    }

    @Test
    public void menuOpensSettingsWhichSaveThePickedFolderAndTheNotificationSwitch() throws Exception {
        TestSupport.grantStorage();
        // The folder is created under external storage so the dialog, which starts there, can
        // reach it in two taps; mkdirs returning true confirms it didn't exist before.
        File picked = new File(Environment.getExternalStorageDirectory(), "Music/Converted");
        assertTrue(picked.mkdirs());
        Activity chooser = Robolectric.buildActivity(FileChooserActivity.class).setup().get();
        shadowOf(chooser).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(chooser).getNextStartedActivity();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

        TextView folder = (TextView) settings.findViewById(R.id.settings_default_music_folder);
        assertTrue(folder.performClick());
        // The folder dialog is the latest one shown, so its list and title are read through the
        // shadow.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = (ListView) shadowOf(dialog).getView();
        tapFolder(list, "Music");
        // After tapping Music the dialog shows the Music folder, which is the picked folder's
        // parent.
        assertEquals(picked.getParent(), shadowOf(dialog).getTitle());
        tapFolder(list, "Converted");
        // Going up to Music and back into Converted exercises the ".." row; the dialog ends on
        // Converted again.
        tapFolder(list, "..");
        tapFolder(list, "Converted");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets any work posted by the selection finish before the saved state is read.
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = settings.getSharedPreferences(SettingsActivity.DEFAULT_MUSIC_FOLDER_NAME, Context.MODE_PRIVATE);
        // The folder is stored as an absolute path, and the label shows the same text.
        assertEquals(picked.getAbsolutePath(), prefs.getString(SettingsActivity.DEFAULT_MUSIC_FOLDER_KEY, null));
        assertEquals(picked.getAbsolutePath(), folder.getText().toString());
        assertFalse(dialog.isShowing());

        ((Switch) settings.findViewById(R.id.notification_switch)).setChecked(false);
        // The switch saves as soon as it changes; there is no separate save step.
        assertFalse(prefs.getBoolean(SettingsActivity.SHOW_NOTIFICATION_PREF, true));

        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }
}
