/*
 * Drives DownloadNotification directly and reads back what Robolectric's NotificationManager
 * holds. That covers the ongoing notification's RemoteViews inflated with show, the
 * finished-download notice, the scaled poster, and the PendingIntents behind the tap and the
 * buttons. Its static helpers player, png, waitFor, ongoing, downloaded, show and text also serve
 * DownloadServiceTest and DownloadImageViewUtilTest.
 */
package com.facebook.internal.app.hd.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.facebook.ads.model.FilePlayer;
import com.facebook.internal.app.hd.network.model.Movix;
import com.facebook.internal.app.hd.services.DownloadService;
import com.facebook.internal.app.hd.ui.activities.SplashScreenActivity;
import com.liulishuo.okdownload.SpeedCalculator;
import com.movieanytime.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadNotificationTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * No poster, so no image loads; the URL is never fetched here.
     */
    private final FilePlayer filePlayer = player(null, "http://127.0.0.1/heat.mp4");

    @Test
    public void eachStatePostsItsViews() {
        DownloadNotification notification = new DownloadNotification(context, filePlayer);
        notification.started();
        View view = show(ongoing().contentView);
        assertEquals(context.getString(R.string.prepare_download), text(view, R.id.message));
        // Html.fromHtml leaves no tags in the text, so the bold title reads Heat (1995).
        assertEquals("Heat (1995)", text(view, R.id.title));
        assertTrue(text(view, R.id.time).endsWith(" | 720p"));
        notification.connected();
        assertEquals(context.getString(R.string.prepare_download), text(show(ongoing().contentView), R.id.message));

        // 50 of 200 bytes: the status line reads 50 B/200 B in ConvertValueUtil's format, and the
        // bar's maximum is the total.
        notification.progress(50, 200, new SpeedCalculator());
        // The progress views are checked on the expanded layout.
        view = show(ongoing().bigContentView);
        assertEquals("50 B/200 B", text(view, R.id.downloadProgressStatus));
        ProgressBar bar = view.findViewById(R.id.progressBar);
        assertEquals(200, bar.getMax());
        assertEquals(50, bar.getProgress());
        assertTrue(text(view, R.id.time).contains(" | 720p | "));
        assertVisible(view, R.id.progressBar, R.id.actionPause, R.id.actionCancel);
        assertGone(view, R.id.message, R.id.actionResume);
        // Both sizes exceed an int, yet the bar must still read three quarters, so the values are
        // scaled to fit a ProgressBar; the speed may also be null.
        notification.progress(3_000_000_000L, 4_000_000_000L, null);
        bar = show(ongoing().bigContentView).findViewById(R.id.progressBar);
        assertEquals(0.75, (double) bar.getProgress() / bar.getMax(), 0.01);

        notification.pause();
        view = show(ongoing().bigContentView);
        assertEquals(context.getString(R.string.download_paused), text(view, R.id.message));
        assertVisible(view, R.id.actionResume, R.id.actionCancel);
        assertGone(view, R.id.actionPause, R.id.progressBar);

        notification.retry();
        assertGone(show(ongoing().contentView), R.id.message, R.id.progressBar, R.id.actionResume, R.id.actionCancel);

        notification.error(new IOException("404"));
        assertEquals(context.getString(R.string.download_failed), text(show(ongoing().contentView), R.id.message));
    }

    @Test
    public void withoutFilePlayerTheTitleIsTheAppName() {
        // No FilePlayer, which is what DownloadService passes for a command without a download.
        new DownloadNotification(context, null).started();
        View view = show(ongoing().contentView);
        assertEquals(context.getString(R.string.app_name), text(view, R.id.title));
        assertFalse(text(view, R.id.time).contains("720p"));
    }

    @Test
    public void completedPostsTheFinishedDownloadNotice() {
        new DownloadNotification(context, filePlayer).completed();
        Notification done = downloaded();
        assertEquals("Heat (1995)", done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Video downloaded (720p)", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2, shadowOf(manager()).size());
    }

    @Test
    public void thePosterIsScaledAndShown() throws IOException {
        // A 400x600 poster and no download URL.
        DownloadNotification notification = new DownloadNotification(context, player(png(400, 600), null));
        // The poster loads asynchronously through Fresco, so the state is posted again on every
        // pass until the image view turns visible.
        waitFor(() -> {
            notification.started();
            return show(ongoing().contentView).findViewById(R.id.image).getVisibility() == View.VISIBLE;
        });
        ImageView image = show(ongoing().contentView).findViewById(R.id.image);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Scaled so that the longer side is 200: 400 × 200/600 = 133.3, rounded to 133.
        assertEquals("133x200", shown.getWidth() + "x" + shown.getHeight());

        notification.completed();
        // Android shrinks a large icon to its own size, so only the poster's shape is left to see.
        Bitmap icon = ((BitmapDrawable) downloaded().getLargeIcon().loadDrawable(context)).getBitmap();
        // Within 0.03 of 133/200, which is about 0.665.
        assertEquals(133f / 200, (float) icon.getWidth() / icon.getHeight(), 0.03f);
    }

    @Test
    public void theTapOpensTheAppAndTheButtonsStartTheService() {
        // The progress state, where the Pause and Cancel buttons show.
        new DownloadNotification(context, filePlayer).progress(50, 200, null);
        // The tap's PendingIntent opens the launcher and names the page to show as an extra.
        Intent tap = shadowOf(ongoing().contentIntent).getSavedIntent();
        assertEquals(SplashScreenActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("PAGE_DOWNLOADING", tap.getStringExtra("EXTRA_GO_TO_PAGE"));

        View view = show(ongoing().bigContentView);
        // Each click fires the button's PendingIntent, which Robolectric records as a started
        // service.
        assertStarts(view, R.id.actionPause, DownloadService.getIntentPause(context));
        assertStarts(view, R.id.actionCancel, DownloadService.getIntentStop(context));
        assertStarts(view, R.id.actionResume, DownloadService.getIntentResume(context));
    }

    public static FilePlayer player(String poster, String url) {
        // Fixed title, year and resolution that the text assertions expect.
        return new FilePlayer(new Movix("Heat", "1995", poster), "720p", url);
    }

    /** Writes a PNG file of that size and returns its file: URI. */
    static String png(int width, int height) throws IOException {
        File file = File.createTempFile("image", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank ARGB_8888 bitmap; only its size matters.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file).toString();
    }

    /**
     * Runs the main looper, where Fresco and okdownload call back, until the condition holds. Its
     * clock moves on too: okdownload reports progress at most every few seconds of it.
     */
    public static void waitFor(BooleanSupplier condition) {
        // Gives up after 20 seconds of real time.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            // Each pass also moves the looper's clock on by 100 ms, so delayed callbacks come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            try {
                // A real pause lets the server and download threads make progress.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    public static Notification ongoing() {
        // Null when nothing is posted under that id, as after a cancel.
        return shadowOf(manager()).getNotification(DownloadNotification.NOTIFICATION_DOWNLOADING_ID);
    }

    public static Notification downloaded() {
        // The finished notice is told apart by its group, not by its id.
        for (Notification notification : shadowOf(manager()).getAllNotifications())
            if (DownloadNotificationGroup.NOTIFICATION_DOWNLOADED_GROUP.equals(notification.getGroup()))
                return notification;
        throw new AssertionError("no finished-download notice");
    }

    public static View show(RemoteViews views) {
        Application context = RuntimeEnvironment.getApplication();
        // Inflates the RemoteViews into real views, so their visibility and text can be read.
        return views.apply(context, new FrameLayout(context));
    }

    private static NotificationManager manager() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    private void assertStarts(View view, int button, Intent expected) {
        view.findViewById(button).performClick();
        // Takes the next recorded start off the queue, so each call sees only its own click.
        Intent started = shadowOf(context).getNextStartedService();
        // Component and action only; these service intents carry nothing else.
        assertEquals(expected.getComponent(), started.getComponent());
        assertEquals(expected.getAction(), started.getAction());
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void assertVisible(View view, int... ids) {
        for (int id : ids) assertEquals(View.VISIBLE, view.findViewById(id).getVisibility());
    }

    private static void assertGone(View view, int... ids) {
        for (int id : ids) assertEquals(View.GONE, view.findViewById(id).getVisibility());
    }
}
