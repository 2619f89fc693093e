package com.quavalio.powerapp.softener;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.common.AppUtils;

/**
 The OverlayChromeClient class extends the FullscreenChromeClient class and implements the behavior of the child (popup) web view.
 */
class OverlayChromeClient extends MainActivity.FullscreenChromeClient {

    // The creator of the child web view.
    final ChildChromeClient windowCreator;

    OverlayChromeClient(ChildChromeClient windowCreator, Activity activity){
        // Qualified super call: FullscreenChromeClient is an inner class of MainActivity, so it
        // needs the enclosing MainActivity instance.
        windowCreator.chromeClient.mainActivity.super(activity);

        this.windowCreator = windowCreator;
    }

    /*
    This method is called when the popup window is closed.
    */
    @Override
    public void onCloseWindow(WebView window) {
        // Logged at ERROR level so the close is visible in filtered logs.
        AppUtils.log(AppUtils.LogLevel.ERROR, "++ onCloseWindow2 ++");

        // The base handler runs first; the views are switched and the popup is destroyed only
        // after it.
        super.onCloseWindow(window);

        /*
        The main webview is shown again, the child webview is removed from its container and destroyed.
        */
        windowCreator.chromeClient.mainActivity.jsWebView.setVisibility(View.VISIBLE);  //웹 뷰 표시
        ((FrameLayout) windowCreator.chromeClient.mainActivity.findViewById(R.id.fl_activity_child_container2)).removeView(windowCreator.chromeClient.mainActivity.overlayWebView);

        // Destroy follows removeView, and a destroyed view cannot be reused, so a new popup needs
        // a new web view.
        windowCreator.chromeClient.mainActivity.overlayWebView.destroy();
        // Cleared so the state no longer reports an open child window.
        windowCreator.chromeClient.mainActivity.overlayWindowOpen = false;

        AppUtils.log(AppUtils.LogLevel.ERROR, "-- onCloseWindow2 --");
    }

    /*
    This method is called when a JavaScript alert message is displayed.
    A message of a single character is confirmed at once.
    */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // One-character alerts are confirmed at once without a dialog; result must always be
        // confirmed or cancelled, or the page's script stays blocked.
        if(message.length() == 1){
            result.confirm();
        } else {
            /*
            The alert message and the JsResult are stored and the app's own alert dialog is shown.
            */
            MainActivity.alertMessage = message;
            // These statics are shared with the main window's alerts, so only the latest alert's
            // result is held.
            MainActivity.pendingJsResult = result;

            // The OK button in showAlertDialog confirms this result and clears alertShowing.
            windowCreator.chromeClient.mainActivity.showAlertDialog();
        }
        // Returning true tells the web view the app handles the dialog itself.
        return true;
    }

    /*
    This method is called when a JavaScript confirm message is displayed.
    The message and the JsResult are stored and the app's own confirm dialog is shown.
    */
    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        // The dialog handler confirms or cancels this result later; it must do one of them for the
        // page to continue.
        windowCreator.chromeClient.mainActivity.confirmMessage = message;
        // showConfirmDialog answers this result with confirm or cancel, depending on the button
        // pressed.
        windowCreator.chromeClient.mainActivity.confirmJsResult = result;

        windowCreator.chromeClient.mainActivity.showConfirmDialog();

        return true;
    }

    // File upload callback: offers a file chooser together with the camera.
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
            FileChooserParams fileChooserParams) {
        AppUtils.log(AppUtils.LogLevel.ERROR, "++onShowFileChooser++");

        // Kept on the activity so onActivityResult can pass the chosen files back; request code
        // 10004 marks this path.
        windowCreator.chromeClient.mainActivity.filePathCallback = filePathCallback;

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes its photo to this URI; it is stored so the result can be returned if
        // the camera was picked instead of a file.
        windowCreator.chromeClient.mainActivity.cameraImageUri = AppUtils.createImageFile(MainActivity.appContext);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, windowCreator.chromeClient.mainActivity.cameraImageUri);

        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any type is offered, because the accept types in fileChooserParams are not applied.
        contentSelectionIntent.setType("*/*");

        Intent intent = Intent.createChooser(contentSelectionIntent, "File Select");
        // Adds the camera as an extra choice next to the content pickers.
        intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});

        // The activity receives the result, and its onActivityResult answers filePathCallback,
        // with null on cancel.
        windowCreator.chromeClient.mainActivity.startActivityForResult(intent, 10004);

        // Returning true commits this client to answering filePathCallback; if it is never
        // answered, later choosers do not open.
        return true;
    }

    // -- File upload callbacks without FileChooserParams. -- //
    @SuppressWarnings("unused")
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        // Older entry point with no type; forwards with an empty accept type.
        openFileChooser(uploadMsg, "");
    }

    @SuppressWarnings("unused")
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        // Single-file callback, answered through request code 10001 in the activity.
        windowCreator.chromeClient.mainActivity.fileCallback = uploadMsg;

        // This is the same picker as the newer path but without the camera, and only one URI comes
        // back.
        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("*/*");

        // onActivityResult answers this under request code 10001 with the picked URI, or null on
        // cancel or missing data.
        windowCreator.chromeClient.mainActivity.startActivityForResult(Intent.createChooser(contentSelectionIntent, "File Chooser"), 10001);
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        // The accept type and capture hints are dropped; every file type is offered.
        openFileChooser(uploadMsg, "");
    }
}
