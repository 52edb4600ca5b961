/*
 * Runs one file download as a started foreground service. A START intent creates the
 * DownloadNotification and an okdownload task that writes into getFilesDir(), and keeps both in
 * fields. Later PAUSE, RESUME and STOP intents act on that same task. The listener turns
 * okdownload callbacks into notification states and stops the service on completion or on a cancel
 * that STOP made.
 */
package com.facebook.internal.app.hd.services;

import static com.facebook.internal.app.hd.utils.DownloadNotification.NOTIFICATION_DOWNLOADING_ID;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;

import com.facebook.ads.model.FilePlayer;
import com.facebook.internal.app.hd.utils.DownloadNotification;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.StatusUtil;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.liulishuo.okdownload.core.listener.DownloadListener3;

/**
 * Downloads one FilePlayer's file into the app's files folder and drives its DownloadNotification.
 * The notification's Pause, Cancel and Resume buttons start it again with their own actions.
 */
public class DownloadService extends Service {
    private static final String ACTION_START = "com.movieanytime.app.action.START";
    private static final String ACTION_STOP = "com.movieanytime.app.action.STOP";
    private static final String ACTION_PAUSE = "com.movieanytime.app.action.PAUSE";
    private static final String ACTION_RESUME = "com.movieanytime.app.action.RESUME";
    /**
     * Key for the start intent's FilePlayer, stored as a Serializable extra.
     */
    private static final String EXTRA_FILE_PLAYER = "EXTRA_FILE_PLAYER";

    /**
     * Both stay null until a START arrives, so a button intent that reaches a fresh service finds
     * no task.
     */
    private DownloadNotification notification = null;
    private DownloadTask task = null;
    // A cancel both pauses and stops: this tells the canceled callback which one it was.
    private boolean stopping = false;
    private final SpeedCalculator speedCalculator = new SpeedCalculator();
    /**
     * Offset at the previous callback; progress feeds the difference to speedCalculator, so 150000
     * then 160000 gives 10000 bytes.
     */
    private long lastOffset = 0;

    public static Intent getIntentStart(Context context, FilePlayer filePlayer) {
        return new Intent(context, DownloadService.class).setAction(ACTION_START)
                .putExtra(EXTRA_FILE_PLAYER, filePlayer);
    }

    public static Intent getIntentStop(Context context) {
        return new Intent(context, DownloadService.class).setAction(ACTION_STOP);
    }

    public static Intent getIntentPause(Context context) {
        return new Intent(context, DownloadService.class).setAction(ACTION_PAUSE);
    }

    public static Intent getIntentResume(Context context) {
        return new Intent(context, DownloadService.class).setAction(ACTION_RESUME);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_START.equals(action)) {
            FilePlayer filePlayer = (FilePlayer) intent.getSerializableExtra(EXTRA_FILE_PLAYER);
            notification = new DownloadNotification(this, filePlayer);
            // The task saves into the app's files folder; the tests find /heat.mp4 saved there as
            // heat.mp4.
            task = new DownloadTask.Builder(filePlayer.getUrl(), getFilesDir()).build();
        }
        // A start through PendingIntent.getForegroundService must always call startForeground.
        DownloadNotification foreground = notification != null ? notification : new DownloadNotification(this, null);
        // Runs before every branch, including the one that stops at once; without a FilePlayer the
        // placeholder shows the app name as its title.
        startForeground(NOTIFICATION_DOWNLOADING_ID, foreground.getBuilder().build());
        if (task == null) {
            // A button pressed when there is no download: the placeholder is removed and the
            // service ends.
            finish(true);
        } else if (ACTION_START.equals(action) || ACTION_RESUME.equals(action)) {
            // RESUME enqueues the same task again; the pause-then-resume test shows that the file
            // still ends complete.
            task.enqueue(listener);
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE cancels while stopping is false, so the canceled callback shows the paused
            // view and the service keeps running.
            task.cancel();
        } else if (ACTION_STOP.equals(action)) {
            stopping = true;
            // A paused task has nothing to cancel, so no canceled callback will come.
            if (StatusUtil.isSameTaskPendingOrRunning(task)) task.cancel();
            else stop();
        }
        // Android does not recreate the service after its process is killed.
        return START_NOT_STICKY;
    }

    private void stop() {
        // Posts the canceled state before the foreground notification is removed.
        notification.canceled();
        finish(true);
    }

    private void finish(boolean removeNotification) {
        // false keeps the last posted notification visible, which completion relies on.
        stopForeground(removeNotification);
        stopSelf();
    }

    private final DownloadListener3 listener = new DownloadListener3() {
        @Override
        protected void started(@NonNull DownloadTask task) {
            notification.started();
        }

        @Override
        public void connected(@NonNull DownloadTask task, int blockCount, long currentOffset, long totalLength) {
            // A resume connects at the saved offset, so the first progress after it counts only
            // new bytes.
            lastOffset = currentOffset;
            notification.connected();
        }

        @Override
        public void progress(@NonNull DownloadTask task, long currentOffset, long totalLength) {
            speedCalculator.downloading(currentOffset - lastOffset);
            lastOffset = currentOffset;
            notification.progress(currentOffset, totalLength, speedCalculator);
        }

        @Override
        public void retry(@NonNull DownloadTask task, @NonNull ResumeFailedCause cause) {
            notification.retry();
        }

        @Override
        protected void completed(@NonNull DownloadTask task) {
            notification.completed();
            finish(false);
        }

        @Override
        protected void canceled(@NonNull DownloadTask task) {
            if (stopping) stop();
            else notification.pause();
        }

        @Override
        protected void error(@NonNull DownloadTask task, @NonNull Exception e) {
            // The service stays in the foreground after an error; the notification shows the
            // failed message.
            notification.error(e);
        }

        // Warnings leave the notification unchanged.
        @Override
        protected void warn(@NonNull DownloadTask task) {
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }
}
