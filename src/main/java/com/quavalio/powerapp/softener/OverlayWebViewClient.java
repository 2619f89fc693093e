/*
 * Handles page events for the popup web view created through ChildChromeClient, reaching the main
 * activity, its overlayWebView and its progressBar through
 * windowCreator.chromeClient.mainActivity. onPageStarted routes each URL. It does nothing while
 * the activity is paused and shows the network error view when offline. Otherwise it checks the
 * URL against a fixed order of prefixes and substrings, hands app, store, intent, phone and
 * message links to other activities, and shows the progress bar for the rest. onPageFinished
 * rewrites close links in the loaded page with a script and hides the progress bar again, and
 * onReceivedError shows the error view when a failure comes with no connection.
 */
package com.quavalio.powerapp.softener;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import app.common.AppUtils;

import java.net.URISyntaxException;

/**
 The OverlayWebViewClient class extends the WebViewClient class and implements the page handling of the child (popup) web view.
 */
class OverlayWebViewClient extends WebViewClient {

    // The creator of the child web view.
    final ChildChromeClient windowCreator;

    /**
     * Every callback walks windowCreator.chromeClient.mainActivity to reach the activity, its
     * overlayWebView and its progressBar, so that chain must be set before the first page event
     * arrives.
     */
    OverlayWebViewClient(ChildChromeClient windowCreator){
        this.windowCreator = windowCreator;
    }

    // Parses an intent URI so that it can only start activities that accept browsable links.
    private static Intent parseBrowsableIntent(String url) throws URISyntaxException {
        // URI_INTENT_SCHEME makes parseUri read the intent: form, taking action, data, package and
        // extras from the #Intent; fragment. A malformed string throws URISyntaxException, and
        // each caller in this class catches it.
        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        // With BROWSABLE added and the component and selector cleared, resolution can only choose
        // activities that declare the browsable category for this data, never a class named in the
        // URI. A package given in the URI still narrows the choice.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        return intent;
    }

    /*
    This event occurs when page loading is complete.

    Links to "javascript:popup_close();" are rewritten so that they close the child window:
    with window.close() on api 19 and 20, with window.Android.closeWindow() otherwise.

    The progress bar is hidden afterwards.
    */
    @Override
    public void onPageFinished(WebView view, String url) {
        AppUtils.log(AppUtils.LogLevel.ERROR, "mChildWebView onPageFinish : " + url);

        String jsCode = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            jsCode = "javascript:aTagArr = document.getElementsByTagName(\"a\");" +
                    "for(var i = 0; i < aTagArr.length; i++){" +
                    "var hrefValue =aTagArr[i].href;" +
                    "if(hrefValue==\"javascript:popup_close();\"){" +
                    "aTagArr[i].href=\"javascript:window.close();\"" +
                    "}" +
                    "}";
        }
        else {
            // Each anchor's href is compared with the exact string, so any other spelling of the
            // close call is left alone. The rewritten link only works if the page exposes
            // window.Android with a closeWindow function.
            jsCode = "javascript:aTagArr = document.getElementsByTagName(\"a\");" +
                    "for(var i = 0; i < aTagArr.length; i++){" +
                    "var hrefValue =aTagArr[i].href;" +
                    "if(hrefValue==\"javascript:popup_close();\"){" +
                    "aTagArr[i].href=\"javascript:window.Android.closeWindow();\"" +
                    "}" +
                    "}";

        }

        // The script is sent through AppUtils.evaluateScript to the main activity's
        // overlayWebView, with loginStateCallback passed along for the result.
        AppUtils.evaluateScript(windowCreator.chromeClient.mainActivity.overlayWebView, jsCode, windowCreator.chromeClient.mainActivity.loginStateCallback);

        if (windowCreator.chromeClient.mainActivity.progressBar != null) {
            windowCreator.chromeClient.mainActivity.progressBar.setVisibility(View.GONE);
        }
        super.onPageFinished(view, url);
    }

    // Whenever a page starts loading, this event occurs.
    // Links of other apps are opened in those apps or their store pages; without a network the error view is shown.
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Returning here calls neither stopLoading nor super, so the load itself carries on; only
        // the URL routing and the progress bar are skipped while paused.
        if (windowCreator.chromeClient.mainActivity.isPaused) {
            // 액티비티가 중지 상태일 때는 아무 작업도 수행하지 않고 반환
            return;
        } else if (!AppUtils.isNetworkConnected(windowCreator.chromeClient.mainActivity)) {
            // Only this offline path records the URL in pendingUrl; onReceivedError shows the same
            // error view without saving it.
            windowCreator.chromeClient.mainActivity.pendingUrl = url;
            windowCreator.chromeClient.mainActivity.showNetworkError(view);
            return;
        }

        if (url.startsWith("intent://addshortcut") && url.contains("naversearchapp")) {
            windowCreator.chromeClient.mainActivity.overlayWebView.stopLoading();
            // Both shortcut branches stop the overlay load and call restorePreviousPage before
            // handing the URL to another activity.
            windowCreator.chromeClient.mainActivity.overlayWebView.restorePreviousPage();

            Intent intent = null;
            try {
                intent = parseBrowsableIntent(url);
                windowCreator.chromeClient.mainActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // When no activity matches, the install toast is shown; a malformed URI is only
                // logged.
                Toast.makeText(windowCreator.chromeClient.mainActivity, AppUtils.getString(MainActivity.appContext, R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            return;
        } else if (url.startsWith("naversearchapp://addshortcut")) {
            windowCreator.chromeClient.mainActivity.overlayWebView.stopLoading();
            windowCreator.chromeClient.mainActivity.overlayWebView.restorePreviousPage();
            try{
                Intent intent = parseBrowsableIntent(url);
                windowCreator.chromeClient.mainActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            return;
        }
        /*
        Kakao, store and similar links are opened in their apps instead of the web view.
        */
        else if (url.contains("com.kakao.story") ||
                url.contains("kakaolink://send") ||
                url.contains("intent://plusfriend") ||
                url.contains("storylink://posting") ||
                url.contains("kakaostory://") ||
                url.startsWith("market://details?id=")) {

            AppUtils.log(AppUtils.LogLevel.ERROR, "mChildWebView onPageStarted : " + url);

            // Every link in this group stops the overlay load first; unlike the shortcut branches,
            // restorePreviousPage is not called.
            windowCreator.chromeClient.mainActivity.overlayWebView.stopLoading();

            // A plain store link opens the store app directly; without a store app, the install
            // toast.
            if (url.startsWith("market://details?id=")) {
                // ACTION_VIEW on the market: URI goes to whatever app handles that scheme; if
                // there is none, the install toast is shown.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    windowCreator.chromeClient.mainActivity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(windowCreator.chromeClient.mainActivity, AppUtils.getString(MainActivity.appContext, R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
                }
            }

            /*
            Kakaotalk and Kakaostory links are launched directly.
            If the app is not installed, the toast message below is displayed.
            */
            else if(url.startsWith("intent:kakaolink://send")){
                // Only URLs starting with this exact intent: prefix take this path. A URL that
                // merely contains the send scheme elsewhere falls through to the package-based
                // branch below.
                try {
                    Intent intent = parseBrowsableIntent(url);
                    windowCreator.chromeClient.mainActivity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(windowCreator.chromeClient.mainActivity, AppUtils.getString(MainActivity.appContext, R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                return;
            } else if(url.startsWith("intent:storylink://posting")){
                try {
                    Intent intent = parseBrowsableIntent(url);
                    windowCreator.chromeClient.mainActivity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(windowCreator.chromeClient.mainActivity, AppUtils.getString(MainActivity.appContext, R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                return;
            } else{
                Intent intent = null;

                String packagess = null;
                try {
                    // The package decides between launching the app and opening its store page.
                    packagess = Intent.parseUri(url, Intent.URI_INTENT_SCHEME).getPackage();

                    // Without a package there is nothing to launch: the check below shows the
                    // install toast.
                    if (packagess != null && windowCreator.chromeClient.mainActivity.getPackageManager().getLaunchIntentForPackage(packagess) != null) {
                        intent = parseBrowsableIntent(url);
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=" + packagess));

                        if (packagess == null) {
                            windowCreator.chromeClient.mainActivity.overlayWebView.stopLoading();
                            Toast.makeText(windowCreator.chromeClient.mainActivity, AppUtils.getString(MainActivity.appContext, R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (packagess.equals("com.kakao.talk") || packagess.equals("com.kakao.story") || packagess.equals("jp.naver.line.android") || packagess.equals("com.nhn.android.band")) {
                            windowCreator.chromeClient.mainActivity.overlayWebView.stopLoading();
                            Toast.makeText(windowCreator.chromeClient.mainActivity, AppUtils.getString(MainActivity.appContext, R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    windowCreator.chromeClient.mainActivity.startActivity(intent);
                } catch (URISyntaxException e) {
                    // A malformed URI is only logged; the overlay load was already stopped at the
                    // top of this group.
                    e.printStackTrace();
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    if (packagess == null && url.contains("package=")) {
                        String replaceSchemes = url.substring(url.indexOf("package=") + 8, url.length());
                        packagess = replaceSchemes.indexOf(";") < 0 ? replaceSchemes : replaceSchemes.substring(0, replaceSchemes.indexOf(";"));

                        if (packagess.equals("com.kakao.talk") || packagess.equals("com.kakao.story") || packagess.equals("jp.naver.line.android") || packagess.equals("com.nhn.android.band")) {
                            windowCreator.chromeClient.mainActivity.overlayWebView.stopLoading();
                            Toast.makeText(windowCreator.chromeClient.mainActivity, AppUtils.getString(MainActivity.appContext, R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    // The last attempt is the store page for the package; if no activity handles
                    // it either, the install toast is shown.
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + packagess));
                    try {
                        windowCreator.chromeClient.mainActivity.startActivity(intent);
                    } catch (ActivityNotFoundException f) {
                        Toast.makeText(windowCreator.chromeClient.mainActivity, AppUtils.getString(MainActivity.appContext, R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
                    }
                }
            }
            // Every link in this group returns here, so none of them show the progress bar or
            // reach super.onPageStarted.
            return;
        } else {
            /*
            YouTube links are opened in the YouTube app.
            */
            if (url.contains("youtube.com")){
                // setPackage limits the view intent to the named app, so without that app the
                // toast appears. This branch has no return: after restorePreviousPage, control
                // passes the phone check and reaches the progress bar and super.onPageStarted.
                windowCreator.chromeClient.mainActivity.overlayWebView.stopLoading();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                intent.setPackage("com.google.android.youtube");
                try {
                    windowCreator.chromeClient.mainActivity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(windowCreator.chromeClient.mainActivity, AppUtils.getString(MainActivity.appContext, R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
                }
                windowCreator.chromeClient.mainActivity.overlayWebView.restorePreviousPage();
            }
            // For intent scheme
            else if (url.startsWith("intent://")) {
                windowCreator.chromeClient.mainActivity.overlayWebView.stopLoading();

                try {
                    Intent intent = parseBrowsableIntent(url);
                    windowCreator.chromeClient.mainActivity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Intent intent = null;
                    try {
                        // Three URL markers map to fixed store pages when the app is missing; if
                        // the store cannot be opened either, the outer catch shows the install
                        // toast.
                        if (url.contains("com.hanaskcard.paycla")) {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.hanaskcard.paycla"));
                            windowCreator.chromeClient.mainActivity.startActivity(intent);
                        } else if (url.contains("com.skp.android.paypin")) {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.skp.android.paypin"));
                            windowCreator.chromeClient.mainActivity.startActivity(intent);
                        } else if (url.indexOf("intent://citispayapp") > -1) {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.citibank.cardapp"));
                            windowCreator.chromeClient.mainActivity.startActivity(intent);
                        } else {
                            try {
                                // For other links the package comes from the parsed intent. A null
                                // package makes the equals call throw, and the catch below turns
                                // that into the install toast, as it does for a malformed URI.
                                Intent parsedIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                                intent =  new Intent(Intent.ACTION_VIEW);

                                // The same four packages as in the group above get the toast
                                // rather than a store page.
                                if (parsedIntent.getPackage().equals("com.kakao.talk") || parsedIntent.getPackage().equals("com.kakao.story") || parsedIntent.getPackage().equals("jp.naver.line.android") || parsedIntent.getPackage().equals("com.nhn.android.band")) {
                                    windowCreator.chromeClient.mainActivity.overlayWebView.stopLoading();
                                    Toast.makeText(windowCreator.chromeClient.mainActivity, AppUtils.getString(MainActivity.appContext, R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
                                    return;
                                }
                                intent.setData(Uri.parse("market://details?id=" + parsedIntent.getPackage()));
                                windowCreator.chromeClient.mainActivity.startActivity(intent);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                windowCreator.chromeClient.mainActivity.overlayWebView.stopLoading();
                                Toast.makeText(windowCreator.chromeClient.mainActivity, AppUtils.getString(MainActivity.appContext, R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(windowCreator.chromeClient.mainActivity, AppUtils.getString(MainActivity.appContext, R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
                    }
                    // The original failure is logged after whichever fallback ran, unless an inner
                    // path already returned.
                    e.printStackTrace();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                return;
            }
            /*
            When calling TEL, Message, etc
            - tel:,sms:,smsto:,mms:,mmsto:
            */
            if (url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("smsto:") || url.startsWith("mms:") || url.startsWith("mmsto:")) {
                // Phone and message schemes go out as ACTION_VIEW to whatever app handles them; if
                // none is installed, the install toast is shown.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                windowCreator.chromeClient.mainActivity.overlayWebView.stopLoading();
                try {
                    windowCreator.chromeClient.mainActivity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(windowCreator.chromeClient.mainActivity, AppUtils.getString(MainActivity.appContext, R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
                }
                return;
            }

            AppUtils.log(AppUtils.LogLevel.ERROR, "mChildWebView onPageStarted : " + url);
            // Only URLs that pass every check above reach here, plus the video-host links that
            // fall through; onPageFinished hides this bar again.
            if (windowCreator.chromeClient.mainActivity.progressBar != null) {
                windowCreator.chromeClient.mainActivity.progressBar.setVisibility(View.VISIBLE);
            }
            super.onPageStarted(view, url, favicon);
        }
    }

    // Network error handling
    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // super runs first. While paused nothing else happens; when offline the error view is
        // shown; errors with a live connection get no further handling.
        super.onReceivedError(view, errorCode, description, failingUrl);

        if (windowCreator.chromeClient.mainActivity.isPaused) {
            // 액티비티가 중지 상태일 때는 아무 작업도 수행하지 않고 반환
            return;
        } else if (!AppUtils.isNetworkConnected(windowCreator.chromeClient.mainActivity)) {
            windowCreator.chromeClient.mainActivity.showNetworkError(view);
        }
    }
}
