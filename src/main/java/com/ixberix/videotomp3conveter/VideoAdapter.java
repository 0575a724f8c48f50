/*
 * Fills list rows from a cursor of videos, showing each row's display name and a small thumbnail
 * made from its file path. newView only inflates the row layout, while bindView reads the
 * DISPLAY_NAME and DATA columns at the cursor's current row, so the cursor must carry both columns
 * or getColumnIndexOrThrow throws. setData swaps in a new cursor.
 */
package com.ixberix.videotomp3conveter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class VideoAdapter extends CursorAdapter {

    private Context mContext;
    private Cursor mCursor;
    public VideoAdapter(Context context, Cursor c) {
        super(context, c, 0);
        mContext = context;
        mCursor = c;
    }

    /**
     * A null cursor is ignored and the current one is kept; changeCursor closes the cursor it
     * replaces.
     */
    public void setData(Cursor data) {
        if (data != null) {
            this.changeCursor(data);
            notifyDataSetChanged();
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.video_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView tvName = (TextView) view.findViewById(R.id.video_display_name);
        ImageView thumbnailView = (ImageView) view.findViewById(R.id.video_thumbnail);

        //TODO: Did not take into account the row id. Maybe not needed.
        String displayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
        // The thumbnail is decoded from the video file on every bind, on the thread that binds the
        // row.
        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(cursor.getString(column_index),
                MediaStore.Images.Thumbnails.MINI_KIND);

        tvName.setText(displayName);
        thumbnailView.setContentDescription(displayName);
        thumbnailView.setImageBitmap(thumbnail);
    }

}
