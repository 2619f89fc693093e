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
 The ParentDownloadListener class is a listener that is called when a download is started in the main web view and
 initiates the download process using the DownloadManager class.
 */
class ParentDownloadListener implements DownloadListener {

    // The chrome client of the main web view.
    final MainChromeClient chromeClient;

    ParentDownloadListener(MainChromeClient chromeClient) {
        this.chromeClient = chromeClient;
    }

    /*
    This method is called when a download is started.

    On api-32 or lower, the permission to write to the external storage is requested first if it has not been granted,
    and the download is not started.

    It then resolves the file name of the webUrl and enqueues the download.
    */
    @Override
    public void onDownloadStart(String url, final String userAgent, final String contentDisposition, final String mimetype, long contentLength) {
        // Up to API 32 public Downloads needs WRITE_EXTERNAL_STORAGE; without it the download is
        // dropped and the user must start it again after granting.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            if (chromeClient.mainActivity.getApplicationContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Request code 1; the permission result is not tied back to this download.
                chromeClient.mainActivity.requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return;
            }
        }

        /*
        Spaces in the webUrl are replaced with %20.
        */
        final String webUrl = url.replace(" ", "%20");

        /*
        We resolve the file name of the webUrl in the background; the request is built on the UI
        thread when the name is known (null when the lookup failed).
        */
        AsyncTask<String, Void, String> fileNameResolveTask = new MainActivity.FileNameResolveTask() {
            @Override
            protected void onPostExecute(String guessFileName) {
                /*
                If no file name was resolved (null or empty, hashCode: 0), we will use the guessFileName method to get the file name.
                */
                if (guessFileName == null || guessFileName.hashCode() == 0) {
                    // Derives the name from the content-disposition header, the URL path or the MIME type.
                    guessFileName = URLUtil.guessFileName(webUrl, contentDisposition, mimetype);
                }

                /*
                We create a DownloadManager.Request object called request to describe how to download the file and where to save it.
                */
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(webUrl));
                request.setMimeType(mimetype);

                /*
                We add the cookies of the web view to download the file.
                */
                String cookies = CookieManager.getInstance().getCookie(webUrl);
                // Sends the web view's session cookies so downloads that need a login succeed; getCookie
                // may return null when no cookie is stored.
                request.addRequestHeader("Cookie", cookies);
                request.addRequestHeader("User-Agent", userAgent);
                request.setDescription("Downloading File");
                // The same name is used for the notification title and the saved file.
                request.setTitle(guessFileName);

                /*
                The download notification stays visible after the download is complete.
                */
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                /*
                The downloaded file is saved in Environment.DIRECTORY_DOWNLOADS on the external storage.
                */
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, guessFileName);

                /*
                We retrieve the DownloadManager instance and enqueue the request object to start the download.
                */
                DownloadManager downloadManager = (DownloadManager) chromeClient.mainActivity.getSystemService(Context.DOWNLOAD_SERVICE);
                // With no DownloadManager service nothing is enqueued, yet the toast below still appears.
                if (downloadManager != null) {
                    downloadManager.enqueue(request);
                }
                Toast.makeText(chromeClient.mainActivity.getApplicationContext(), chromeClient.mainActivity.getString(R.string.downloading_txt), Toast.LENGTH_LONG).show();

                // Leaves the page the download link navigated to, so the web view does not remain on a
                // blank download URL.
                chromeClient.mainActivity.jsWebView.restorePreviousPage();
            }
        };
        fileNameResolveTask.execute(webUrl);
    }
}
