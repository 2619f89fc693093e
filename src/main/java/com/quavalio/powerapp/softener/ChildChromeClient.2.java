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

import app.common.AppConfig;
import app.common.AppUtils;
import app.common.AppWebView;

import static app.common.AppUtils.LogLevel.ERROR;
import static app.common.AppUtils.log;

class ChildChromeClient extends MainActivity.FullscreenChromeClient {

    final MainChromeClient parent;

    ChildChromeClient(MainChromeClient parent, Activity activity) {
        parent.mainActivity.super(activity);
        this.parent = parent;
    }


    @Override
    public void onCloseWindow(WebView window) {
        log(ERROR, "++ onCloseWindow ++");
        super.onCloseWindow(window);
        if (parent.mainActivity.eventUrl != null &&parent.mainActivity. eventUrl.equals("Y") && parent.mainActivity.fab != null) {
            parent.mainActivity.fab.setVisibility(View.VISIBLE);
        }

        if (AppConfig.values.get(AppConfig.DRAWER_ENABLED) == "true") {
            // unlock the drawer again
            parent.mainActivity.drawerLayout.setDrawerLockMode(0);
        }
        MainActivity.webView2.setVisibility(View.VISIBLE);
        ((FrameLayout) parent.mainActivity.findViewById(R.id.fl_activity_child_container2)).removeView(parent.mainActivity.jsWebView);
        parent.mainActivity.alimEnabled = false;
        parent.mainActivity.jsWebView.destroy();
        log(ERROR, "-- onCloseWindow --");
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        log(ERROR, "++ onCreateWindow2 ++");
        log(ERROR, "onCreateView2 Url : " + view.getUrl());
        if (parent.mainActivity.fab != null) {
            parent.mainActivity.fab.clearAnimation();
            Animation anim = parent.mainActivity.fab.getAnimation();
            if (anim != null) {
                anim.cancel();
            }
            parent.mainActivity.fab.setVisibility(View.GONE);
        }
        parent.mainActivity.inviteEnabled = true;

        parent.mainActivity.overlayWebView = new AppWebView(parent.mainActivity);
        parent.mainActivity.overlayWebView.getSettings().setAllowFileAccess(true);
        parent.mainActivity.overlayWebView.getSettings().setDatabaseEnabled(true);
        parent.mainActivity.overlayWebView.getSettings().setJavaScriptEnabled(true);
        parent.mainActivity.overlayWebView.getSettings().setDomStorageEnabled(true);
        parent.mainActivity.overlayWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        parent.mainActivity.overlayWebView.getSettings().setSupportMultipleWindows(false);

        parent.mainActivity.overlayWebView.getSettings().setLoadWithOverviewMode(true);
        parent.mainActivity.overlayWebView.getSettings().setUseWideViewPort(true);
        parent.mainActivity.overlayWebView.getSettings().setBuiltInZoomControls(true);
        parent.mainActivity.overlayWebView.getSettings().setDisplayZoomControls(false);
        parent.mainActivity.overlayWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        parent.mainActivity.overlayWebView.getSettings().setAllowFileAccess(true);
        parent.mainActivity.overlayWebView.getSettings().setAllowFileAccessFromFileURLs(true);
        parent.mainActivity.overlayWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);

        parent.mainActivity.appendUserAgent(parent.mainActivity.overlayWebView);

        parent.mainActivity.overlayWebView.setDownloadListener(new ChildDownloadListener(this));
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            parent.mainActivity.overlayWebView.getSettings().setTextZoom(100);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            log(ERROR, "++ mChildWebView2 onCloseWindow ++");
            CookieManager.getInstance().setAcceptThirdPartyCookies(parent.mainActivity.overlayWebView, true);
            parent.mainActivity.overlayWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        parent.mainActivity.overlayWebView.addJavascriptInterface(parent.mainActivity.new JavascriptBridge(), "android");
        parent.mainActivity.overlayWebView.setWebChromeClient(new OverlayChromeClient(this, parent.mainActivity));
        parent.mainActivity.overlayWebView.setWebViewClient(new OverlayWebViewClient(this));

        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;

        MainActivity.webView2.setVisibility(View.GONE);
        ((FrameLayout) parent.mainActivity.findViewById(R.id.fl_activity_child_container2)).addView(parent.mainActivity.overlayWebView);
        transport.setWebView(parent.mainActivity.overlayWebView);
        resultMsg.sendToTarget();
        log(ERROR, "-- onCreateWindow2 --");
        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        if (message.length() == 1) {
            result.confirm();
        } else {
            MainActivity.alertMessage = message;
            MainActivity.pendingJsResult = result;
            parent.mainActivity.showAlertDialog();
        }
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        parent.mainActivity.confirmMessage = message;
        parent.mainActivity.confirmJsResult = result;
        parent.mainActivity.showConfirmDialog();
        return true;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        log(ERROR, "++onShowFileChooser++");

        parent.mainActivity.filePathCallback = filePathCallback;

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        parent.mainActivity.cameraImageUri = AppUtils.createImageFile(MainActivity.appContext);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, parent.mainActivity.cameraImageUri);

        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");

        Intent chooserIntent = Intent.createChooser(i, "File Select");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePictureIntent});
        parent.mainActivity.startActivityForResult(chooserIntent, 10004);

        return true;
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsgs) {
        openFileChooser(uploadMsgs, "");
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        parent.mainActivity.fileCallback = uploadMsg;

        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        parent.mainActivity.startActivityForResult(Intent.createChooser(i, "File Chooser"), 10001);
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        openFileChooser(uploadMsg, "");
    }
}
