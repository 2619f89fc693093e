/*
 * Hosts the shop's mobile web in mainWebView, with up to two stacked popup web views whose open
 * flags decide which one is in front. onCreate sets up the web view and the drawer, registers the
 * badge receiver and starts SettingsLoadTask, whose messages load the first page or report
 * failure. The chrome clients store JS dialog results and file chooser callbacks in these fields
 * before calling showAlertDialog, showConfirmDialog or startActivityForResult. onActivityResult
 * then answers them. A page started without network is kept in pendingUrl, and onResume reloads
 * it.
 */
package com.quavalio.powerapp.softener;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.quavalio.powerapp.softener.powerfolder.BookMarkActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.common.AppConfig;
import app.common.AppUtils;
import app.common.AppWebView;
import app.common.PrefStore;
import app.common.SessionManager;
import app.common.SettingsLoadTask;
import dialog.BookmarkDialog;

/**
 * 메인 화면: 쇼핑몰 모바일 웹을 보여 주는 웹 뷰와 팝업 창, 드로어 메뉴.
 */
public class MainActivity extends Activity {

    public static long lastEventTime;
    /**
     * Static so OverlayChromeClient can set the alert text and its JsResult before calling
     * showAlertDialog; the dialog's OK button confirms pendingJsResult.
     */
    static String alertMessage;
    static JsResult pendingJsResult;
    /**
     * True from the moment an alert is shown until its OK is pressed; the settings failure alert
     * also sets it.
     */
    static boolean alertShowing;
    /**
     * Application context saved in onCreate; OverlayChromeClient uses it to create the camera
     * image file.
     */
    static Context appContext;
    public static AppWebView mainWebView;

    DrawerLayout drawerLayout;
    boolean childWindowOpen;    // 팝업 창(1단계)이 열려 있음
    boolean overlayWindowOpen;  // 팝업 위의 창(2단계)이 열려 있음
    AppWebView jsWebView;
    AppWebView overlayWebView;
    /**
     * Written by a chrome client just before showConfirmDialog, which confirms or cancels this
     * result.
     */
    String confirmMessage;
    JsResult confirmJsResult;
    ProgressBar progressBar;
    /**
     * Pending file chooser answers: the array form uses request 10004, the single-Uri form request
     * 10001. onActivityResult answers each once and then clears it.
     */
    ValueCallback<Uri[]> filePathCallback;
    ValueCallback<Uri> fileCallback;
    /**
     * Target the camera intent writes its photo to; used when the chooser returns OK without a
     * data Uri.
     */
    Uri cameraImageUri;
    String eventUrl;
    View fab;
    /**
     * True between onPause and onResume; page starts and errors are ignored while it is set.
     */
    boolean isPaused;
    /**
     * Page that failed for lack of network; onResume loads it once and clears it.
     */
    String pendingUrl;
    ValueCallback<String> loginStateCallback;
    MessageHandler messageHandler;

    // 푸시가 도착하면 서비스가 보내는 방송: 알림함 메뉴의 숫자를 새로 표시한다.
    private final BroadcastReceiver badgeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Example: a stored count of 3 shows "3"; 0 hides the badge.
            int count = new PrefStore(context).getInt("PREF_BADGE_COUNT", 0);
            TextView badge = (TextView) findViewById(R.id.mainDrawer_pushBadge);
            badge.setText(String.valueOf(count));
            badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Set before anything else here so the chrome clients can already use it.
        appContext = getApplicationContext();

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        fab = findViewById(R.id.fab);
        mainWebView = (AppWebView) findViewById(R.id.webView2);

        WebSettings settings = mainWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Together with the next line, this hands window.open to the chrome client's
        // onCreateWindow, so it can create a popup view instead of replacing the current page.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Fixed at 100 percent so the system font size does not rescale the pages.
        settings.setTextZoom(100);
        // Compatibility mode lets https pages load some http content, such as images, instead of
        // blocking all of it.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        CookieManager.getInstance().setAcceptThirdPartyCookies(mainWebView, true);
        // Done before any page loads, so every request already carries the app's user agent
        // suffix.
        appendUserAgent(mainWebView);
        mainWebView.setWebChromeClient(new MainChromeClient(this, this));
        mainWebView.setWebViewClient(new MainWebViewClient());

        View.OnClickListener drawerListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer closes first, so it is already shut when the user returns from the
                // chosen screen.
                drawerLayout.closeDrawers();
                int id = v.getId();
                if (id == R.id.mainDrawer_push) {
                    // Request code 1000 is also used when a notification opens push history.
                    startActivityForResult(new Intent(MainActivity.this, PushHistoryActivity.class), 1000);
                } else if (id == R.id.mainDrawer_keyword) {
                    startActivity(new Intent(MainActivity.this, KeywordActivity.class));
                } else if (id == R.id.mainDrawer_delivery) {
                    startActivity(new Intent(MainActivity.this, DeliveryActivity.class));
                } else if (id == R.id.mainDrawer_bookmarks) {
                    startActivity(new Intent(MainActivity.this, BookMarkActivity.class));
                } else if (id == R.id.mainDrawer_addBookmark) {
                    BookmarkDialog dialog = new BookmarkDialog(MainActivity.this, getLayoutInflater().inflate(R.layout.powerfolder_bookmark_dialog, null));
                    dialog.setBookmark(0, mainWebView.getTitle(), mainWebView.getUrl(), null, true);
                    dialog.show();
                } else if (id == R.id.mainDrawer_openSource) {
                    startActivity(new Intent(MainActivity.this, OpenSourceActivity.class));
                }
            }
        };
        int[] entries = {R.id.mainDrawer_push, R.id.mainDrawer_keyword, R.id.mainDrawer_delivery,
                R.id.mainDrawer_bookmarks, R.id.mainDrawer_addBookmark, R.id.mainDrawer_openSource};
        for (int entry : entries) {
            findViewById(entry).setOnClickListener(drawerListener);
        }

        IntentFilter filter = new IntentFilter("com.quavalio.powerapp.softener.pushbadge");
        // The not-exported flag, available from Android 13, keeps other apps from delivering this
        // broadcast. Registration here must stay paired with the unregister in onDestroy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(badgeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(badgeReceiver, filter);
        }

        messageHandler = new MessageHandler();
        // Results return through messageHandler as 1 (go on), 9999 (settings failed) or 8888
        // (authentication failed).
        new SettingsLoadTask(this, (ImageView) findViewById(R.id.introImage), messageHandler, AppConfig.domainStatus).execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        // 알림함에서 혜택을 보려고 로그인을 요청한 경우 쇼핑몰 로그인 페이지를 연다.
        if (SessionManager.getInstance().isLoginRequested()) {
            // Cleared before loading so that a later resume does not open the login page again.
            SessionManager.getInstance().setLoginRequested(false);
            mainWebView.loadUrl(AppConfig.domainUrl + "m/login.html");
        }
        // 네트워크 오류 화면에서 돌아오면 열지 못한 페이지를 다시 연다.
        if (pendingUrl != null) {
            String url = pendingUrl;
            // Cleared before loadUrl because onPageStarted may store the URL again if the network
            // is still down.
            pendingUrl = null;
            // Reopened in whichever web view is in front now.
            topWebView().loadUrl(url);
        }
    }

    @Override
    protected void onPause() {
        // Set before super.onPause so that page callbacks arriving during the pause already see
        // it.
        isPaused = true;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Needed because the receiver was registered in onCreate; an activity destroyed while
        // still registered leaks it.
        unregisterReceiver(badgeReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10004 comes from onShowFileChooser, which offers both the file chooser and the camera.
        if (requestCode == 10004 && filePathCallback != null) {
            // 고른 파일, 카메라로 찍은 사진, 취소면 null: 페이지가 기다리지 않도록 항상 답한다.
            Uri[] result = null;
            if (resultCode == RESULT_OK) {
                // A gallery pick returns data with a Uri and that Uri is used; the camera returns
                // no data, so cameraImageUri is used instead.
                result = data != null && data.getData() != null ? new Uri[]{data.getData()}
                        : cameraImageUri != null ? new Uri[]{cameraImageUri} : null;
            }
            filePathCallback.onReceiveValue(result);
            // Cleared so that a later result cannot answer an old callback a second time.
            filePathCallback = null;
        } else if (requestCode == 10001 && fileCallback != null) {
            // Older single-Uri path: a cancel or an empty result sends null, which also frees the
            // page.
            fileCallback.onReceiveValue(resultCode == RESULT_OK && data != null ? data.getData() : null);
            fileCallback = null;
        } else if (resultCode == 1000 && data != null && data.getBooleanExtra("isNotiSettingY", false)) {
            SessionManager.getInstance().setPushEnabled(true);
        }
    }

    void appendUserAgent(WebView webView) {
        // Appended to the web view's default string, so the server still sees the normal browser
        // tokens followed by AppConfig.userAgent.
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + " " + AppConfig.userAgent);
    }

    void showAlertDialog() {
        // Set before the dialog shows; only the OK handler resets it.
        alertShowing = true;
        AppUtils.createAlertDialog(this, alertMessage, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.commonAlertDialog_okLayout) {
                    AppUtils.dismissDialog();
                    alertShowing = false;
                    // Confirming releases the page's script, which stays blocked in alert() until
                    // then.
                    pendingJsResult.confirm();
                }
            }
        }, false).show();
    }

    void showConfirmDialog() {
        AppUtils.createConfirmDialog(this, confirmMessage, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.commonConfirmDialog_okLayout) {
                    AppUtils.dismissDialog();
                    // OK resolves the page's confirm() to true, and cancel to false.
                    confirmJsResult.confirm();
                } else if (v.getId() == R.id.commonConfirmDialog_cancelLayout) {
                    AppUtils.dismissDialog();
                    confirmJsResult.cancel();
                }
            }
        }, false).show();
    }

    void showNetworkError(WebView view) {
        // The view argument is not used; the error screen runs on its own, and coming back
        // triggers onResume's reload.
        startActivity(new Intent(this, NetworkErrorActivity.class));
    }

    // 맨 위에 보이는 웹 뷰: 2단계 창, 팝업 창, 메인 웹 뷰 순.
    private AppWebView topWebView() {
        return overlayWindowOpen ? overlayWebView : childWindowOpen ? jsWebView : mainWebView;
    }

    /** SettingsLoadTask가 보내는 메시지를 처리한다. */
    public class MessageHandler extends Handler {
        MessageHandler() {
            // Bound to the main looper, so handleMessage runs on the UI thread even when a
            // background task sends the message.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages other than 1, 9999 and 8888 are ignored here.
            if (msg.what == 1) {
                // 설정, 종료일, 버전 확인을 통과: 홈 또는 딥 링크 페이지. "Y"는 알림을 눌러 들어온 경우.
                String link = getIntent().getStringExtra("direct_link");
                mainWebView.loadUrl(URLUtil.isNetworkUrl(link) ? link : AppConfig.domainUrl + "m/");
                if ("Y".equals(link)) {
                    // A "Y" link loads the home page and opens push history on top of it.
                    startActivityForResult(new Intent(MainActivity.this, PushHistoryActivity.class), 1000);
                }
            } else if (msg.what == 9999) {
                alertShowing = true;
                // The alert's click listener opens the mobile web outside the app; alertShowing
                // stays true.
                AppUtils.createAlertDialog(MainActivity.this, "앱 정보를 불러오지 못했습니다.\n모바일 웹으로 이동합니다.",
                        new ChromeOpenClickListener(MainActivity.this), false).show();
            } else if (msg.what == 8888) {
                Toast.makeText(MainActivity.this, "앱 인증에 실패했습니다.\n쇼핑몰 고객센터로 문의 주세요.", Toast.LENGTH_LONG).show();
                // The app cannot run unauthenticated, so the activity closes after the toast.
                finish();
            }
        }
    }

    /** 메인 웹 뷰: 진행 표시, 네트워크 오류 화면, 다른 앱으로 가는 링크. */
    private class MainWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // While paused, nothing is checked and no progress bar is shown.
            if (isPaused)
                return;
            if (!AppUtils.isNetworkConnected(MainActivity.this)) {
                // Without a network the URL is kept for onResume and the progress bar is not
                // shown.
                pendingUrl = url;
                showNetworkError(view);
                return;
            }
            progressBar.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Only errors caused by a lost connection open the error screen; other load errors are
            // left to the web view.
            if (!isPaused && !AppUtils.isNetworkConnected(MainActivity.this)) {
                pendingUrl = failingUrl;
                showNetworkError(view);
            }
        }

        // intent:, market:, tel:, sms:, 카카오 등 웹이 아닌 링크는 해당 앱으로, 없으면 스토어 페이지나 안내 문구.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Valid URLs, such as http and https, return false, so the web view loads them itself.
            if (URLUtil.isValidUrl(url))
                return false;
            String pkg = null;
            try {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Clearing the component and selector, and adding BROWSABLE, keeps the link to
                // activities that accept browsable links.
                intent.setComponent(null);
                intent.setSelector(null);
                // The package is read before startActivity, so it is known if no installed app can
                // handle the intent.
                pkg = intent.getPackage();
                startActivity(intent);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (pkg != null) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
                    return true;
                }
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            // Reached when the link does not parse, names no package, or the store cannot be
            // opened; the link is still consumed.
            Toast.makeText(MainActivity.this, AppUtils.getString(appContext, R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
            return true;
        }
    }

    /** 페이지의 스크립트가 부르는 함수 (window.Android). */
    class JavascriptBridge {
        @JavascriptInterface
        public void closeWindow() {
            // JavascriptInterface calls arrive on a background thread, so the web views are
            // touched only from the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 맨 위의 팝업 창을 그 창의 크롬 클라이언트가 닫듯이 닫는다.
                    if (overlayWindowOpen || childWindowOpen) {
                        AppWebView top = topWebView();
                        // getWebChromeClient exists only from Android O, so older versions make
                        // the page call window.close(), which reaches the same onCloseWindow.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            top.getWebChromeClient().onCloseWindow(top);
                        else
                            top.loadUrl("javascript:window.close();");
                    }
                }
            });
        }
    }

    /** 다운로드 파일 이름을 서버의 Content-Disposition에서 알아낸다. 모르면 null. */
    static class FileNameResolveTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
                String disposition = connection.getHeaderField("Content-Disposition");
                // Only the header is read, so the connection closes before the body is used.
                connection.disconnect();
                // Example: a header of attachment; filename*=UTF-8''a%20b.txt yields group
                // a%20b.txt.
                Matcher m = Pattern.compile("filename\\*?=[\"']?(?:UTF-8'')?([^\";]+)", Pattern.CASE_INSENSITIVE)
                        .matcher(disposition == null ? "" : disposition);
                // URLDecoder turns a%20b.txt into "a b.txt"; a missing header matches nothing and
                // returns null.
                return m.find() ? URLDecoder.decode(m.group(1), "UTF-8") : null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /** 웹 뷰의 구형 파일 선택 (WebChromeClient에서 숨겨진 메서드). */
    class FullscreenChromeClient extends WebChromeClient {
        /**
         * The activity argument is unused; subclasses reach the activity through their own fields.
         */
        FullscreenChromeClient(Activity activity) {
        }

        /**
         * Empty here; it is declared so that subclasses such as OverlayChromeClient can override
         * the three-argument form.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        }
    }
}
