package com.quavalio.powerapp.softener;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import app.common.AppUtils;

import java.net.URISyntaxException;

import static app.common.AppUtils.LogLevel.DEBUG;
import static app.common.AppUtils.LogLevel.ERROR;
import static app.common.AppUtils.log;

class ChildWebViewClient extends WebViewClient {

    /**
     * The source of mainActivity; every view, progress bar and dialog touched here belongs to that
     * activity.
     */
    final MainChromeClient parent;

    ChildWebViewClient(MainChromeClient parent) {
        this.parent = parent;
    }

    @Override
    public void onPageFinished(WebView view, String url) {

        log(ERROR, "mChildWebView onPageFinish : " + url);
        // The script walks every anchor on the page and rewrites those whose href is exactly
        // "javascript:popup_close();", so a tap calls closeWindow on the window.Android bridge
        // instead.
        String js = "javascript:aTagArr = document.getElementsByTagName(\"a\");" +
                "for(var i = 0; i < aTagArr.length; i++){" +
                "var hrefValue =aTagArr[i].href;" +
                "if(hrefValue==\"javascript:popup_close();\"){" +
                "aTagArr[i].href=\"javascript:window.Android.closeWindow();\"}}";
        // On API 19 and 20 only, the same links are pointed at window.close() instead of the
        // bridge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            js = "javascript:aTagArr = document.getElementsByTagName(\"a\");" +
                    "for(var i = 0; i < aTagArr.length; i++){" +
                    "var hrefValue =aTagArr[i].href;" +
                    "if(hrefValue==\"javascript:popup_close();\"){" +
                    "aTagArr[i].href=\"javascript:window.close();\"}}";
        }
        // The script runs in the activity's jsWebView, and the activity's loginStateCallback
        // receives its result.
        AppUtils.evaluateScript(parent.mainActivity.jsWebView, js, parent.mainActivity.loginStateCallback);
        if(null != parent.mainActivity.progressBar)
            parent.mainActivity.progressBar.setVisibility(View.GONE);
        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {

        // While the activity is paused, load starts are ignored entirely, including the super
        // call.
        if (parent.mainActivity.isPaused)
            return;

        // When offline, the URL is saved as the activity's pendingUrl and the error screen is
        // shown in the view that started loading.
        if (!AppUtils.isNetworkConnected(parent.mainActivity)) {
            parent.mainActivity.pendingUrl = url;
            parent.mainActivity.showNetworkError(view);
            return;
        }

        if (url.startsWith("intent://addshortcut") && url.contains("naversearchapp")) {

            parent.mainActivity.jsWebView.stopLoading();
            parent.mainActivity.jsWebView.restorePreviousPage();
            Intent intent;
            try {
                intent = parseBrowsableIntent(url);
                parent.mainActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(parent.mainActivity, AppUtils.getString(MainActivity.appContext, R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

        } else if (url.startsWith("naversearchapp://addshortcut")) {

            parent.mainActivity.jsWebView.stopLoading();
            parent.mainActivity.jsWebView.restorePreviousPage();
            Intent intent;
            try {
                intent = parseBrowsableIntent(url);
                parent.mainActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

        } else if (url.contains("com.kakao.story")
                || url.contains("kakaolink://send") || url.contains("intent://plusfriend")
                || url.contains("storylink://posting") || url.contains("kakaostory://")
                || url.startsWith("market://details?id=")) {

            log(ERROR, "mChildWebView onPageStarted : " + url);
            parent.mainActivity.jsWebView.stopLoading();
            // Store links open directly as ACTION_VIEW; when no app can handle them, the install
            // toast is shown.
            if (url.startsWith("market://details?id=")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    parent.mainActivity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(parent.mainActivity, AppUtils.getString(MainActivity.appContext, R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
                }
            } else {
                // Prefixed share and posting intents are launched as parsed, with no store
                // fallback.
                if (url.startsWith("intent:kakaolink://send")) {
                    try {
                        Intent intent = parseBrowsableIntent(url);
                        parent.mainActivity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(parent.mainActivity, AppUtils.getString(MainActivity.appContext, R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }

                } else if (url.startsWith("intent:storylink://posting")) {
                    try {
                        Intent intent = parseBrowsableIntent(url);
                        parent.mainActivity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(parent.mainActivity, AppUtils.getString(MainActivity.appContext, R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }

                } else {// use default system processing
                    Intent intent;
                    String marketParam = null;
                    try {
                        intent = parseBrowsableIntent(url);
                        // The package named in the intent URL decides the route: an installed
                        // package gets the parsed intent, otherwise a store intent for that
                        // package is prepared.
                        marketParam = intent.getPackage();

                        if (marketParam != null && parent.mainActivity.getPackageManager().getLaunchIntentForPackage(marketParam) != null) {
                            intent = parseBrowsableIntent(url);//앱이 설치되어 있을경우
                        } else {
                            intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=" + marketParam));

                            // Without a package there is no store page to open. For the four
                            // listed packages, the install toast is shown instead of their store
                            // pages. Both cases return before startActivity.
                            if (marketParam == null ) {
                                parent.mainActivity.jsWebView.stopLoading();
                                Toast.makeText(parent.mainActivity, AppUtils.getString(MainActivity.appContext, R.string.launchAfterAppInstall_txt),
                                        Toast.LENGTH_LONG).show();
                                return;
                            }

                            if (marketParam.equals("com.kakao.talk") || marketParam.equals("com.kakao.story")
                                    || marketParam.equals("jp.naver.line.android") || marketParam.equals("com.nhn.android.band")) {

                                parent.mainActivity.jsWebView.stopLoading();
                                Toast.makeText(parent.mainActivity, AppUtils.getString(MainActivity.appContext, R.string.launchAfterAppInstall_txt),
                                        Toast.LENGTH_LONG).show();
                                return;
                            }

                        }
                        // Starts either the app intent or the store intent chosen above; a failure
                        // here goes to the ActivityNotFoundException handler below.
                        parent.mainActivity.startActivity(intent);

                    } catch (URISyntaxException ex) {
                        ex.printStackTrace();
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        if (marketParam == null && url.contains("package=")) {
                            int nIdxEnd = url.length();
                            int nIdxStart = url.indexOf("package=") + 8;
                            marketParam = url.substring(nIdxStart, nIdxEnd);
                            nIdxStart = 0;
                            nIdxEnd = marketParam.indexOf(";");
                            if (nIdxEnd < 0) nIdxEnd = marketParam.length();
                            marketParam = marketParam.substring(nIdxStart, nIdxEnd);
                            if (marketParam.equals("com.kakao.talk") || marketParam.equals("com.kakao.story")
                                    || marketParam.equals("jp.naver.line.android") || marketParam.equals("com.nhn.android.band")) {

                                parent.mainActivity.jsWebView.stopLoading();
                                Toast.makeText(parent.mainActivity, AppUtils.getString(MainActivity.appContext, R.string.launchAfterAppInstall_txt),
                                        Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        // The store page opens for whatever marketParam holds, including a package
                        // recovered above; a second failure shows the install toast.
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=" + marketParam));
                        // 스토어로 이동
                        try {
                            parent.mainActivity.startActivity(intent);
                        } catch (ActivityNotFoundException f) {
                            Toast.makeText(parent.mainActivity, AppUtils.getString(MainActivity.appContext, R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        } else {
            // Video links go to one fixed app package rather than any handler, and
            // restorePreviousPage runs whether or not the launch succeeded.
            if (url.contains("youtube.com")) {
                parent.mainActivity.jsWebView.stopLoading();
                // Intent 생성 (Youtube 호출용)
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // intent 에 Data 설정 (Youtube 호출용)
                intent.setData(Uri.parse(url));
                // Youtube App 설정 (설정하지 않으면 Android 전체에서 찾음)
                intent.setPackage("com.google.android.youtube");
                // Youtube 호출
                try {
                    parent.mainActivity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(parent.mainActivity, AppUtils.getString(MainActivity.appContext, R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
                }
                parent.mainActivity.jsWebView.restorePreviousPage();
            } else if (url.startsWith("intent://")) {
                parent.mainActivity.jsWebView.stopLoading();
                Intent intent;
                try {
                    intent = parseBrowsableIntent(url);
                    parent.mainActivity.startActivity(intent);
                    return;

                } catch (ActivityNotFoundException e) {

                    try {
                        // When the target app is missing, three hardcoded markers each map to a
                        // fixed store page; other URLs are parsed again to find the package for a
                        // store page.
                        if (url.contains("com.hanaskcard.paycla")) {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.hanaskcard.paycla"));
                            parent.mainActivity.startActivity(intent);
                        } else if (url.contains("com.skp.android.paypin")) {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.skp.android.paypin"));
                            parent.mainActivity.startActivity(intent);
                        } else if (url.indexOf("intent://citispayapp") > -1) {

                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.citibank.cardapp"));
                            parent.mainActivity.startActivity(intent);

                        } else {
                            try {
                                intent = parseBrowsableIntent(url);
                                Intent marketIntent = new Intent(Intent.ACTION_VIEW);

                                // The four listed packages get the install toast instead of a
                                // store page. A URL with no package makes getPackage() null, and
                                // that exception, like any parse or launch error, reaches the
                                // catch below with the same toast.
                                if (intent.getPackage().equals("com.kakao.talk") || intent.getPackage().equals("com.kakao.story")
                                        || intent.getPackage().equals("jp.naver.line.android") || intent.getPackage().equals("com.nhn.android.band")) {

                                    parent.mainActivity.jsWebView.stopLoading();
                                    Toast.makeText(parent.mainActivity, AppUtils.getString(MainActivity.appContext, R.string.launchAfterAppInstall_txt),
                                            Toast.LENGTH_LONG).show();
                                    return;
                                }

                                marketIntent.setData(Uri.parse("market://details?id=" + intent.getPackage()));
                                parent.mainActivity.startActivity(marketIntent);
                            } catch (Exception f) {
                                f.printStackTrace();
                                parent.mainActivity.jsWebView.stopLoading();
                                Toast.makeText(parent.mainActivity, AppUtils.getString(MainActivity.appContext, R.string.launchAfterAppInstall_txt),
                                        Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(parent.mainActivity, AppUtils.getString(MainActivity.appContext, R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
                    }
                    e.printStackTrace();

                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                return;
            }

            // Telephone, SMS and MMS URLs are handed through ACTION_VIEW to whatever app handles
            // the scheme, and are never loaded in the view.
            if (url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("smsto:") || url.startsWith("mms:") || url.startsWith("mmsto:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                parent.mainActivity.jsWebView.stopLoading();
                try {
                    parent.mainActivity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(parent.mainActivity, AppUtils.getString(MainActivity.appContext, R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
                }
                return;
            }

            // Only ordinary page loads reach this point; the progress bar shown here is hidden in
            // onPageFinished.
            log(ERROR, "mChildWebView onPageStarted : " + url);
            if (null != parent.mainActivity.progressBar)
                parent.mainActivity.progressBar.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // This is the older error callback. The error screen appears only when the device is
        // offline, so other load errors while connected leave the page as WebView shows it.
        super.onReceivedError(view, errorCode, description, failingUrl);

        if (parent.mainActivity.isPaused)
            return;

        if (!AppUtils.isNetworkConnected(parent.mainActivity)) {
            parent.mainActivity.showNetworkError(view);
        }

    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        AppUtils.log(DEBUG, "@@@ mChildWebView shouldOverrideUrlLoading url = " + url);

        if (url.startsWith("fb://")) {

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                parent.mainActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // 현재 기기에 업체 앱이 설치되어 있지 않습니다.
            }
            return true;

        }

        // Only intent: URLs that pass this substring check are handled here; all other URLs fall
        // through to the default handling at the end.
        if (url.startsWith("intent:") && url.contains("kakao")) { //카카오톡으로 연결하는 링크만 처리

            Intent intent = null;

            try {
                intent = parseBrowsableIntent(url);
                parent.mainActivity.startActivity(intent);
                return true;

            } catch (ActivityNotFoundException e) { //카카오톡이 미설치된 경우
                if (intent == null) {
                    return false;
                }

                // With the target app missing, the intent's package is used to open its store
                // page. Without a package, the browser_fallback_url extra, if present, is loaded
                // in this view instead.
                String packageName = intent.getPackage();

                if (packageName != null) {
                    try {
                        parent.mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName)));
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(parent.mainActivity, AppUtils.getString(MainActivity.appContext, R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
                    }
                    return true;
                } else { //google play로 이동시킬 수 없는 경우
                    try {
                        intent = parseBrowsableIntent(url);

                        String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                        if(fallbackUrl != null) {
                            view.loadUrl(fallbackUrl); //웹일 경우 현재 페이지 재연결
                            return true;
                        }
                        // Returning false lets WebView continue with the original intent: URL
                        // itself.
                        return false;
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    return false;
                }
            } catch (Exception e) {
                // A parse error also ends in returning false.
                e.printStackTrace();
            }

            return false;
        }

        return super.shouldOverrideUrlLoading(view, request);
    }

    /**
     * Parses an intent: URL with URI_INTENT_SCHEME and adds CATEGORY_BROWSABLE. The component and,
     * from API 15, the selector are cleared, so the URL cannot point at a specific component and
     * only activities that accept browsable intents can match it.
     */
    private static Intent parseBrowsableIntent(String url) throws URISyntaxException {
        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            intent.setSelector(null);
        }
        return intent;
    }
}
