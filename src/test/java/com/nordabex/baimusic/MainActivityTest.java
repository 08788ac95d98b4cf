/*
 * Launches MainActivity under Robolectric and checks what it sets up: the WebView settings and
 * user agent, which links stay in the WebView, the bridge registration, the all-files-access
 * prompt and back navigation. launch() is also used by DownloadTest. setUp adds an external
 * storage root so storage lookups during launch resolve.
 */
package com.nordabex.baimusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        ShadowEnvironment.addExternalDir("sdcard");
    }

    static MainActivity launch() {
        // setup() runs create, start and resume, so the activity is fully shown before the tests
        // inspect it.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A main-frame navigation to url. */
    private static WebResourceRequest request(String url) {
        // The proxy answers getUrl with the parsed url and true for every other call, so boolean
        // queries such as isForMainFrame report a main-frame navigation. A method with any other
        // return type would throw ClassCastException.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
            new Class<?>[]{WebResourceRequest.class}, (p, m, args) -> m.getName().equals("getUrl") ? Uri.parse(url) : true);
    }

    @Test
    public void opensTheSiteInAConfiguredWebView() {
        MainActivity a = launch();
        WebView wv = a.findViewById(R.id.webview);
        WebSettings s = wv.getSettings();
        assertTrue(s.getJavaScriptEnabled());
        assertTrue(s.getDomStorageEnabled());
        assertTrue(s.getDatabaseEnabled());
        assertFalse(s.getMediaPlaybackRequiresUserGesture());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, s.getMixedContentMode());
        assertTrue(s.getUserAgentString().endsWith(" BaiMusicApp/1.1"));
        WebViewClient client = shadowOf(wv).getWebViewClient();
        // A URL under the address loaded at start returns false, so it loads inside the WebView.
        assertFalse(client.shouldOverrideUrlLoading(wv, request("http://api.music-site.example/baimusic/list")));
        // a link to another site opens in the browser, away from NativeBridge
        assertTrue(client.shouldOverrideUrlLoading(wv, request("https://other.example/x")));
        // The overridden link is handed to an ACTION_VIEW activity carrying the same URL.
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://other.example/x", view.getDataString());
        // The deprecated String overload gives the same result.
        assertTrue(client.shouldOverrideUrlLoading(wv, "https://other.example/y"));
        assertEquals(Color.TRANSPARENT, a.getWindow().getStatusBarColor());
        assertTrue(shadowOf(wv).getJavascriptInterface("NativeBridge") instanceof MainActivity.NativeBridge);
        // The activity registers itself in MainActivityRef, which DownloadService reads for dialog
        // updates.
        assertSame(a, MainActivityRef.get());
        assertEquals("http://api.music-site.example/baimusic/", shadowOf(wv).getLastLoadedUrl());
        // all-files access granted: no storage dialog
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void asksForAllFilesAccessWhenMissing() {
        AppOpsManager ops = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        // Sets the all-files-access app op to errored for this app's uid and package, so launch
        // sees the permission as missing.
        shadowOf(ops).setMode(AppOpsManager.permissionToOp(Manifest.permission.MANAGE_EXTERNAL_STORAGE),
            Process.myUid(), "com.nordabex.baimusic", AppOpsManager.MODE_ERRORED);
        MainActivity a = launch();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("需要存储权限", shadowOf(d).getTitle().toString());

        assertEquals("暂不", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The click is handled through the main looper, so the looper is idled before the dialog
        // is checked.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.isShowing());

        // The dialog is shown again so the positive button can be tested on the same instance.
        d.show();
        assertEquals("去设置", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        // The settings screen is opened for this package.
        assertEquals("package:com.nordabex.baimusic", settings.getDataString());
    }

    @Test
    public void backGoesBackInThePageThenLeaves() {
        MainActivity a = launch();
        WebView wv = a.findViewById(R.id.webview);
        // With history present, back calls goBack once and the activity stays open.
        shadowOf(wv).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, shadowOf(wv).getGoBackInvocations());
        assertFalse(a.isFinishing());

        shadowOf(wv).setCanGoBack(false);
        // With no history, back finishes the activity and does not call goBack again.
        a.onBackPressed();
        assertEquals(1, shadowOf(wv).getGoBackInvocations());
        assertTrue(a.isFinishing());
    }

    @Test
    public void pageIsToldItRunsInTheApp() {
        WebView wv = launch().findViewById(R.id.webview);
        // isNativeApp returns true inside the activity.
        assertTrue(((MainActivity.NativeBridge) shadowOf(wv).getJavascriptInterface("NativeBridge")).isNativeApp());
    }
}
