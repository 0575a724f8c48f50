/*
 * Shows an AlertDialog wrapping a ListView of folder names, starting at the external storage
 * directory, and lets the user walk up and down the folder tree. Each row tap goes through
 * refresh, which is the only place currentPath, the dialog title and the list's adapter are
 * changed. The positive button hands currentPath, the folder on display, to the listener. The
 * dialog must exist before the first refresh, and setFileListener needs to be called before the
 * button is pressed, because its click handler calls the listener directly.
 */
package com.ixberix.videotomp3conveter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A dialog that browses folders from the external storage directory and hands the chosen one to
 * its listener.
 */
public class FileChooser {

    /**
     * Row label that onItemClick maps to the parent folder instead of to a child of the current
     * one.
     */
    private static final String PARENT_DIR = "..";

    private final Activity activity;
    private ListView list;
    private AlertDialog dialog;
    /**
     * The folder now on display; it is what the Select button passes on.
     */
    private File currentPath;
    private FileSelectedListener fileListener;

    public interface FileSelectedListener {
        void fileSelected(File file);
    }

    public FileChooser(Activity activity) {
        this.activity = activity;
        list = new ListView(activity);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are plain names, so the item is a String and the full path is rebuilt from
                // currentPath.
                String folderChosen = (String) list.getItemAtPosition(position);
                // The ".." row is only added when a parent exists, so getParentFile is not null
                // here.
                refresh(folderChosen.equals(PARENT_DIR) ? currentPath.getParentFile()
                        : new File(currentPath, folderChosen));
            }
        });
        dialog = new AlertDialog.Builder(activity)
                .setView(list)
                .setPositiveButton(R.string.select, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        fileListener.fileSelected(currentPath);
                    }
                })
                .create();
        // Must come after the dialog is built, since refresh sets the dialog's title.
        refresh(Environment.getExternalStorageDirectory());
    }

    /**
     * Returns this so calls can be chained, e.g. new
     * FileChooser(activity).setFileListener(listener).showDialog().
     */
    public FileChooser setFileListener(FileSelectedListener fileListener) {
        this.fileListener = fileListener;
        return this;
    }

    public void showDialog() {
        dialog.show();
    }

    /**
     * Lists the parent, when there is one, and the sub-folders of the given folder.
     */
    private void refresh(File path) {
        currentPath = path;
        List<String> names = new ArrayList<String>();
        // The filter keeps only sub-folders, so plain files never appear as rows.
        File[] dirs = path.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
        // listFiles returns null when the folder can't be read, which leaves the list with at most
        // the ".." row.
        if (dirs != null) {
            for (File dir : dirs) {
                names.add(dir.getName());
            }
        }
        // Sorting happens before ".." is inserted so that row stays on top; sub-folders b and a
        // give the rows .., a, b.
        Collections.sort(names);
        // The root has no parent, so it gets no ".." row.
        if (path.getParentFile() != null) {
            names.add(0, PARENT_DIR);
        }
        dialog.setTitle(path.getPath());
        // A new adapter replaces every row shown for the previous folder.
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names));
    }
}
