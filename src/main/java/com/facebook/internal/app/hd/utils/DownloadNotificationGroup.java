/*
 * Posts a one-off, dismissible notice that a download finished. It is titled with the title and
 * year, or with the app name, and carries the resolution in its message and the poster as its
 * large icon. All the work happens in the package-private constructor, which
 * DownloadNotification.completed calls.
 */
package com.facebook.internal.app.hd.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.facebook.ads.model.FilePlayer;
import com.facebook.internal.app.hd.helper.NotificationChannelHelper;
import com.facebook.internal.app.hd.network.model.Movix;
import com.hzn.lib.R;

public class DownloadNotificationGroup {
    public static final String NOTIFICATION_DOWNLOADED_GROUP = "Downloaded";

    DownloadNotificationGroup(@NonNull Context context, @NonNull Movix movix, @NonNull FilePlayer filePlayer, @Nullable Bitmap posterBitmap) {
        // Below O no channel is set; from O on the downloaded channel is used, which is separate
        // from the downloading one.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, NotificationChannelHelper.getNotificationChannelDownloaded(context).getId());
        }
        String title = movix == null ? context.getString(R.string.app_name) : movix.getTitleWithYearInHtml().toString();
        // The message is the downloaded string plus the resolution in parentheses when a
        // FilePlayer is present.
        String message = context.getString(com.movieanytime.app.R.string.video_downloaded)
                + (filePlayer != null ? " (" + filePlayer.getResolution() + ")" : "");


        builder.setSmallIcon(kmobile.library.R.drawable.ic_done_black_24dp);
        builder.setAutoCancel(true);
        builder.setOngoing(false);
        builder.setShowWhen(true);
        builder.setLargeIcon(posterBitmap);
        builder.setColor(ContextCompat.getColor(context, kmobile.library.R.color.red_90));
        builder.setColorized(true);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setCategory(NOTIFICATION_DOWNLOADED_GROUP);
        builder.setGroup(NOTIFICATION_DOWNLOADED_GROUP);
        builder.setContentIntent(DownloadNotification.getPendingIntentApp(context));

        // The id comes from the clock, so successive completion notices usually get distinct ids
        // rather than replacing each other or the fixed downloading id.
        int notificationId = (int) System.currentTimeMillis();
        NotificationManagerCompat.from(context).notify(notificationId, builder.build());
    }


}
