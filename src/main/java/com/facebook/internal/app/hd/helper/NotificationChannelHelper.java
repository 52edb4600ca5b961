/*
 * Creates or refreshes the two download notification channels and returns the channel object.
 * Downloads in progress get low importance and finished downloads get default importance. Both
 * public methods go through createChannel, which registers the channel with the system
 * NotificationManager. The channel ids are fixed strings and the names come from string resources.
 */
package com.facebook.internal.app.hd.helper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.annotation.StringRes;

import com.movieanytime.app.R;

/** Creating a channel that exists already only updates its name, so each call may create it. */
@RequiresApi(Build.VERSION_CODES.O)
public class NotificationChannelHelper {
    public static NotificationChannel getNotificationChannelDownloading(Context context) {
        return createChannel(context, "Downloading", R.string.downloading, NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel getNotificationChannelDownloaded(Context context) {
        return createChannel(context, "Downloaded", R.string.video_downloaded, NotificationManager.IMPORTANCE_DEFAULT);
    }

    private static NotificationChannel createChannel(Context context, String id, @StringRes int name, int importance) {
        NotificationChannel channel = new NotificationChannel(id, context.getString(name), importance);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        return channel;
    }
}
