/*
 * Starts a system DownloadManager download for files requested from the overlay web view it is
 * attached to. It checks storage permission first, then resolves a file name in a background
 * MainActivity.FileNameResolveTask. On completion it builds and enqueues a request carrying the
 * page's cookies and user agent, shows a toast, and calls restorePreviousPage on the activity's
 * overlay view.
 */
package com.quavalio.powerapp.softener;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

/**
 The ChildDownloadListener class is a listener that is called when a download is started in the child web view and
 initiates the download process using the DownloadManager class.
 */
class ChildDownloadListener implements DownloadListener {

    // The creator of the child web view.
    final ChildChromeClient windowCreator;

    ChildDownloadListener(ChildChromeClient windowCreator) {
        this.windowCreator = windowCreator;
    }

    @Override
    public void onDownloadStart(String url, final String userAgent, final String contentDisposition, final String mimetype, long contentLength) {
        // S_V2 is API 32. On those versions, when WRITE_EXTERNAL_STORAGE is missing, the
        // permission is requested with code 1 and this download is dropped, so the user has to
        // start it again after granting.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            if (windowCreator.chromeClient.mainActivity.getApplicationContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                windowCreator.chromeClient.mainActivity.requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return;
            }
        }
        
        // Only spaces are encoded: "a b.pdf" becomes "a%20b.pdf", and all other characters pass
        // through unchanged.
        final String webUrl = url.replace(" ", "%20");

        // The name is looked up in the background; the request is built on the UI thread when it
        // is known (null when the lookup failed).
        AsyncTask<String, Void, String> fileNameResolveTask = new MainActivity.FileNameResolveTask() {
            @Override
            protected void onPostExecute(String guessFileName) {
                // A null name, or one whose hash code is zero, falls back to
                // URLUtil.guessFileName, which works from the Content-Disposition header, the URL
                // and the MIME type.
                if (guessFileName == null || guessFileName.hashCode() == 0) {
                    guessFileName = URLUtil.guessFileName(webUrl, contentDisposition, mimetype);
                }

                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(webUrl));
                request.setMimeType(mimetype);

                String cookies = CookieManager.getInstance().getCookie(webUrl);

                // The WebView's cookies for this URL are forwarded because the download manager
                // runs outside the WebView and would otherwise not send the page's session.
                request.addRequestHeader("Cookie", cookies);
                request.addRequestHeader("User-Agent", userAgent);
                request.setDescription("Downloading File");
                request.setTitle(guessFileName);

                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                // The same resolved name is used both as the notification title and as the file
                // name in the public Downloads directory.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, guessFileName);

                DownloadManager downloadManager = (DownloadManager) windowCreator.chromeClient.mainActivity.getSystemService(Context.DOWNLOAD_SERVICE);
                // If the service is unavailable, nothing is enqueued, but the toast and page
                // restore below still run.
                if (downloadManager != null) {
                    downloadManager.enqueue(request);
                }
                Toast.makeText(windowCreator.chromeClient.mainActivity.getApplicationContext(), windowCreator.chromeClient.mainActivity.getString(R.string.downloading_txt), Toast.LENGTH_LONG).show();

                windowCreator.chromeClient.mainActivity.overlayWebView.restorePreviousPage();
            }
        };
        fileNameResolveTask.execute(webUrl);
    }
}
