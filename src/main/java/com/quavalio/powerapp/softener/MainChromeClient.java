/*
 * Routes the main web view's browser-chrome events into shared state on the owning MainActivity. A
 * pop-up window request builds a configured child web view, hides the main web view, mounts the
 * child in a container and hands it back through the transport message. Alerts and confirms with a
 * one-character message are answered at once, and the confirm form also stores a push setting;
 * longer messages are parked in activity fields for a dialog to resolve. File picking stores the
 * page's callback on the activity and starts a chooser whose result comes back to the activity by
 * request code.
 */
package com.quavalio.powerapp.softener;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.drawerlayout.widget.DrawerLayout;

import app.common.AppUtils;
import app.common.AppWebView;
import app.common.SessionManager;

import static app.common.AppUtils.LogLevel.ERROR;
import static app.common.AppUtils.log;

class MainChromeClient extends MainActivity.FullscreenChromeClient {

    final MainActivity mainActivity;

    MainChromeClient(MainActivity mainActivity, Activity activity) {
        // The superclass is an inner class of MainActivity, so its enclosing instance must be
        // supplied through this qualified superclass constructor call.
        mainActivity.super(activity);
        this.mainActivity = mainActivity;
    }

    @Override
    public void onCloseWindow(WebView window) {
        log(ERROR, "-- onCloseWindow --");
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        log(ERROR, "++ onCreateWindow ++");
        log(ERROR, "onCreateView Url : " + view.getUrl());
        // lock the drawer closed while the child window is open
        this.mainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mainActivity.childWindowOpen = true;

        // Overwrites any earlier jsWebView reference, so the activity tracks only the most recent
        // child window.
        mainActivity.jsWebView = new AppWebView(mainActivity);

        mainActivity.jsWebView.getSettings().setAllowFileAccess(true);
        mainActivity.jsWebView.getSettings().setDatabaseEnabled(true);
        mainActivity.jsWebView.getSettings().setJavaScriptEnabled(true);
        mainActivity.jsWebView.getSettings().setDomStorageEnabled(true);
        mainActivity.jsWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mainActivity.jsWebView.getSettings().setSupportMultipleWindows(true);
        mainActivity.jsWebView.getSettings().setUseWideViewPort(true);
        mainActivity.jsWebView.getSettings().setLoadWithOverviewMode(true);
        mainActivity.jsWebView.getSettings().setBuiltInZoomControls(true);
        mainActivity.jsWebView.getSettings().setDisplayZoomControls(false);
        mainActivity.jsWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mainActivity.jsWebView.getSettings().setAllowFileAccess(true);
        // File access stays on, but scripts on file URLs cannot read other file URLs or
        // cross-origin content.
        mainActivity.jsWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        mainActivity.jsWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        mainActivity.appendUserAgent(mainActivity.jsWebView);

        mainActivity.jsWebView.setDownloadListener(new ParentDownloadListener(this));
        // API 15 and up: pinning text zoom at 100 keeps the system font scale from resizing page
        // text.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mainActivity.jsWebView.getSettings().setTextZoom(100);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            log(ERROR, "++ mChildWebView onCloseWindow ++");
            CookieManager.getInstance().setAcceptThirdPartyCookies(mainActivity.jsWebView, true);
            mainActivity.jsWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Page scripts in the child reach the same bridge under the global name "Android".
        mainActivity.jsWebView.addJavascriptInterface(mainActivity.new JavascriptBridge(), "Android");
        mainActivity.jsWebView.setWebChromeClient(new ChildChromeClient(this, mainActivity));
        mainActivity.jsWebView.setWebViewClient(new ChildWebViewClient(this));

        // The WebView puts the transport in resultMsg.obj; setWebView must come before
        // sendToTarget, or the opener's window.open has no view to load into.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        MainActivity.mainWebView.setVisibility(View.GONE);
        ((FrameLayout) mainActivity.findViewById(R.id.fl_activity_child_container2)).addView(mainActivity.jsWebView);
        transport.setWebView(mainActivity.jsWebView);
        resultMsg.sendToTarget();
        log(ERROR, "-- onCreateWindow --");
        // Returning true reports that a window was created; false would cancel the pop-up.
        return true;
    }


    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // One-character alerts are confirmed with no UI, so an alert of "1" just returns to the
        // page.
        if (message.length() == 1) {
            result.confirm();
        } else {
            // Kept in static fields so the dialog can later confirm this result; the page's script
            // stays blocked until it does.
            MainActivity.alertMessage = message;
            MainActivity.pendingJsResult = result;
            mainActivity.showAlertDialog();
        }
        return true;
    }


    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        // Handles the push allow/deny confirm from the web page inside the app.
        if (message.length() == 1) {
            // Only "N" turns push off; any other single character, such as "Y", turns it on.
            if (message.equals("N")) {
                log(ERROR, message);
                SessionManager.getInstance().setPushEnabled(false);
            } else {
                SessionManager.getInstance().setPushEnabled(true);
                log(ERROR, message);
            }
            result.confirm();
        } else {
            // Unlike the alert path, these are instance fields on the activity.
            mainActivity.confirmMessage = message;
            mainActivity.confirmJsResult = result;
            mainActivity.showConfirmDialog();
        }
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        // Progress runs 0 to 100; the null check skips updates when no bar exists.
        if (mainActivity.progressBar != null)
            mainActivity.progressBar.setProgress(progress);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        log(ERROR, "++onShowFileChooser++");

        // Held so the activity's result handler can deliver the chosen Uris; the WebView does not
        // open another chooser until this callback is invoked.
        mainActivity.filePathCallback = filePathCallback;

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes its photo to this pre-created Uri, which the result handler needs,
        // since a full-size capture returns no data of its own.
        mainActivity.cameraImageUri = AppUtils.createImageFile(MainActivity.appContext);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mainActivity.cameraImageUri);

        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");

        Intent chooserIntent = Intent.createChooser(i, "File Select");
        // Adds the camera as an extra choice beside the apps that match the any-type content
        // request.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePictureIntent});
        // Request code 10004 separates this Uri[] flow from the single-Uri flow on 10001.
        mainActivity.startActivityForResult(chooserIntent, 10004);

        return true;
    }

    /**
     * All three openFileChooser forms end in the two-argument one, which ignores acceptType,
     * stores the single-Uri callback and opens an any-type picker.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsgs) {
        openFileChooser(uploadMsgs, "");
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        mainActivity.fileCallback = uploadMsg;

        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        mainActivity.startActivityForResult(Intent.createChooser(i, "File Chooser"), 10001);
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        // The capture hint and accept type are dropped; no camera option is offered on this path.
        openFileChooser(uploadMsg, "");
    }
}
