package com.ixberix.videotomp3conveter;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Opened by the "Dismiss" action of a notification; it clears that notification and closes right
 * away without showing anything.
 */
public class NotificationActivity extends AppCompatActivity {
    public static final String NOTIFICATION_ID = "notification_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent intent = getIntent();
        // When the extra is missing, -1 is used as the id.
        nm.cancel(intent.getIntExtra(NOTIFICATION_ID, -1));
        finish();
    }

    public static PendingIntent getDismissIntent(int notificationId, Context context) {

        Intent dismissIntent = new Intent(context, NotificationActivity.class);
        // Starts in a new, cleared task of its own (the manifest gives it no task affinity), so
        // dismissing neither brings the app's other screens forward nor clears them.
        dismissIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        dismissIntent.putExtra(NOTIFICATION_ID, notificationId);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0 so the
        // newest notification id is delivered.
        return PendingIntent.getActivity(context, 0, dismissIntent, PendingIntent
                .FLAG_CANCEL_CURRENT);
    }
}
