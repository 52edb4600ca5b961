package com.facebook.internal.app.hd.services;

import static com.facebook.internal.app.hd.utils.DownloadNotificationTest.downloaded;
import static com.facebook.internal.app.hd.utils.DownloadNotificationTest.ongoing;
import static com.facebook.internal.app.hd.utils.DownloadNotificationTest.player;
import static com.facebook.internal.app.hd.utils.DownloadNotificationTest.show;
import static com.facebook.internal.app.hd.utils.DownloadNotificationTest.text;
import static com.facebook.internal.app.hd.utils.DownloadNotificationTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.view.View;
import android.widget.RemoteViews;

import com.liulishuo.okdownload.OkDownloadProvider;
import com.movieanytime.app.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

/** A local server stands in for the film host. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * Filled from a Random seeded with 1, so every run serves the same bytes; each finished
     * download is compared with it byte for byte.
     */
    private static final byte[] FILM = new byte[300_000];
    private final Application context = RuntimeEnvironment.getApplication();
    // While holding, the server sends half of the film, then trickles the rest in small pieces.
    private volatile boolean holding = false;
    private HttpServer server;
    private ServiceController<DownloadService> service;

    @Before
    public void startServer() throws IOException {
        new Random(1).nextBytes(FILM);
        // Android starts okdownload's content provider; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(OkDownloadProvider.class, "com.movieanytime.app.com.liulishuo.okdownload");
        // okdownload checks the free space before it writes; Robolectric's disk has none until told.
        ShadowStatFs.registerStats(context.getFilesDir(), 1000, 1000, 1000);
        // Port 0 lets the system pick a free port, which start reads back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One pool thread per request, so a resume request is served while an earlier response may
        // still be trickling.
        server.setExecutor(Executors.newCachedThreadPool());
        // Only this path is served; /missing.mp4 falls through to the server's own 404, which
        // drives the failed-message test.
        server.createContext("/heat.mp4", this::serve);
        server.start();
    }

    @After
    public void stopServer() {
        // Cleared first, so a handler that is still trickling writes the rest at once and ends.
        holding = false;
        server.stop(0);
    }

    @Test
    public void aDownloadRunsToTheEnd() throws IOException {
        start("/heat.mp4");
        waitFor(this::stopped);
        assertArrayEquals(FILM, Files.readAllBytes(new File(context.getFilesDir(), "heat.mp4").toPath()));
        assertEquals("Video downloaded (720p)", downloaded().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void pauseThenResumeFinishesTheFile() throws IOException {
        holding = true;
        start("/heat.mp4");
        waitFor(() -> shows(R.id.progressBar, 0));
        // The same controller delivers the next command to the same service instance, so its task
        // and notification fields carry over.
        service.withIntent(DownloadService.getIntentPause(context)).startCommand(0, 2);
        // Released only after the pause is sent, so the cancel meets a running download.
        holding = false;
        waitFor(() -> shows(R.id.actionResume, R.string.download_paused));

        service.withIntent(DownloadService.getIntentResume(context)).startCommand(0, 3);
        waitFor(this::stopped);
        assertArrayEquals(FILM, Files.readAllBytes(new File(context.getFilesDir(), "heat.mp4").toPath()));
    }

    @Test
    public void cancelRemovesTheNotificationAndStops() {
        holding = true;
        start("/heat.mp4");
        waitFor(() -> shows(R.id.progressBar, 0));
        service.withIntent(DownloadService.getIntentStop(context)).startCommand(0, 2);
        waitFor(this::stopped);
        assertNull(ongoing());
    }

    @Test
    public void aMissingFileShowsTheFailedMessage() {
        start("/missing.mp4");
        waitFor(() -> shows(R.id.message, R.string.download_failed));
    }

    @Test
    public void aButtonWithNoDownloadOnlyStops() {
        // A fresh service whose first intent comes from a button, so it has no task.
        service = Robolectric.buildService(DownloadService.class, DownloadService.getIntentResume(context))
                .create().startCommand(0, 1);
        assertTrue(stopped());
        assertNull(ongoing());
    }

    private void start(String path) {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        service = Robolectric.buildService(DownloadService.class,
                DownloadService.getIntentStart(context, player(null, url))).create().startCommand(0, 1);
    }

    private boolean stopped() {
        return shadowOf(service.get()).isStoppedBySelf();
    }

    /** Whether the ongoing notification shows the view, and the message when one is given. */
    private boolean shows(int id, int message) {
        // False until the notification has a content view.
        RemoteViews views = ongoing().contentView;
        if (views == null) return false;
        View view = show(views);
        return view.findViewById(id).getVisibility() == View.VISIBLE
                && (message == 0 || context.getString(message).equals(text(view, R.id.message)));
    }

    private void serve(HttpExchange exchange) throws IOException {
        // Matches bytes=from- or bytes=from-to; String.valueOf turns a missing header into the
        // text null, which does not match, so the whole film is sent.
        Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(
                String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
        int from = 0;
        int end = FILM.length;
        exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
        if (range.matches()) {
            from = Integer.parseInt(range.group(1));
            // The header's end is inclusive, so bytes=0-99 gives end 100, while bytes=150000-
            // keeps end at 300000.
            if (!range.group(2).isEmpty()) end = Integer.parseInt(range.group(2)) + 1;
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (end - 1) + "/" + FILM.length);
        }
        // 206 for a range and 200 otherwise; the length is exactly the number of bytes written
        // below.
        exchange.sendResponseHeaders(range.matches() ? 206 : 200, end - from);
        try (OutputStream out = exchange.getResponseBody()) {
            // While holding, the first half goes at once: from 0 with end 300000 writes 150000
            // bytes and leaves from at 150000.
            if (holding && from < end / 2) {
                out.write(FILM, from, end / 2 - from);
                from = end / 2;
            }
            // okdownload reports progress, and sees a cancel, only when a read returns.
            for (; holding && from < end - 100; from += 100) {
                out.write(FILM, from, 100);
                out.flush();
                Thread.sleep(20);
            }
            // Whatever is left goes at once.
            out.write(FILM, from, end - from);
        } catch (InterruptedException e) {
            // The handler may only throw IOException.
            throw new IOException(e);
        }
    }
}
