/*
 * Hosts one WebView page and lets that page start native downloads through a JavaScript bridge.
 * onCreate configures the WebView and keeps same-host navigation inside it, while links to other
 * hosts go to an external app. It then asks for storage access, records the activity in
 * MainActivityRef and loads the page. NativeBridge.download parses the page's JSON, opens a modal
 * progress dialog and starts DownloadService with the request passed as intent extras. The public
 * methods updateDownloadProgress and dismissDownloadDialog post their dialog work through
 * runOnUiThread, because bridge calls arrive on a background thread.
 */
package com.nordabex.baimusic;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * MainActivity - 加载网页 + 原生下载桥接
 */
public class MainActivity extends AppCompatActivity {

    private static final String WEB_URL = "http://api.music-site.example/baimusic/";

    /**
     * The single WebView that holds the page and is consulted for back navigation.
     */
    private WebView webView;

    // 下载弹窗相关
    private android.app.Dialog downloadDialog;
    /**
     * downloadProgress and downloadText point into the most recently inflated dialog view and stay
     * null until showDownloadDialog first runs.
     */
    private android.widget.ProgressBar downloadProgress;
    private android.widget.TextView downloadText;
    private String currentDownloadTitle = "";
    /**
     * Holds the id of the download the dialog currently shows, or -1 before any; the cancel button
     * passes it to DownloadService.cancelDownload.
     */
    private int currentNotifId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 沉浸式状态栏
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // Because the decor no longer fits the system windows, the page draws underneath these
        // transparent bars.
        getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        getWindow().setNavigationBarColor(android.graphics.Color.TRANSPARENT);

        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webview);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // This lets page media start without a user tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 与浏览器相同: https 页面不运行 http 脚本
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // The default user agent is kept and a suffix is appended to it.
        settings.setUserAgentString(settings.getUserAgentString() + " BaiMusicApp/1.1");

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, android.webkit.WebResourceRequest request) {
                // Only top-level navigations are checked; loads inside subframes always stay in
                // the WebView.
                return request.isForMainFrame() && openOutside(request.getUrl());
            }

            // This older callback has no frame information, so every URL it receives goes through
            // openOutside.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Android 7.0 以下只调用这个方法
                return openOutside(Uri.parse(url));
            }

            /** 本站页面留在 WebView (可调用 NativeBridge)，站外链接用浏览器打开 */
            private boolean openOutside(Uri url) {
                // A URL is kept in the WebView only when its host equals WEB_URL's host; a URL
                // with no host fails the comparison and is sent outside.
                if (Uri.parse(WEB_URL).getHost().equals(url.getHost())) return false;
                try {
                    // If no app can handle the intent, the exception is swallowed, but true is
                    // still returned, so the WebView does not load the URL either way.
                    startActivity(new Intent(Intent.ACTION_VIEW, url));
                } catch (android.content.ActivityNotFoundException ignored) {
                }
                return true;
            }
        });

        // JS 接口 - WebView 调用 NativeBridge.download(json) 即可原生下载
        webView.addJavascriptInterface(new NativeBridge(), "NativeBridge");

        // 请求存储权限
        requestStoragePermission();

        // 注册 Activity 引用
        MainActivityRef.set(this);

        // 加载完整网页
        webView.loadUrl(WEB_URL);
    }

    // ===== 权限 =====
    private static final int REQ_PERM = 1001;
    /**
     * The request code sent with the all-files-access settings intent.
     */
    private static final int REQ_MANAGE = 1002;

    private void requestStoragePermission() {
        // From Android 11 on, all-files access can only be granted on a settings screen, so a
        // dialog offers to open it; choosing the negative button does nothing further.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ 需要 MANAGE_EXTERNAL_STORAGE
            if (!Environment.isExternalStorageManager()) {
                new android.app.AlertDialog.Builder(this)
                    .setTitle("需要存储权限")
                    .setMessage("下载音乐需要完整存储权限，请在设置中允许")
                    .setPositiveButton("去设置", (dialog, which) -> {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, REQ_MANAGE);
                    })
                    .setNegativeButton("暂不", null)
                    .show();
            }
        } else {
            // Android 10 及以下
            String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
            // Only permissions not yet granted are requested; when both are already held, no
            // request is made.
            java.util.List<String> need = new java.util.ArrayList<>();
            for (String p : perms) {
                if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                    need.add(p);
                }
            }
            if (!need.isEmpty()) {
                ActivityCompat.requestPermissions(this, need.toArray(new String[0]), REQ_PERM);
            }
        }
    }

    // ===== 下载进度弹窗 =====

    /** 显示下载进度弹窗 */
    public void showDownloadDialog(String title, int notifId) {
        // The title and id are stored right away on the calling thread, while the view work is
        // posted to the UI thread.
        currentDownloadTitle = title;
        currentNotifId = notifId;
        runOnUiThread(() -> {
            // A dialog that is still showing is dismissed and replaced by the new one.
            if (downloadDialog != null && downloadDialog.isShowing()) downloadDialog.dismiss();

            View dv = LayoutInflater.from(this).inflate(R.layout.dialog_download, null);
            downloadText = dv.findViewById(R.id.dlSongName);
            downloadProgress = dv.findViewById(R.id.dlProgress);
            downloadText.setText(title);
            downloadProgress.setMax(100);
            downloadProgress.setProgress(0);
            // The bar stays indeterminate until the first non-negative percentage arrives.
            downloadProgress.setIndeterminate(true);

            // The translucent theme and transparent window background let the layout's own
            // background show. The width is 88% of the screen, so 1080 px gives 950 px.
            android.app.Dialog dlg = new android.app.Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
            dlg.setContentView(dv);
            // With cancelling disabled, back and outside touches do not close the dialog; only its
            // buttons or dismissDownloadDialog do.
            dlg.setCancelable(false);
            android.view.Window w = dlg.getWindow();
            if (w != null) {
                w.setLayout((int)(getResources().getDisplayMetrics().widthPixels * 0.88f),
                            android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                w.setBackgroundDrawableResource(android.R.color.transparent);
                w.setGravity(android.view.Gravity.CENTER);
            }

            // 后台运行按钮 - 关闭弹窗，下载继续
            dv.findViewById(R.id.btnBackground).setOnClickListener(v -> {
                // Clearing downloadDialog makes later progress updates do nothing, while the
                // download itself keeps running.
                downloadDialog = null;
                dlg.dismiss();
            });
            // 取消下载按钮
            dv.findViewById(R.id.btnCancel).setOnClickListener(v -> {
                // currentNotifId is read at click time, so this cancels the download from the most
                // recent showDownloadDialog call.
                DownloadService.cancelDownload(currentNotifId);
                downloadDialog = null;
                dlg.dismiss();
            });

            downloadDialog = dlg;
            dlg.show();
        });
    }

    /** 更新下载进度 */
    public void updateDownloadProgress(int percent, String title) {
        runOnUiThread(() -> {
            if (downloadProgress != null && downloadDialog != null) {
                // The percent label is found by going up two parents from the song-name view, so
                // it must stay inside that grandparent in the layout.
                View songName = downloadDialog.findViewById(R.id.dlSongName);
                if (songName == null) return;
                View dv = (View) songName.getParent().getParent();
                android.widget.TextView dlPercent = dv != null ? dv.findViewById(R.id.dlPercent) : null;
                // A negative percent switches the bar to indeterminate mode and shows a processing
                // label instead of a number.
                if (percent < 0) {
                    downloadProgress.setIndeterminate(true);
                    if (dlPercent != null) dlPercent.setText("处理中...");
                } else {
                    downloadProgress.setIndeterminate(false);
                    downloadProgress.setProgress(percent);
                    if (dlPercent != null) dlPercent.setText(percent + "%");
                    // The title is refreshed only alongside real percentages.
                    if (downloadText != null) downloadText.setText(title);
                }
            }
        });
    }

    /** 关闭下载弹窗 */
    public void dismissDownloadDialog() {
        runOnUiThread(() -> {
            // Nothing happens if a button already closed the dialog, because both buttons set
            // downloadDialog to null.
            if (downloadDialog != null && downloadDialog.isShowing()) {
                downloadDialog.dismiss();
                downloadDialog = null;
            }
        });
    }

    // ===== Back =====

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history and leaves the activity only when there is none.
        if (webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    // ===== 原生下载桥接 =====

    public class NativeBridge {
        /** WebView JS 调用: NativeBridge.download(JSON.stringify({url, filename, title, artist, picUrl, lyric, notifId})) */
        @JavascriptInterface
        public void download(String jsonStr) {
            try {
                org.json.JSONObject obj = new org.json.JSONObject(jsonStr);
                // Without a notifId in the JSON, the id is the current time modulo 100000, which
                // lies in 0..99999; for example, 1700000012345 gives 12345.
                int notifId = obj.optInt("notifId", (int)(System.currentTimeMillis() % 100000));
                String title = obj.optString("title", "");
                // 先显示下载弹窗
                showDownloadDialog(title, notifId);
                // 启动下载服务
                Intent svc = new Intent(MainActivity.this, DownloadService.class);
                // url and filename are required: getString throws if either is missing, and the
                // exception is caught below after the dialog has already been shown.
                svc.putExtra("url", obj.getString("url"));
                svc.putExtra("filename", obj.getString("filename"));
                svc.putExtra("title", title);
                svc.putExtra("artist", obj.optString("artist", ""));
                svc.putExtra("picUrl", obj.optString("picUrl", ""));
                svc.putExtra("lyric", obj.optString("lyric", ""));
                svc.putExtra("notifId", notifId);
                startService(svc);
            } catch (Exception e) {
                // Errors are only printed; the page gets no result back from this call.
                e.printStackTrace();
            }
        }

        /** WebView JS 调用: NativeBridge.isNativeApp() 返回 true 表示在原生 App 中 */
        @JavascriptInterface
        public boolean isNativeApp() {
            // Always returns true, so the page can detect that the bridge is present.
            return true;
        }
    }
}
