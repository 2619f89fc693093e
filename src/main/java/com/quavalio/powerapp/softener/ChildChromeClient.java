/*
 * Handles browser-chrome events for a child web view, reaching the main activity through the
 * MainChromeClient it is built from and changing that activity's shared state directly.
 * onCreateWindow builds an overlay web view, gives it its own download listener, chrome client and
 * web view client, hides the main web view, and hands the new view back to WebView through the
 * window-creation message. onCloseWindow reverses the child window: it restores the main view,
 * then removes the child view from its container and destroys it. JavaScript alerts and confirms
 * are parked in activity fields for the activity's dialogs, and file-chooser requests start a
 * chooser activity whose result comes back by request code.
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
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.drawerlayout.widget.DrawerLayout;

import app.common.AppConfig;
import app.common.AppUtils;
import app.common.AppWebView;

import static app.common.AppUtils.LogLevel.ERROR;
import static app.common.AppUtils.log;

class ChildChromeClient extends MainActivity.FullscreenChromeClient {

    /**
     * The main chrome client this one belongs to. All activity state is read and written through
     * its mainActivity, including by ChildDownloadListener through this field.
     */
    final MainChromeClient chromeClient;

    ChildChromeClient(MainChromeClient parent, Activity activity) {
        // FullscreenChromeClient is an inner class of MainActivity, so its constructor needs an
        // enclosing instance; the qualified super call supplies the parent's activity as that
        // instance.
        parent.mainActivity.super(activity);
        this.chromeClient = parent;
    }


    @Override
    public void onCloseWindow(WebView window) {
        log(ERROR, "++ onCloseWindow ++");
        super.onCloseWindow(window);
        // The floating button comes back only when eventUrl is exactly "Y" and the button exists;
        // the null test comes first so equals is never called on null.
        if (chromeClient.mainActivity.eventUrl != null &&chromeClient.mainActivity. eventUrl.equals("Y") && chromeClient.mainActivity.fab != null) {
            chromeClient.mainActivity.fab.setVisibility(View.VISIBLE);
        }

        if ("true".equals(AppConfig.configMap.get(AppConfig.DRAWER_ENABLED))) {
            // unlock the drawer again
            chromeClient.mainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        MainActivity.mainWebView.setVisibility(View.VISIBLE);
        ((FrameLayout) chromeClient.mainActivity.findViewById(R.id.fl_activity_child_container2)).removeView(chromeClient.mainActivity.jsWebView);
        chromeClient.mainActivity.childWindowOpen = false;
        // destroy comes only after the view has been removed from its FrameLayout, because WebView
        // expects to be detached from the view hierarchy before it is destroyed. After this,
        // jsWebView must not be used until it is replaced.
        chromeClient.mainActivity.jsWebView.destroy();
        log(ERROR, "-- onCloseWindow --");
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        log(ERROR, "++ onCreateWindow2 ++");
        log(ERROR, "onCreateView2 Url : " + view.getUrl());
        // The button's animation is cleared and cancelled before hiding it, so the button
        // disappears at once rather than finishing the animation.
        if (chromeClient.mainActivity.fab != null) {
            chromeClient.mainActivity.fab.clearAnimation();
            Animation anim = chromeClient.mainActivity.fab.getAnimation();
            if (anim != null) {
                anim.cancel();
            }
            chromeClient.mainActivity.fab.setVisibility(View.GONE);
        }
        chromeClient.mainActivity.overlayWindowOpen = true;

        chromeClient.mainActivity.overlayWebView = new AppWebView(chromeClient.mainActivity);
        chromeClient.mainActivity.overlayWebView.getSettings().setAllowFileAccess(true);
        chromeClient.mainActivity.overlayWebView.getSettings().setDatabaseEnabled(true);
        chromeClient.mainActivity.overlayWebView.getSettings().setJavaScriptEnabled(true);
        chromeClient.mainActivity.overlayWebView.getSettings().setDomStorageEnabled(true);
        chromeClient.mainActivity.overlayWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Multiple-window support is off for the overlay, so WebView does not call onCreateWindow
        // for pages loaded in it.
        chromeClient.mainActivity.overlayWebView.getSettings().setSupportMultipleWindows(false);

        chromeClient.mainActivity.overlayWebView.getSettings().setLoadWithOverviewMode(true);
        chromeClient.mainActivity.overlayWebView.getSettings().setUseWideViewPort(true);
        chromeClient.mainActivity.overlayWebView.getSettings().setBuiltInZoomControls(true);
        chromeClient.mainActivity.overlayWebView.getSettings().setDisplayZoomControls(false);
        chromeClient.mainActivity.overlayWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        chromeClient.mainActivity.overlayWebView.getSettings().setAllowFileAccess(true);
        chromeClient.mainActivity.overlayWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        chromeClient.mainActivity.overlayWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        chromeClient.mainActivity.appendUserAgent(chromeClient.mainActivity.overlayWebView);

        chromeClient.mainActivity.overlayWebView.setDownloadListener(new ChildDownloadListener(this));
        // setTextZoom(100) pins text scaling so the system font size does not enlarge page text.
        // The test is strictly greater than ICE_CREAM_SANDWICH, so it applies to API 15 and up.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            chromeClient.mainActivity.overlayWebView.getSettings().setTextZoom(100);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            log(ERROR, "++ mChildWebView2 onCloseWindow ++");
            // From Lollipop, WebView blocks third-party cookies per view by default, so they are
            // enabled for the overlay. Mixed HTTP content on HTTPS pages is allowed in
            // compatibility mode.
            CookieManager.getInstance().setAcceptThirdPartyCookies(chromeClient.mainActivity.overlayWebView, true);
            chromeClient.mainActivity.overlayWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // The bridge is exposed to page script as window.Android, the same name the child view's
        // injected script calls closeWindow on.
        chromeClient.mainActivity.overlayWebView.addJavascriptInterface(chromeClient.mainActivity.new JavascriptBridge(), "Android");
        chromeClient.mainActivity.overlayWebView.setWebChromeClient(new OverlayChromeClient(this, chromeClient.mainActivity));
        chromeClient.mainActivity.overlayWebView.setWebViewClient(new OverlayWebViewClient(this));

        // Setting the new view on this WebViewTransport and sending resultMsg is what makes
        // WebView load the popup into that view. Returning true tells WebView a window was
        // created.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;

        MainActivity.mainWebView.setVisibility(View.GONE);
        ((FrameLayout) chromeClient.mainActivity.findViewById(R.id.fl_activity_child_container2)).addView(chromeClient.mainActivity.overlayWebView);
        transport.setWebView(chromeClient.mainActivity.overlayWebView);
        resultMsg.sendToTarget();
        log(ERROR, "-- onCreateWindow2 --");
        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Single-character messages are confirmed at once with no dialog. For example, alert("1")
        // returns to the page immediately, while alert("Saved") is stored for the activity's
        // dialog.
        if (message.length() == 1) {
            result.confirm();
        } else {
            // The message and JsResult go into static MainActivity fields. Returning true keeps
            // the page's script waiting until the dialog confirms or cancels that stored result.
            MainActivity.alertMessage = message;
            MainActivity.pendingJsResult = result;
            chromeClient.mainActivity.showAlertDialog();
        }
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        // Confirms use separate instance fields, so a pending alert and a pending confirm do not
        // overwrite each other.
        chromeClient.mainActivity.confirmMessage = message;
        chromeClient.mainActivity.confirmJsResult = result;
        chromeClient.mainActivity.showConfirmDialog();
        return true;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        log(ERROR, "++onShowFileChooser++");

        // Returning true commits the app to passing this callback a result, or null, later; until
        // then WebView will not offer another chooser.
        chromeClient.mainActivity.filePathCallback = filePathCallback;

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes its photo to a file URI created up front and kept on the activity, so
        // the image can be found afterward even though the capture intent returns no data for it.
        chromeClient.mainActivity.cameraImageUri = AppUtils.createImageFile(MainActivity.appContext);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, chromeClient.mainActivity.cameraImageUri);

        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");

        Intent chooserIntent = Intent.createChooser(i, "File Select");
        // The content picker is the chooser's main target and the camera intent is an extra
        // initial option, so the user sees both file apps and the camera.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePictureIntent});
        // The outcome reaches the activity's onActivityResult with request code 10004.
        chromeClient.mainActivity.startActivityForResult(chooserIntent, 10004);

        return true;
    }

    /**
     * Older WebView versions call these openFileChooser overloads instead of onShowFileChooser.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsgs) {
        openFileChooser(uploadMsgs, "");
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        chromeClient.mainActivity.fileCallback = uploadMsg;

        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        chromeClient.mainActivity.startActivityForResult(Intent.createChooser(i, "File Chooser"), 10001);
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        // The capture hint is dropped and the accept type is reset to empty, so both legacy entry
        // points end in the two-argument method.
        openFileChooser(uploadMsg, "");
    }
}
