/*
 * Owns one ongoing progress notification for a single download and redraws it as the download
 * moves through its states. Each state method builds fresh custom RemoteViews through
 * createRemoteViews, which also rewrites the content text on the shared builder. It then reposts
 * under the fixed NOTIFICATION_DOWNLOADING_ID, so each update replaces the previous one. The
 * poster image loads asynchronously from the constructor and only appears in views built after it
 * arrives. On completion a separate DownloadNotificationGroup notice is posted as well.
 */
package com.facebook.internal.app.hd.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.facebook.ads.model.FilePlayer;
import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.internal.app.hd.helper.NotificationChannelHelper;
import com.facebook.internal.app.hd.network.model.Movix;
import com.facebook.internal.app.hd.services.DownloadService;
import com.facebook.internal.app.hd.ui.activities.SplashScreenActivity;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.core.cause.DownloadCause;

import kmobile.library.R;
import kmobile.library.utils.BitmapManager;
import kmobile.library.utils.ConvertValueUtil;
import kmobile.library.utils.Log;

import org.joda.time.DateTime;

public class DownloadNotification {
    /**
     * Fixed id used by every notify call in this class, so the system keeps a single downloading
     * notification; completion notices use their own ids.
     */
    public static final int NOTIFICATION_DOWNLOADING_ID = -2;

    private Context context = null;
    /**
     * Null when no FilePlayer is given; titles then fall back to the app name and no poster is
     * loaded.
     */
    private Movix movix = null;
    private FilePlayer filePlayer = null;
    private NotificationCompat.Builder builder = null;
    /**
     * Written by the poster subscriber on the main thread and null until that load succeeds;
     * createRemoteViews hides the image view while it is null.
     */
    private Bitmap posterBitmap = null;

    public DownloadNotification(@NonNull Context context, @Nullable FilePlayer filePlayer) {
        this.context = context;
        if (filePlayer != null) {
            this.filePlayer = filePlayer;
            movix = filePlayer.getMovix();
        }
        // The builder must exist before any state method runs, since createRemoteViews writes the
        // content title and text into it.
        builder = createBuilder();
        loadPosterBitmap();
    }


    private NotificationCompat.Builder createBuilder() {
        // Below Android O the builder gets no channel; from O on notifications need a channel, so
        // the downloading channel's id is used instead.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, NotificationChannelHelper.getNotificationChannelDownloading(context).getId());
        }

        builder.setSmallIcon(R.drawable.ic_cloud_download_black_24dp);
        builder.setAutoCancel(true);
        // Ongoing keeps the user from swiping the notification away while it is posted, and
        // autoCancel still dismisses it when it is tapped.
        builder.setOngoing(true);
        builder.setShowWhen(true);
        builder.setContentTitle(context.getString(com.hzn.lib.R.string.app_name));
        builder.setContentText(context.getString(com.movieanytime.app.R.string.prepare_download));
        builder.setGroup("Downloading");
        builder.setColor(ContextCompat.getColor(context, com.movieanytime.app.R.color.colorPrimaryDark));
        builder.setContentIntent(getPendingIntentApp(context));
        return builder;
    }

    private PendingIntent getStopPendingIntent(Context context) {
        // From O on, getForegroundService is used so the tapped action can start DownloadService
        // from the background; the pause and resume intents below follow the same pattern.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return PendingIntent.getForegroundService(context, 0,
                    DownloadService.getIntentStop(context), PendingIntent.FLAG_UPDATE_CURRENT);
        else
            return PendingIntent.getService(context, 0,
                    DownloadService.getIntentStop(context), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent getPausePendingIntent(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return PendingIntent.getForegroundService(context, 0,
                    DownloadService.getIntentPause(context), PendingIntent.FLAG_UPDATE_CURRENT);
        else
            return PendingIntent.getService(context, 0,
                    DownloadService.getIntentPause(context), PendingIntent.FLAG_UPDATE_CURRENT);

    }

    private PendingIntent getResumePendingIntent(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return PendingIntent.getForegroundService(context, 0,
                    DownloadService.getIntentResume(context), PendingIntent.FLAG_UPDATE_CURRENT);
        else
            return PendingIntent.getService(context, 0,
                    DownloadService.getIntentResume(context), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Used for states that show no progress: zero progress and size and no speed, so only the
     * clock and the resolution appear on the time line.
     */
    private RemoteViews createSimpleRemoteViews(@LayoutRes int layoutId, DownloadCause cause) {
        return createRemoteViews(layoutId, cause, 0, 0, null);
    }

    public static PendingIntent getPendingIntentApp(Context context) {
        // Opens the splash screen with an extra naming the downloading page.
        // FLAG_ACTIVITY_NEW_TASK is needed because the pending intent launches from outside an
        // activity. The completion notice reuses this intent too.
        Intent intent = new Intent(context, SplashScreenActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("EXTRA_GO_TO_PAGE", "PAGE_DOWNLOADING");
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private RemoteViews createRemoteViews(@LayoutRes int layoutId, DownloadCause cause, long progress, long size, @Nullable SpeedCalculator speedCalculator) {
        // create notification time
        String time;
        // The clock follows the user's 12/24-hour setting, for example " | 14:05" or " | 02:05
        // PM". The resolution and then the speed are each appended after another " | ".
        if (DateFormat.is24HourFormat(context))
            time = " | " + new DateTime().toString("HH:mm");
        else time = " | " + new DateTime().toString("hh:mm a");


        if (filePlayer != null) time = time + " | " + filePlayer.getResolution();

        String timeLine = speedCalculator != null ? time + " | " + speedCalculator.speed() : time;
        builder.setContentTitle(context.getString(com.hzn.lib.R.string.app_name));

        // A new RemoteViews is built on each call, so every optional view is first set to GONE
        // below, and each case then turns on only what its state needs.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutId);
        remoteViews.setImageViewResource(com.movieanytime.app.R.id.smallIcon, R.drawable.ic_cloud_download_blue_dark_24dp);

        remoteViews.setTextViewText(com.facebook.R.id.time, timeLine);
        remoteViews.setTextViewText(com.facebook.R.id.title,
                movix == null ?
                        context.getString(com.hzn.lib.R.string.app_name)
                        : movix.getTitleWithYearInHtml());

        // Hidden by default and shown only once the poster has loaded, so a pending or failed load
        // leaves no empty image slot.
        remoteViews.setInt(com.facebook.R.id.image, "setVisibility", View.GONE);
        if (posterBitmap != null) {
            remoteViews.setImageViewBitmap(com.facebook.R.id.image, posterBitmap);
            remoteViews.setInt(com.facebook.R.id.image, "setVisibility", View.VISIBLE);
        }

        remoteViews.setInt(com.facebook.R.id.message, "setVisibility", View.GONE);
        remoteViews.setInt(com.movieanytime.app.R.id.progressBar, "setVisibility", View.GONE);
        remoteViews.setInt(com.movieanytime.app.R.id.downloadProgressStatus, "setVisibility", View.GONE);
        remoteViews.setInt(com.movieanytime.app.R.id.actionPause, "setVisibility", View.GONE);
        remoteViews.setInt(com.movieanytime.app.R.id.actionCancel, "setVisibility", View.GONE);
        remoteViews.setInt(com.movieanytime.app.R.id.actionResume, "setVisibility", View.GONE);
        // COMPLETED and RETRY match no case, so their views keep every optional element hidden,
        // and the builder's content text stays as the last state left it.
        switch (cause) {
            case PREPARE:
            case CONNECTED: {
                remoteViews.setInt(com.facebook.R.id.message, "setVisibility", View.VISIBLE);
                remoteViews.setTextViewText(com.facebook.R.id.message, context.getString(com.movieanytime.app.R.string.prepare_download));
                builder.setContentText(context.getString(com.movieanytime.app.R.string.prepare_download));
                break;
            }
            case RUNNING: {
                remoteViews.setTextViewText(com.movieanytime.app.R.id.downloadProgressStatus, ConvertValueUtil.getProgressDisplayLine(progress, size));
                // The bar's max is the total size and its value is the bytes so far, so 50 of 200
                // draws a quarter-full bar; both are divided alike when the size does not fit an int.
                long scale = size / Integer.MAX_VALUE + 1;
                // For example, a size of 5,000,000,000 gives a scale of 5,000,000,000 /
                // 2,147,483,647 + 1 = 3, so the max becomes 1,666,666,666; sizes below
                // Integer.MAX_VALUE get a scale of 1 and pass through unchanged.
                remoteViews.setProgressBar(com.movieanytime.app.R.id.progressBar, (int) (size / scale), (int) (progress / scale), false);
                builder.setContentText(context.getString(R.string.downloading));
                remoteViews.setInt(com.movieanytime.app.R.id.progressBar, "setVisibility", View.VISIBLE);
                remoteViews.setInt(com.movieanytime.app.R.id.downloadProgressStatus, "setVisibility", View.VISIBLE);
                remoteViews.setInt(com.movieanytime.app.R.id.actionCancel, "setVisibility", View.VISIBLE);
                remoteViews.setInt(com.movieanytime.app.R.id.actionPause, "setVisibility", View.VISIBLE);
                break;
            }
            case PAUSED: {
                remoteViews.setInt(com.movieanytime.app.R.id.actionCancel, "setVisibility", View.VISIBLE);
                remoteViews.setInt(com.movieanytime.app.R.id.actionResume, "setVisibility", View.VISIBLE);
                remoteViews.setInt(com.facebook.R.id.message, "setVisibility", View.VISIBLE);
                remoteViews.setTextViewText(com.facebook.R.id.message, context.getString(com.movieanytime.app.R.string.download_paused));
                builder.setContentText(context.getString(com.movieanytime.app.R.string.download_paused));
                break;
            }
            case FAILED: {
                remoteViews.setInt(com.facebook.R.id.message, "setVisibility", View.VISIBLE);
                remoteViews.setTextViewText(com.facebook.R.id.message, context.getString(com.movieanytime.app.R.string.download_failed));
                builder.setContentText(context.getString(com.movieanytime.app.R.string.download_failed));
            }
        }

        // Click handlers are attached on every layout whatever the state; buttons left GONE above
        // cannot be tapped.
        remoteViews.setOnClickPendingIntent(com.movieanytime.app.R.id.actionPause, getPausePendingIntent(context));
        remoteViews.setOnClickPendingIntent(com.movieanytime.app.R.id.actionCancel, getStopPendingIntent(context));
        remoteViews.setOnClickPendingIntent(com.movieanytime.app.R.id.actionResume, getResumePendingIntent(context));
        return remoteViews;
    }

    private void loadPosterBitmap() {
        if (movix != null) {
            // A null Movix or a null data source skips the load, leaving posterBitmap null.
            DataSource<CloseableReference<CloseableImage>> dataSource = movix.getPosterImageDataSource();
            if (dataSource != null)
                dataSource.subscribe(new BaseBitmapDataSubscriber() {
                    @Override
                    protected void onNewResultImpl(Bitmap bitmap) {
                        // Runs on the main thread through UiThreadImmediateExecutorService. Views
                        // built before this point have no poster; the next state update picks it
                        // up.
                        posterBitmap = BitmapManager.scaleDown(bitmap, 200, false);
                        Log.i("Bitmap original size : " + bitmap.getWidth() + "x" + bitmap.getHeight());
                        Log.i("Bitmap resize : " + posterBitmap.getWidth() + "x" + posterBitmap.getHeight());
                    }

                    @Override
                    protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                        // A failed load is only logged, and the notification simply shows no
                        // poster.
                        Log.i(dataSource);
                    }
                }, UiThreadImmediateExecutorService.getInstance());
        }
    }


    private void notifyProgress() {
        // Any Throwable from posting is caught and logged, so a notification error does not
        // propagate into the caller of the state method.
        try {
            NotificationManagerCompat notificationManager
                    = NotificationManagerCompat.from(context);
            notificationManager.notify(NOTIFICATION_DOWNLOADING_ID, builder.build());
        } catch (Throwable e) {
            Log.e(e);
        }
    }

    public void completed() {
        builder.setCustomContentView(createSimpleRemoteViews(com.movieanytime.app.R.layout.notification_downloading_small, DownloadCause.COMPLETED));
        // Clearing the big view drops the last big layout set by progress or pause, so it does not
        // remain in the completed notification.
        builder.setCustomBigContentView(null);
        notifyProgress();

        // Posts the separate completion notice; its constructor does all the work, and the
        // instance is not kept.
        new DownloadNotificationGroup(context, movix, filePlayer, posterBitmap);
    }

    public void connected() {
        builder.setCustomContentView(createSimpleRemoteViews(com.movieanytime.app.R.layout.notification_downloading_small, DownloadCause.CONNECTED));
        builder.setCustomBigContentView(null);
        notifyProgress();
    }

    public void error(Exception ex) {
        Log.e(ex);
        builder.setCustomContentView(createSimpleRemoteViews(com.movieanytime.app.R.layout.notification_downloading_small, DownloadCause.FAILED));
        // Failure, pause, retry and progress set both the small and the big layouts, while
        // started, connected and completed set only the small one.
        builder.setCustomBigContentView(createSimpleRemoteViews(com.movieanytime.app.R.layout.notification_downloading_big, DownloadCause.FAILED));
        notifyProgress();
    }

    /**
     * Returns the same builder that the state methods keep changing, so a caller holding it sees
     * later updates.
     */
    public NotificationCompat.Builder getBuilder() {
        return builder;
    }

    public void pause() {
        builder.setCustomContentView(createSimpleRemoteViews(com.movieanytime.app.R.layout.notification_downloading_small, DownloadCause.PAUSED));
        builder.setCustomBigContentView(createSimpleRemoteViews(com.movieanytime.app.R.layout.notification_downloading_big, DownloadCause.PAUSED));
        notifyProgress();
    }

    public void progress(long progress, long size, SpeedCalculator speedCalculator) {
        // Two RemoteViews are built per progress call, one for each layout size, and both set the
        // builder's content text to the same value.
        builder.setCustomContentView(createRemoteViews(com.movieanytime.app.R.layout.notification_downloading_small, DownloadCause.RUNNING, progress, size, speedCalculator));
        builder.setCustomBigContentView(createRemoteViews(com.movieanytime.app.R.layout.notification_downloading_big, DownloadCause.RUNNING, progress, size, speedCalculator));
        notifyProgress();
    }

    public void retry() {
        builder.setCustomContentView(createSimpleRemoteViews(com.movieanytime.app.R.layout.notification_downloading_small, DownloadCause.RETRY));
        builder.setCustomBigContentView(createSimpleRemoteViews(com.movieanytime.app.R.layout.notification_downloading_big, DownloadCause.RETRY));
        notifyProgress();
    }

    public void started() {
        // The PREPARE state shows the preparing message; the big layout is left as it is.
        builder.setCustomContentView(createSimpleRemoteViews(com.movieanytime.app.R.layout.notification_downloading_small, DownloadCause.PREPARE));
        notifyProgress();
    }

    public void canceled() {
    }
}
