/*
 * Drives downloads end to end. The page's NativeBridge call opens the dialog and yields the
 * service intent, Robolectric runs DownloadService on that intent, and the service thread fetches
 * from a local HTTP server started for each test. The service works on a real thread while UI
 * updates are posted to the paused main looper, so waitFor polls files and notifications and idles
 * the looper between polls. The tests cover the dialog, cancelling, background download and
 * tagging of an MP3, and a failed request.
 */
package com.nordabex.baimusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * The saved file must end with exactly these bytes, which shows that the tag was put in front
     * of the audio.
     */
    private static final byte[] AUDIO = new byte[300_000];
    private static final byte[] COVER = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

    private HttpServer server;
    /**
     * Stays closed until tearDown, so the slow.mp3 handler keeps streaming; counting it down lets
     * the handler return.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private String base;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", ex -> {
            ex.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(AUDIO); }
        });
        server.createContext("/cover.jpg", ex -> {
            ex.sendResponseHeaders(200, COVER.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(COVER); }
        });
        // a song that keeps coming until the test ends
        server.createContext("/slow.mp3", ex -> {
            // A length of 0 makes the server send a chunked reply with no Content-Length, so the
            // service sees an unknown total and its percent stays 0.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                // Sends 1000 bytes every 20 ms until released. When the client disconnects after a
                // cancel, the write fails and the ignored exception ends the handler.
                while (!release.await(20, TimeUnit.MILLISECONDS)) {
                    out.write(AUDIO, 0, 1000);
                    out.flush();
                }
            } catch (Exception ignored) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Gives Robolectric an external storage root, so the public Music folder resolves for both
        // the service and song().
        ShadowEnvironment.addExternalDir("sdcard");
        // Launching registers this activity in MainActivityRef, which the service uses for dialog
        // updates.
        activity = MainActivityTest.launch();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private MainActivity.NativeBridge bridge() {
        WebView wv = activity.findViewById(R.id.webview);
        // The same bridge object the page calls, taken from the WebView shadow.
        return (MainActivity.NativeBridge) shadowOf(wv).getJavascriptInterface("NativeBridge");
    }

    /** The page asks for a download; the service is started with the intent that the bridge made. */
    private Intent download(String path, String filename, int notifId) {
        // picUrl always points at the local cover, so every successful download here also fetches
        // it.
        bridge().download("{\"url\":\"" + base + path + "\",\"filename\":\"" + filename + "\",\"title\":\"标题\","
            + "\"artist\":\"歌手\",\"picUrl\":\"" + base + "/cover.jpg\",\"lyric\":\"歌词\",\"notifId\":" + notifId + "}");
        Intent intent = shadowOf(activity).getNextStartedService();
        // Each call builds a new service instance with start id 1. The intent already carries
        // notifId, so notifications use the id given here, and all instances share the static
        // tasks map.
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        return intent;
    }

    private static File song() {
        // The name that every test download except the AC/DC case is saved under.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "歌.mp3");
    }

    private NotificationManager notifications() {
        return activity.getSystemService(NotificationManager.class);
    }

    private String notificationTitle(int id) {
        Notification n = shadowOf(notifications()).getNotification(id);
        // Returns null once the notification has been cancelled, which the cancel test relies on.
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 polls 20 ms apart, about ten seconds. The main looper is idled on each poll so
        // posted dialog work runs. The final assertion fails the test if the condition never
        // became true.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void pageDownloadShowsDialogAndStartsService() {
        bridge().download("{\"url\":\"http://h/a.mp3\",\"filename\":\"a.mp3\",\"title\":\"标题\",\"artist\":\"歌手\","
            + "\"picUrl\":\"http://h/a.jpg\",\"lyric\":\"歌词\",\"notifId\":7}");
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("标题", ((TextView) d.findViewById(R.id.dlSongName)).getText().toString());
        Intent svc = shadowOf(activity).getNextStartedService();
        assertEquals(DownloadService.class.getName(), svc.getComponent().getClassName());
        assertEquals("http://h/a.mp3", svc.getStringExtra("url"));
        assertEquals("a.mp3", svc.getStringExtra("filename"));
        assertEquals("标题", svc.getStringExtra("title"));
        assertEquals("歌手", svc.getStringExtra("artist"));
        assertEquals("http://h/a.jpg", svc.getStringExtra("picUrl"));
        assertEquals("歌词", svc.getStringExtra("lyric"));
        assertEquals(7, svc.getIntExtra("notifId", -1));

        // Without notifId, the bridge still puts one in the intent.
        bridge().download("{\"url\":\"http://h/b.mp3\",\"filename\":\"b.mp3\"}");
        assertTrue(shadowOf(activity).getNextStartedService().hasExtra("notifId"));

        bridge().download("{\"filename\":\"c.mp3\"}");
        bridge().download("{\"url\":\"http://h/c.mp3\"}");
        // A request without url or filename starts no service; neither of the two calls above
        // queued one.
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void dialogFollowsProgressAndTagging() {
        activity.showDownloadDialog("标题", 3);
        Dialog d = ShadowDialog.getLatestDialog();
        TextView percent = d.findViewById(R.id.dlPercent);
        ProgressBar bar = d.findViewById(R.id.dlProgress);

        activity.updateDownloadProgress(42, "标题");
        assertEquals("42%", percent.getText().toString());
        assertFalse(bar.isIndeterminate());
        assertEquals(42, bar.getProgress());

        // -1 is the value the service sends before tagging; it turns the bar indeterminate.
        activity.updateDownloadProgress(-1, "标题");
        assertEquals("处理中...", percent.getText().toString());
        assertTrue(bar.isIndeterminate());

        activity.dismissDownloadDialog();
        assertFalse(d.isShowing());
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
        download("/slow.mp3", "歌.mp3", 11);
        // Waiting until bytes are on disk makes sure the file exists before the cancel, so its
        // later absence proves it was deleted.
        waitFor(() -> song().length() > 0);
        Dialog d = ShadowDialog.getLatestDialog();
        // The cancel button closes the dialog at once; the download stops afterwards on the
        // service thread.
        d.findViewById(R.id.btnCancel).performClick();
        assertFalse(d.isShowing());
        // The service's cancelled path leaves no notification 11, and the partial file is deleted.
        waitFor(() -> !song().exists() && notificationTitle(11) == null);
    }

    @Test
    public void downloadsAndTagsTheSongInTheBackground() throws Exception {
        download("/song.mp3", "歌.mp3", 12);
        Dialog d = ShadowDialog.getLatestDialog();
        // Background only hides the dialog; the download keeps running.
        d.findViewById(R.id.btnBackground).performClick();
        assertFalse(d.isShowing());
        waitFor(() -> "下载完成".equals(notificationTitle(12)));

        assertEquals(activity.getString(R.string.channel_name),
            shadowOf(notifications()).getNotificationChannels().get(0).getName().toString());
        byte[] saved = Files.readAllBytes(song().toPath());
        assertEquals("ID3", new String(saved, 0, 3));
        // ISO-8859-1 maps each byte to exactly one char, so the raw cover bytes can be searched
        // for inside the tag text.
        String tag = new String(saved, 0, saved.length - AUDIO.length, "ISO-8859-1");
        assertTrue(tag.contains("APIC") && tag.contains(new String(COVER, "ISO-8859-1")));
        assertTrue(tag.contains("USLT"));
        // The audio follows the tag byte for byte.
        assertArrayEquals(AUDIO, Arrays.copyOfRange(saved, saved.length - AUDIO.length, saved.length));
        song().delete();

        // a "/" in the filename keeps the song in the Music folder
        download("/song.mp3", "AC/DC.mp3", 14);
        waitFor(() -> "下载完成".equals(notificationTitle(14)));
        // delete() returning true proves the file existed under the name with "/" replaced by "_".
        assertTrue(new File(song().getParentFile(), "AC_DC.mp3").delete());
    }

    @Test
    public void failedDownloadClosesDialogAndLeavesNoFile() throws Exception {
        // No handler is registered for this path, so the server answers 404 and the service fails
        // before creating a file.
        download("/missing.mp3", "歌.mp3", 13);
        waitFor(() -> "下载失败".equals(notificationTitle(13)));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(song().exists());
    }
}
