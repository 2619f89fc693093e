/*
 * Handles the OK button of the common alert dialog. It dismisses the dialog, opens siteUrl
 * followed by "m/" in a fixed browser package, finishes the activity and clears the alertShowing
 * flag; clicks on any other view do nothing.
 */
package com.quavalio.powerapp.softener;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.common.AppConfig;
import app.common.AppUtils;

class ChromeOpenClickListener implements View.OnClickListener {
    final MainActivity mainActivity;

    ChromeOpenClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.commonAlertDialog_okLayout) {
            AppUtils.dismissDialog();

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.siteUrl + "m/"));
            intent.setPackage("com.android.chrome");
            mainActivity.startActivity(intent);

            mainActivity.finish();
            MainActivity.alertShowing = false;
        }
    }
}
