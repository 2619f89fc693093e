/*
 * Handles a tap on a push notification. It lowers the stored badge count by one and records the
 * push key. It starts a background stats report, which posts only when a logged push is pending.
 * It then relaunches IntroActivity as a direct link and closes itself. Started with any other
 * action, it stays open on its layout.
 */
package com.quavalio.powerapp.softener;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import app.common.ApiClient;
import app.common.AppConfig;
import app.common.AppUtils;
import app.common.PrefStore;
import app.common.SessionManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class NotificationReceiveActivity extends Activity {
	
	private String pushKey;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.noti_activity);
		Intent intent = getIntent();
		AppUtils.log(AppUtils.LogLevel.ERROR, "intent action : " + intent.getAction());
    if (intent.getAction().equals(AppConfig.NOTIFICATION_ACTION)) {
			decrementBadgeCount(NotificationReceiveActivity.this); //배지카운트 감소
			AppUtils.log(AppUtils.LogLevel.ERROR, "push : " + intent.getDataString());

			pushKey = intent.getStringExtra("push_key");
			pushKey = pushKey.replace("|makepowerapp", "");

      boolean isLocation = pushKey.equals("location");

      // Only numeric keys of -1 or more count for stats; "00", "location" and other non-numeric
      // keys are skipped.
      if (!pushKey.equals("00") && !isLocation && pushKey.matches("-?\\d+") && Integer.parseInt(pushKey) > -2) {
        PrefStore mPrefStore = new PrefStore(NotificationReceiveActivity.this);
        // Stores this key with the current time before the stats task starts.
        mPrefStore.putString("PREF_ONETIME_RKEY_VALUE", pushKey);
        mPrefStore.putString("PREF__ONETIME__RKEY_INPUT_TIME", AppUtils.getCurrentTime("yyyy-MM-dd HH:mm:ss"));

        PushStatsTask pushStatsTask = new PushStatsTask();
        // setup must run before execute, because onPreExecute builds its PrefStore from the
        // context set here.
        pushStatsTask.setup(pushKey, NotificationReceiveActivity.this); // 전달변수 세팅
        pushStatsTask.execute(AppConfig.pushStatsUrl);//ANR 화면 처리를 위해서 AsyncTask

        mPrefStore.putBoolean("PREF_STATICINIT", true);
      }

			// Whatever the lookup returns, the same IntroActivity launch follows. The result only
			// changes what is logged.
			TopAppInfo topActivity = null;
			ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				topActivity = this.getTopTaskInfo(am);
			}else{
				topActivity = this.getTopAppInfo(am);
			}

			if (topActivity == null) {
				AppUtils.log(AppUtils.LogLevel.ERROR, "topActivity : null");
				Intent launchIntetn = new Intent();
        launchIntetn.setClass(NotificationReceiveActivity.this, IntroActivity.class);
				// CLEAR_TOP with NEW_TASK lets this launch bring IntroActivity to the front of its
				// task and clear the activities above it. noticlick carries the tap time as
				// yyyyMMddHHmmss.
				launchIntetn.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				launchIntetn.putExtra("direct_link", "Y");
        launchIntetn.putExtra("noticlick", AppUtils.getCurrentTime("yyyyMMddHHmmss"));
				startActivity(launchIntetn);
				finish();
				return;
			}

			AppUtils.log(AppUtils.LogLevel.ERROR, "topActivity : " + topActivity.packageName);

			Intent launchIntent = null;
			if (topActivity.packageName.equals("com.quavalio.powerapp.softener")) {
				launchIntent = new Intent();
			} else {
				AppUtils.log(AppUtils.LogLevel.ERROR, "ELSE!!");
				launchIntent = new Intent();
			}

			launchIntent.setClass(NotificationReceiveActivity.this, IntroActivity.class);
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			launchIntent.putExtra("direct_link", "Y");
      launchIntent.putExtra("noticlick", AppUtils.getCurrentTime("yyyyMMddHHmmss"));
			startActivity(launchIntent);
			finish();
		}
	}
  
  /**
   * Example: a stored count of 3 becomes 2, 0 stays 0, and max raises a negative value to 0. The
   * new count is written back and sent to the launcher badge.
   */
  private void decrementBadgeCount(Context context) {
    PrefStore mPrefStore = new PrefStore(context);
    int count = mPrefStore.getInt("PREF_BADGE_COUNT", 0);
    if(count > 0 ) count -= 1;
    count = Math.max(count, 0);
    mPrefStore.putInt("PREF_BADGE_COUNT", count);

    AppUtils.setBadgeCount(context, count);
  }
  
  /**
   * Runs onPreExecute, then doInBackground, then onPostExecute. result carries the pending-log
   * check from the first step into the second.
   */
  public static class PushStatsTask extends AsyncTask<String, Void, Boolean> {
    private boolean result;
    private String pushKey;
    private PrefStore mPrefStore;
    private Context context;
    
    @Override
    protected Boolean doInBackground(String... params) {
      
      // Posts only when PREF_BADGE_PUSH_LOG was non-empty. The key sent is the one given to setup,
      // not the logged value.
      if(result){
        ApiClient apiClient = new ApiClient();

        String url = params[0];
        AppUtils.log(AppUtils.LogLevel.ERROR, ">>>> url <<<<<<" + url);
        
        List<NameValuePair> params2 = new ArrayList<NameValuePair>();
        params2.add(new BasicNameValuePair("shop_id", AppConfig.shopId));
        params2.add(new BasicNameValuePair("skey", pushKey));
        params2.add(new BasicNameValuePair("os", "ANDROID"));
  
        String userId = new PrefStore(context).getString("PREF_USER_ID", "");
        if (userId == null || userId.length() == 0) userId = "";

        // The user id is sent twice: raw as userId and URL-encoded as user_id. A missing id is
        // sent as an empty string.
        params2.add(new BasicNameValuePair("userId", userId));
        String UrlUserId = URLEncoder.encode(userId);
        params2.add(new BasicNameValuePair("user_id", UrlUserId));
        AppUtils.log(AppUtils.LogLevel.ERROR, ">>>> params2 <<<<<<" + params2);
  
        String jsonStr = apiClient.post(url, 2, params2);
        AppUtils.log(AppUtils.LogLevel.ERROR, ">>>> jsonStr <<<<<<" + jsonStr);
        
        // Any non-null response counts as success; its content is not inspected.
        if (jsonStr != null) {
          result = true;
        } else {
          result = false;
        }
      }
      
      return Boolean.valueOf(result);
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
      AppUtils.log(AppUtils.LogLevel.ERROR, "result :" + result);
      if(result){
        // Clearing the log stops later taps from posting until NotificationJobService stores a new
        // key.
        mPrefStore.putString("PREF_BADGE_PUSH_LOG", "");
      }
    }
    
    public void setup(String pushKey, Context context){
      this.pushKey = pushKey;
      this.context = context;
    }
    
    @Override
    protected void onPreExecute() {
      mPrefStore = new PrefStore(context);
      String mPushTemp = mPrefStore.getString("PREF_BADGE_PUSH_LOG", "");

      result = !mPushTemp.equals("");
    }
  }
  
  private TopAppInfo getTopTaskInfo(ActivityManager am) {
    // getRunningTasks(1) yields at most the top task. isForeground is true only when its top
    // activity is PushHistoryActivity.
    List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);
    if (runningTaskInfos == null || runningTaskInfos.size() == 0)
      return null;
    ComponentName topActivity = runningTaskInfos.get(0).topActivity;
    TopAppInfo topAppInfo = new TopAppInfo();
    topAppInfo.packageName = topActivity.getPackageName();
    AppUtils.log(AppUtils.LogLevel.ERROR, "topRunningTaskInfo.mPackage :" + topAppInfo.packageName);
    topAppInfo.isForeground = false;
    
    String mTempPackage = topActivity.getClassName();
    
    if(mTempPackage.equals("com.quavalio.powerapp.softener.PushHistoryActivity")){
      topAppInfo.isForeground = true;
    }
    
    return topAppInfo;
  }
  
  /** 실행 중인 첫 번째 프로세스로 최상위 App 정보를 가져오는 메소드
   *
   * @param am ActivityManager
   * @return 포어그라운드 프로세스의 정보, 없으면 null
   */
  private TopAppInfo getTopAppInfo(ActivityManager am) {
      // Only the first listed process is checked, and null is returned unless it has foreground
      // importance. Its process name serves as the package name.
      List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
      if (list == null || list.size() == 0) return null;

      ActivityManager.RunningAppProcessInfo info = list.get(0);

      TopAppInfo tai = new TopAppInfo();
      if(info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
          tai.packageName = info.processName;
          tai.isForeground = SessionManager.getInstance().isForeground();
          return tai;
      }
      return null;
  }
  
  /**
   * 최상위 App 정보를 저장하는 객체.
   *
   */
  private class TopAppInfo {
      String packageName; // 현재 실행 중인 package명
      boolean isForeground; // App 실행 상태

  }
  
}
