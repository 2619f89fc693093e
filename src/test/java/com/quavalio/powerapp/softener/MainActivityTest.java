package com.quavalio.powerapp.softener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.common.AppUtils;
import app.common.PrefStore;
import app.common.SessionManager;
import shopstub.ShopServer;

/**
 * The main screen's web views, each started from MainActivity as IntroActivity starts it. The
 * settings load runs against the shop stand-in, whose past end date stops it; each test then
 * begins behind that check, handing messageHandler the message 1 SettingsLoadTask sends after it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ShopServer shop;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Background tasks run in place, so the settings load has ended before each test begins.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The shipped configuration, its addresses pointed at the shop stand-in.
        shop = ShopServer.start(0);
        for (String key : ADDRESSES) {
            System.setProperty("shop." + key, shop.url());
        }
        // Loads the configuration, as IntroActivity does before MainActivity starts.
        assertTrue(AppUtils.checkConfig(RuntimeEnvironment.getApplication()));
    }

    private static final String[] ADDRESSES = {"baseUrl", "domainUrl", "domainUrlAlt", "siteUrl", "domainCheckUrl"};

    @After
    public void tearDown() {
        for (String key : ADDRESSES) {
            System.clearProperty("shop." + key);
        }
        shop.stop();
    }

    /** Starts MainActivity with IntroActivity's extras and passes the settings check's message 1. */
    private MainActivity start(String directLink) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("direct_link", directLink);
        intent.putExtra("keywordParam", (String) null);
        // status is true only when there is a link.
        intent.putExtra("status", directLink != null);
        intent.putExtra("noticlick", (String) null);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Lets the settings answer run; the past end date stops it before message 1.
        shadowOf(Looper.getMainLooper()).idle();
        // Sends by hand the message 1 a passed check would send, so the page loads.
        activity.messageHandler.sendEmptyMessage(1);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String lastUrl(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    /** Records what the page's script gets back from a JS dialog. */
    private static class PageResult implements JsResult.ResultReceiver {
        /**
         * null until the app's dialog answers the page.
         */
        Boolean confirmed;

        @Override
        public void onJsResultComplete(JsResult result) {
            confirmed = result.getResult();
        }
    }

    /** Opens a window from view's page as its chrome client is asked to. */
    private static void openWindow(WebView view) {
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()));
        // The client is to hand the new window back through this WebViewTransport.
        msg.obj = view.new WebViewTransport();
        // true: the client took the window.
        assertTrue(shadowOf(view).getWebChromeClient().onCreateWindow(view, false, true, msg));
    }

    @Test
    public void settingsMessage1ShowsHomeOrLinkedPage() {
        start(null);
        // The settings load reached the stand-in and stopped at its past end date.
        TextView restriction = ShadowDialog.getLatestDialog().findViewById(R.id.commonDialog_message);
        assertTrue(restriction.getText().toString().startsWith("어플 서비스 이용에 제한이 있습니다."));
        // With no link, the home page: the shop's m/.
        assertEquals(shop.url() + "m/", lastUrl(MainActivity.mainWebView));
        assertTrue(shadowOf(MainActivity.mainWebView).getWebChromeClient() instanceof MainChromeClient);

        // A new activity each time; mainWebView is static and refers to the latest one.
        start(shop.url() + "m/product.html?branduid=7");
        assertEquals(shop.url() + "m/product.html?branduid=7", lastUrl(MainActivity.mainWebView));

        // "Y" comes from a tapped notification: the push history opens over the home page.
        start("Y");
        assertEquals(shop.url() + "m/", lastUrl(MainActivity.mainWebView));
        ShadowActivity.IntentForResult history = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PushHistoryActivity.class.getName(), history.intent.getComponent().getClassName());
        assertEquals(1000, history.requestCode);
    }

    @Test
    public void pageAlertAndConfirmBecomeAppDialogs() {
        start(null);
        WebChromeClient chrome = shadowOf(MainActivity.mainWebView).getWebChromeClient();

        PageResult alert = new PageResult();
        assertTrue(chrome.onJsAlert(MainActivity.mainWebView, shop.url(), "장바구니에 담았습니다.", new JsResult(alert)));
        Dialog alertDialog = ShadowDialog.getLatestDialog();
        assertTrue(alertDialog.isShowing());
        // alertShowing is set while a page alert stands as an app dialog and cleared when it is
        // answered.
        assertTrue(MainActivity.alertShowing);
        // The page's script gets no answer until OK.
        assertNull(alert.confirmed);
        click(alertDialog, R.id.commonAlertDialog_okLayout);
        assertEquals(Boolean.TRUE, alert.confirmed);
        assertFalse(MainActivity.alertShowing);
        assertFalse(alertDialog.isShowing());

        JsResult cancelled = new JsResult(new PageResult());
        chrome.onJsConfirm(MainActivity.mainWebView, shop.url(), "삭제하시겠습니까?", cancelled);
        click(ShadowDialog.getLatestDialog(), R.id.commonConfirmDialog_cancelLayout);
        // Cancel cancels the JsResult rather than confirming with false.
        assertTrue(shadowOf(cancelled).wasCancelled());

        PageResult accepted = new PageResult();
        chrome.onJsConfirm(MainActivity.mainWebView, shop.url(), "삭제하시겠습니까?", new JsResult(accepted));
        click(ShadowDialog.getLatestDialog(), R.id.commonConfirmDialog_okLayout);
        assertEquals(Boolean.TRUE, accepted.confirmed);

        // The one-letter confirm is the page switching push off or on, without a dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        PageResult off = new PageResult();
        chrome.onJsConfirm(MainActivity.mainWebView, shop.url(), "N", new JsResult(off));
        assertEquals(Boolean.TRUE, off.confirmed);
        // No new dialog shown.
        assertSame(before, ShadowDialog.getLatestDialog());
        assertEquals("N", new PrefStore(activity).getString("PREF_ALIM_VALUE", null));
        chrome.onJsConfirm(MainActivity.mainWebView, shop.url(), "Y", new JsResult(new PageResult()));
        assertEquals("Y", new PrefStore(activity).getString("PREF_ALIM_VALUE", null));
    }

    @Test
    public void windowsOpenAndCloseInTurn() {
        start(null);
        FrameLayout container = activity.findViewById(R.id.fl_activity_child_container2);

        openWindow(MainActivity.mainWebView);
        WebView child = activity.jsWebView;
        assertSame(container, child.getParent());
        // While a window is open the main page is hidden and the drawer locked shut, so it cannot
        // slide over the window.
        assertEquals(View.GONE, MainActivity.mainWebView.getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity.drawerLayout.getDrawerLockMode(GravityCompat.START));
        assertTrue(activity.childWindowOpen);
        // The bridge the page reaches as window.Android.
        assertNotNull(shadowOf(child).getJavascriptInterface("Android"));

        openWindow(child);
        // A window opened from the child is the overlay, in the same container.
        WebView overlay = activity.overlayWebView;
        assertSame(container, overlay.getParent());
        assertTrue(activity.overlayWindowOpen);
        // No window's script reads local files, nor runs a script fetched over http on an https page.
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, MainActivity.mainWebView.getSettings().getMixedContentMode());
        for (WebView window : new WebView[]{child, overlay}) {
            assertFalse(window.getSettings().getAllowFileAccessFromFileURLs());
            assertFalse(window.getSettings().getAllowUniversalAccessFromFileURLs());
            assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, window.getSettings().getMixedContentMode());
        }

        // The page's popup_close link calls window.Android.closeWindow(): the overlay closes first.
        ((MainActivity.JavascriptBridge) shadowOf(overlay).getJavascriptInterface("Android")).closeWindow();
        assertNull(overlay.getParent());
        // Destroyed, not only detached.
        assertTrue(shadowOf(overlay).wasDestroyCalled());
        assertFalse(activity.overlayWindowOpen);
        // The child stays until closed on its own.
        assertSame(container, child.getParent());

        // Then the child, from its own chrome client, as window.close() does: the main page is back.
        shadowOf(child).getWebChromeClient().onCloseWindow(child);
        assertNull(child.getParent());
        assertFalse(activity.childWindowOpen);
        assertEquals(View.VISIBLE, MainActivity.mainWebView.getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, activity.drawerLayout.getDrawerLockMode(GravityCompat.START));

        // With no window left, closeWindow leaves the main page alone.
        activity.new JavascriptBridge().closeWindow();
        assertEquals(View.VISIBLE, MainActivity.mainWebView.getVisibility());
    }

    @Test
    public void intentLinkIsHandedToItsAppOrStore() {
        start(null);
        WebViewClient client = shadowOf(MainActivity.mainWebView).getWebViewClient();
        // checkActivities(true): starting an intent no activity resolves throws, so a link cannot
        // pass unhandled.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        String link = "intent://pay#Intent;scheme=shoppay;package=com.example.pay;end";
        Intent app = new Intent(Intent.ACTION_VIEW, Uri.parse("shoppay://pay"));
        app.addCategory(Intent.CATEGORY_BROWSABLE);
        app.setPackage("com.example.pay");
        // Registered so the intent resolves, as if the app were installed.
        installed(app, "com.example.pay");
        assertTrue(client.shouldOverrideUrlLoading(MainActivity.mainWebView, link));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("shoppay://pay", started.getDataString());
        assertEquals("com.example.pay", started.getPackage());

        // Not installed: its store page; no store either: the install notice.
        String missing = "intent://open#Intent;scheme=other;package=com.example.other;end";
        installed(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.other")), "com.android.vending");
        assertTrue(client.shouldOverrideUrlLoading(MainActivity.mainWebView, missing));
        assertEquals("market://details?id=com.example.other", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(MainActivity.mainWebView, "kakaolink://send?x=1"));
        assertEquals("앱 설치 후 이용해 주세요.", ShadowToast.getTextOfLatestToast());

        // The shop's own pages stay in the web view.
        assertFalse(client.shouldOverrideUrlLoading(MainActivity.mainWebView, shop.url() + "m/basket.html"));

        // In the windows the page opened: with neither the app nor a store, the install notice.
        openWindow(MainActivity.mainWebView);
        openWindow(activity.jsWebView);
        for (WebView window : new WebView[]{activity.jsWebView, activity.overlayWebView}) {
            for (String other : new String[]{"tel:0212345678", "market://details?id=com.example.none",
                    "intent://plusfriend/home#Intent;scheme=kakaoplus;package=com.example.plus;end", "intent://plusfriend/home#Intent;scheme=kakaoplus;end",
                    "intent://pay#Intent;scheme=paycla;package=com.hanaskcard.paycla;end", "https://m.youtube.com/watch?v=1"}) {
                // Counted so each link must show exactly one more toast.
                int shown = ShadowToast.shownToastCount();
                // In the windows these links are caught as their page starts.
                shadowOf(window).getWebViewClient().onPageStarted(window, other, null);
                // other as the message names the link that failed.
                assertEquals(other, shown + 1, ShadowToast.shownToastCount());
                assertEquals("앱 설치 후 이용해 주세요.", ShadowToast.getTextOfLatestToast());
            }
        }
    }

    /**
     * Makes intent resolve to an activity of pkg.
     */
    private static void installed(Intent intent, String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void chosenFileOrPhotoGoesBackToThePage() {
        start(null);
        WebChromeClient chrome = shadowOf(MainActivity.mainWebView).getWebChromeClient();
        Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> page = value -> got[0] = value;

        // true: the app will answer page itself.
        assertTrue(chrome.onShowFileChooser(MainActivity.mainWebView, page, null));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10004, chooser.requestCode);
        // The camera is the chooser's first extra intent.
        Intent camera = ((Intent[]) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/12");
        // A picked file comes back as the result's data.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, got[0][0]);

        // The camera's photo comes back without data, at the Uri handed to the camera.
        assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        chrome.onShowFileChooser(MainActivity.mainWebView, page, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        camera = ((Intent[]) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))[0];
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), got[0][0]);

        // Cancelled: the page still gets its answer, null.
        chrome.onShowFileChooser(MainActivity.mainWebView, page, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(got[0]);

        // The older chooser without parameters answers through 10001.
        Uri[] single = new Uri[1];
        ((MainChromeClient) chrome).openFileChooser(value -> single[0] = value, "", "");
        ShadowActivity.IntentForResult legacy = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10001, legacy.requestCode);
        shadowOf(activity).receiveResult(legacy.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, single[0]);
    }

    @Test
    public void downloadIsEnqueuedUnderItsResolvedName() throws Exception {
        // Holds the named answer back until released, to show the enqueue waits for the name
        // without blocking the main thread.
        CountDownLatch slowServer = new CountDownLatch(1);
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/file/order.do")) {
                try {
                    slowServer.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"order_list.xlsx\"");
            }
            // -1: no body; only the headers matter.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        files.start();
        String base = "http://127.0.0.1:" + files.getAddress().getPort() + "/file/";
        try {
            start(null);
            openWindow(MainActivity.mainWebView);
            DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            ShadowDownloadManager shadowDm = shadowOf(dm);

            // The name is looked up in the background: the UI thread does not wait for a slow server.
            ExecutorService background = Executors.newSingleThreadExecutor();
            // A real background thread from here, unlike setUp's in-place executor.
            ShadowPausedAsyncTask.overrideExecutor(background);
            shadowOf(activity.jsWebView).getDownloadListener()
                    .onDownloadStart(base + "order.do", "UA", null, "application/octet-stream", 10);
            // Nothing enqueued while the server is held.
            assertEquals(0, shadowDm.getRequestCount());
            slowServer.countDown();
            background.shutdown();
            // The lookup has ended; its result waits on the main looper until idle runs it.
            assertTrue(background.awaitTermination(5, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, shadowDm.getRequestCount());
            DownloadManager.Request request = shadowDm.getRequest(0);
            assertEquals("order_list.xlsx", shadowOf(request).getTitle().toString());
            assertTrue(shadowOf(request).getDestination().toString().endsWith("/order_list.xlsx"));
            assertEquals(activity.getString(R.string.downloading_txt), ShadowToast.getTextOfLatestToast());

            // Without a Content-Disposition name the name is guessed from the link.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            shadowOf(activity.jsWebView).getDownloadListener()
                    .onDownloadStart(base + "guide.pdf", "UA", null, "application/pdf", 10);
            shadowOf(Looper.getMainLooper()).idle();
            // The link's last path segment.
            assertEquals("guide.pdf", shadowOf(shadowDm.getRequest(1)).getTitle().toString());
        } finally {
            files.stop(0);
        }
    }

    @Test
    public void pushHistoryBadgeResultAndLoginRequest() {
        start(null);
        PrefStore prefs = new PrefStore(activity);
        TextView badge = activity.findViewById(R.id.mainDrawer_pushBadge);
        // The badge count is read from preferences when the broadcast arrives.
        prefs.putInt("PREF_BADGE_COUNT", 3);
        activity.sendBroadcast(new Intent("com.quavalio.powerapp.softener.pushbadge"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());

        // The push history's switch comes back as result 1000 and turns push on.
        prefs.putString("PREF_ALIM_VALUE", "N");
        activity.findViewById(R.id.mainDrawer_push).performClick();
        ShadowActivity.IntentForResult history = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PushHistoryActivity.class.getName(), history.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(history.intent, 1000, new Intent().putExtra("isNotiSettingY", true));
        assertEquals("Y", prefs.getString("PREF_ALIM_VALUE", null));

        // A benefit that needs a login: back on the main screen, the shop's login page.
        SessionManager.getInstance().setLoginRequested(true);
        // The login request is handled on resume.
        controller.pause().resume();
        assertEquals(shop.url() + "m/login.html", lastUrl(MainActivity.mainWebView));
        // Cleared, so the login page opens once.
        assertFalse(SessionManager.getInstance().isLoginRequested());
    }

    @Test
    public void offlineShowsErrorScreenAndRetryLoadsThePageAgain() {
        start(null);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // No active network reads as offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        String page = shop.url() + "m/order.html";
        shadowOf(MainActivity.mainWebView).getWebViewClient().onPageStarted(MainActivity.mainWebView, page, null);
        Intent error = shadowOf(activity).getNextStartedActivity();
        assertEquals(NetworkErrorActivity.class.getName(), error.getComponent().getClassName());
        // pendingUrl keeps the page to load again after the error screen.
        assertEquals(page, activity.pendingUrl);
        // Paused, as the error screen covers it.
        controller.pause();

        NetworkErrorActivity errorScreen = Robolectric.buildActivity(NetworkErrorActivity.class, error).setup().get();
        errorScreen.findViewById(R.id.activityNetworkError_btnRetry).performClick();
        // Retry only finishes the error screen; the reload comes with MainActivity's resume.
        assertTrue(errorScreen.isFinishing());

        shadowOf(cm).setActiveNetworkInfo(online);
        controller.resume();
        assertEquals(page, lastUrl(MainActivity.mainWebView));
        // Cleared once loaded, so a later resume does not load it again.
        assertNull(activity.pendingUrl);
    }
}
