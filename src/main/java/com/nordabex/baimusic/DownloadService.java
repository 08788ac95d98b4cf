/*
 * Downloads one song per start request into the public Music folder on its own thread, then writes
 * title, artist, lyric and cover tags with the tagger that matches the file extension.
 * onStartCommand registers a Task in the static tasks map under the notification id before the
 * thread starts, so cancelDownload can flag it while the download loop checks that flag between
 * reads. Progress goes to an ongoing notification with the same id and to MainActivity through
 * MainActivityRef. The service stops itself once the map is empty.
 */
package com.nordabex.baimusic;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * DownloadService - 后台下载歌曲 + 写入标签 (封面/标题/歌手/歌词)
 * 每个下载一个线程，进度显示在通知 (id = notifId) 和 MainActivity 的下载弹窗
 */
public class DownloadService extends Service {

    private static final String TAG = "DownloadService";
    private static final String CHANNEL_ID = "download";

    /** 进行中的下载: notifId -> 下载任务 */
    private static final Map<Integer, Task> tasks = new ConcurrentHashMap<>();

    private NotificationManager nm;
    /**
     * Start id of the most recent request, passed to stopSelf(int); that call is ignored if a
     * newer start has arrived since, so a download started meanwhile keeps the service alive.
     */
    private volatile int lastStartId;

    private static class Task {
        /**
         * Written by cancelDownload on the caller's thread and read by the download thread, hence
         * volatile; nothing ever clears it once set.
         */
        volatile boolean cancelled;
    }

    /** 取消下载: 停止该下载，删除未完成的文件，移除通知 */
    public static void cancelDownload(int notifId) {
        // Only sets the flag. The download thread sees it before its next read, then deletes the
        // partial file and removes the notification in its finally block. An id with no running
        // download is ignored.
        Task task = tasks.get(notifId);
        if (task != null) task.cancelled = true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; on older releases the channel id given to
        // NotificationCompat.Builder has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW);
            ch.setDescription(getString(R.string.channel_desc));
            nm.createNotificationChannel(ch);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String url = intent.getStringExtra("url");
        String filename = intent.getStringExtra("filename");
        String title = intent.getStringExtra("title");
        String artist = intent.getStringExtra("artist");
        String picUrl = intent.getStringExtra("picUrl");
        String lyric = intent.getStringExtra("lyric");
        // Without a notifId extra, the start id serves as both the notification id and the task
        // key.
        int notifId = intent.getIntExtra("notifId", startId);

        Task task = new Task();
        // The task is put in the map before the thread starts, so a cancel that arrives at once
        // still finds it.
        tasks.put(notifId, task);
        new Thread(() -> download(task, url, filename, title, artist, picUrl, lyric, notifId)).start();
        // If the process is killed, the service is not restarted to redo the downloads.
        return START_NOT_STICKY;
    }

    private void download(Task task, String url, String filename, String title, String artist,
                          String picUrl, String lyric, int notifId) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        File file = null; // 开始写入后才有，失败时删除
        boolean ok = false;
        try {
            // The result of mkdirs is not checked; a folder that cannot be made shows up later as
            // a FileOutputStream exception, caught below.
            dir.mkdirs();
            notifyProgress(notifId, title, 0);
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Any status outside 200–299, e.g. 404, throws before file is assigned, so nothing is
            // created and the finally block only posts the failure notification.
            if (conn.getResponseCode() / 100 != 2) throw new Exception("HTTP " + conn.getResponseCode());
            // This is -1 when the reply has no length, such as a chunked reply; percent then stays
            // 0 for the whole download.
            long total = conn.getContentLengthLong();
            // Example: "AC/DC.mp3" is saved as "AC_DC.mp3".
            file = new File(dir, filename.replace('/', '_')); // 文件名里的 "/" 不会把文件放到 Music 文件夹之外
            try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[65536];
                long done = 0;
                int lastPercent = 0;
                int n;
                // The flag is checked before every read, so a cancel takes effect after at most
                // one more 64 KiB chunk.
                while (!task.cancelled && (n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    done += n;
                    // Example: with total 300000, the first 65536-byte read gives 6553600 / 300000
                    // = 21. Updates are sent only when this integer changes, so at most 100 times
                    // per download.
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        notifyProgress(notifId, title, percent);
                        MainActivity a = MainActivityRef.get();
                        if (a != null) a.updateDownloadProgress(percent, title);
                    }
                }
            } finally {
                conn.disconnect();
            }
            // Returning here still runs the finally block with ok false. That block deletes the
            // partial file and cancels the notification instead of reporting a failure.
            if (task.cancelled) return;

            // 写入标签
            MainActivity a = MainActivityRef.get();
            // -1 switches the dialog to its indeterminate processing state while the cover is
            // fetched and the tags are written.
            if (a != null) a.updateDownloadProgress(-1, title);
            byte[] cover = picUrl != null && !picUrl.isEmpty() ? fetchCover(picUrl) : null;
            // The name is lower-cased first, so "Song.MP3" is tagged too. Files with other
            // extensions are saved without tags and still count as done.
            String name = filename.toLowerCase();
            if (name.endsWith(".mp3")) Mp3Tagger.writeTags(file, title, artist, lyric, cover);
            else if (name.endsWith(".flac")) FlacTagger.writeTags(file, title, artist, lyric, cover);
            else if (name.endsWith(".ogg")) OggTagger.writeTags(file, title, artist, lyric, cover);
            ok = true;
        } catch (Exception e) {
            // Exceptions raised after a cancel are not logged.
            if (!task.cancelled) Log.e(TAG, "Download failed: " + url, e);
        } finally {
            // The task is removed first, so the isEmpty check at the end counts this download as
            // finished.
            tasks.remove(notifId);
            if (!ok && file != null) file.delete();
            if (task.cancelled) {
                // A cancelled download leaves no notification, and the dialog is not dismissed
                // here.
                nm.cancel(notifId);
            } else {
                MainActivity a = MainActivityRef.get();
                if (a != null) a.dismissDownloadDialog();
                nm.notify(notifId, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(ok ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_notify_error)
                    .setContentTitle(ok ? "下载完成" : "下载失败")
                    .setContentText(title)
                    .setAutoCancel(true)
                    .build());
            }
            // The service stops only when no other download is still registered.
            if (tasks.isEmpty()) stopSelf(lastStartId);
        }
    }

    private void notifyProgress(int notifId, String title, int percent) {
        nm.notify(notifId, new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(title)
            .setContentText(percent + "%")
            .setProgress(100, percent, false)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build());
    }

    /** 下载封面，失败时返回 null (不写封面) */
    private static byte[] fetchCover(String picUrl) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(picUrl).openConnection();
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) != -1) bos.write(buf, 0, n);
                return bos.toByteArray();
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            // Any exception while connecting or reading ends here, so the song is still saved and
            // tagged, only without a cover.
            Log.w(TAG, "Cover download failed: " + picUrl, e);
            return null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding always returns null.
        return null;
    }
}
