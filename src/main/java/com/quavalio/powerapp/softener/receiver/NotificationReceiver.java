/*
 * Handles a notification broadcast. When the action matches the configured notification action, it
 * lowers the stored badge count and records a numeric push key in preferences. It then starts a
 * background task that posts the key to the stats URL. Last, it looks up what is in the foreground
 * (running tasks on Q and later, running processes before that) and launches IntroActivity in a
 * new task. The launched intent is the same whatever the lookup finds. PushStatsTask sends only
 * while a push log is pending in preferences, and it clears that log after any non-null reply.
 */
package com.quavalio.powerapp.softener.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import app.common.ApiClient;
import app.common.AppConfig;
import app.common.AppUtils;
import app.common.PrefStore;
import app.common.SessionManager;

import com.quavalio.powerapp.softener.IntroActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Push notification broadcast receiver
 *
 */

@Deprecated
public class NotificationReceiver extends BroadcastReceiver {
    /**
     * Key from the latest matching broadcast, with the "|makepowerapp" text removed.
     */
    private String pushKey;
    @Override
    public void onReceive(Context context, Intent intent) {
        AppUtils.log(AppUtils.LogLevel.ERROR, "intent action : " + intent.getAction());

        if( intent.getAction().equals(AppConfig.NOTIFICATION_ACTION) ) {

            // Runs before the key is checked, so every matching broadcast lowers the badge, even
            // when its key is skipped.
            decrementBadgeCount(context);

            AppUtils.log(AppUtils.LogLevel.ERROR, "push : " + intent.getDataString());

            // The intent must carry a push_key extra, since replace is called on it directly.
            pushKey = intent.getStringExtra("push_key");
            // For example "123|makepowerapp" becomes "123"; every occurrence is removed.
            pushKey = pushKey.replace("|makepowerapp", "");
            boolean isLocation = pushKey.equals("location");

            // "00", "location" and any other non-numeric key are skipped before parsing, so keys
            // reaching the stats call are integers of -1 or more.
            if (!pushKey.equals("00") && !isLocation && pushKey.matches("-?\\d+") && Integer.parseInt(pushKey) > -2) {
                // For example "7" and "-1" are stored and sent, while "-2" matches the pattern but
                // fails the greater-than-minus-two test.
                PrefStore prefs = new PrefStore(context);

                prefs.putString("PREF_ONETIME_RKEY_VALUE", pushKey);
                prefs.putString("PREF__ONETIME__RKEY_INPUT_TIME", AppUtils.getCurrentTime("yyyy-MM-dd HH:mm:ss"));

                PushStatsTask task = new PushStatsTask();
                task.setup(pushKey, context);
                // onReceive does not wait for the task; its outcome only decides whether the push
                // log is cleared.
                task.execute(new String[]{AppConfig.pushStatsReceiverUrl});

                // Set as soon as the task is started, whether or not the stats post later
                // succeeds.
                prefs.putBoolean("PREF_STATICINIT", true);
            }

            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            Intent newIntent = null;
            TopActivityInfo processInfo = null;

            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q  ){
                processInfo = findTopTask( am );
            }else{
                processInfo = findTopProcess( am );
            }


            // Null means no foreground entry was found.
            if( processInfo == null ){
                AppUtils.log(AppUtils.LogLevel.ERROR, "topActivity : null");
                newIntent = new Intent();
                newIntent.setClass(context, IntroActivity.class);
                // NEW_TASK is needed to start an activity from a receiver's context, which is not
                // an activity.
                newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                newIntent.putExtra("direct_link", "Y");
                // The click time is a fourteen-digit timestamp in the yyyyMMddHHmmss form.
                newIntent.putExtra("noticlick", AppUtils.getCurrentTime("yyyyMMddHHmmss"));
                context.startActivity(newIntent);
            }else {
                AppUtils.log(AppUtils.LogLevel.ERROR, "topActivity : " + processInfo.packageName);

                // Both branches start from an empty intent, and everything after this is the same.
                if( processInfo.packageName.equals("com.quavalio.powerapp.softener")) {
                    newIntent = new Intent();
                }else {
                    AppUtils.log(AppUtils.LogLevel.ERROR, "ELSE!!");
                    newIntent = new Intent();
                }
                newIntent.setClass(context, IntroActivity.class);
                newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                newIntent.putExtra("direct_link", "Y");
                newIntent.putExtra("noticlick", AppUtils.getCurrentTime("yyyyMMddHHmmss"));
                context.startActivity(newIntent);
            }
        }
    }


    /**
     * Lowers the stored count by one and floors it at zero, for example 3 becomes 2, 0 stays 0 and
     * a stored -4 becomes 0. It then saves the count and pushes it to the app badge.
     */
    private void decrementBadgeCount(Context context){

        PrefStore prefs = new PrefStore(context);

        int badgeCount = prefs.getInt("PREF_BADGE_COUNT", 0);

        if(badgeCount > 0) {
            badgeCount--;
        }

        if(badgeCount < 0) {
            badgeCount = 0;
        }

        prefs.putInt("PREF_BADGE_COUNT", badgeCount);
        AppUtils.setBadgeCount(context, badgeCount);
    }


    /**
     * Only the first process in the list is checked, and only if it is in the foreground. In that
     * case the push history flag comes from SessionManager's foreground state.
     */
    private TopActivityInfo findTopProcess(ActivityManager am){

            List<ActivityManager.RunningAppProcessInfo> pids = am.getRunningAppProcesses();

            if(pids == null || pids.size() == 0)
                return null;

            // Only the first process in the list is checked. It counts only if it is in the
            // foreground.
            ActivityManager.RunningAppProcessInfo pInfo = pids.get(0);
            TopActivityInfo processInfo = new TopActivityInfo();

            // Only a foreground process counts as the top activity
            if( pInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ){
                // The process name stands in for the package name, so it equals the package only
                // for a process with the default name.
                processInfo.packageName = pInfo.processName;
                processInfo.pushHistory = SessionManager.getInstance().isForeground();

                return processInfo;
            }

        return null;
    }


    /**
     * Asks for at most one task and reports its top activity's package. Push history is true only
     * when that activity is PushHistoryActivity, matched by its full class name.
     */
    private TopActivityInfo findTopTask(ActivityManager am){

            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);

            if( tasks == null || tasks.size() == 0) return null;

            ActivityManager.RunningTaskInfo topRunningTaskInfo = tasks.get(0);

            ComponentName topActivity = (topRunningTaskInfo).topActivity;

            TopActivityInfo processInfo = new TopActivityInfo();
            processInfo.packageName = topActivity.getPackageName();
            AppUtils.log(AppUtils.LogLevel.ERROR, "topRunningTaskInfo.mPackage :" + processInfo.packageName);
            processInfo.pushHistory = false;

            if( topActivity.getClassName().equals("com.quavalio.powerapp.softener.PushHistoryActivity")){
                processInfo.pushHistory = true;
            }

            return processInfo;
    }

    /**
     * Package found in the foreground and whether the push history screen is on top.
     */
    private class TopActivityInfo {
        String packageName;
        boolean pushHistory;
    }

    /**
     * Push Status tracker
     *
     */
    public static class PushStatsTask extends AsyncTask<String, Void, Boolean> {
        private String pushKey;
        private Context context;
        /**
         * Created in onPreExecute and read again in onPostExecute.
         */
        private PrefStore prefs;
        /**
         * First means a push log is pending, then whether the post got a reply.
         */
        private boolean succeeded;

        @Override
        protected Boolean doInBackground(String... args) {

            // With no pending log, no request is made and the task reports false.
            if (this.succeeded) {
                ApiClient apiclient = new ApiClient();
                String url = args[0];
                AppUtils.log(AppUtils.LogLevel.ERROR, ">>>> url <<<<<<" + url);
                List<NameValuePair> params2 = new ArrayList<NameValuePair>();

                params2.add(new BasicNameValuePair("shop_id", AppConfig.shopId));
                params2.add(new BasicNameValuePair("skey", this.pushKey));
                params2.add(new BasicNameValuePair("os", "ANDROID"));

                final PrefStore prefs = new PrefStore(context);

                String userId = prefs.getString("PREF_USER_ID", "");

                if (userId == null || userId.length() == 0) {
                    userId = "";
                }
                // The user id is sent twice, raw and URL-encoded; the one-argument encode uses the
                // platform charset, so "a b" is sent as "a+b".
                params2.add(new BasicNameValuePair("userId", userId));

                String encodedUserId = URLEncoder.encode(userId);
                params2.add(new BasicNameValuePair("user_id", encodedUserId));
                AppUtils.log(AppUtils.LogLevel.ERROR, ">>>> params2 <<<<<<" + params2);
                String json = apiclient.post(url, 2, params2);

                AppUtils.log(AppUtils.LogLevel.ERROR, ">>>> jsonStr <<<<<<" + json);
                // Any non-null reply counts as success, whatever its content.
                if (json != null) {
                    this.succeeded = true;
                } else {
                    this.succeeded = false;
                }
            }

            return this.succeeded;

        }

        @Override
        protected void onPostExecute(Boolean result) {
            AppUtils.log(AppUtils.LogLevel.ERROR, "result :" + result);

            // Clearing the log means later tasks skip the post until something sets the log again.
            if( result ) {
                prefs.putString("PREF_BADGE_PUSH_LOG", "");
            }
        }

        // Stats are only sent while a push log is pending
        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground and needs the context from setup.
            prefs = new PrefStore(context);
            String pushLog = prefs.getString("PREF_BADGE_PUSH_LOG", "");
            succeeded =  !pushLog.equals("");
        }

        /**
         * Must be called before execute, since onPreExecute and doInBackground use this context
         * and key.
         */
        public void setup(String pushKey, Context context) {
            this.pushKey = pushKey;
            this.context = context;
        }

    }
}
