/*
 * Handles each cloud push handed to this job service. It decodes the title and message and checks
 * the keyword, notification and quiet-window preferences. It stores the push in the local push
 * database, updates the badge and may post a system notification that opens
 * NotificationReceiveActivity. Pushes from the configured sender with type powerapp are either
 * keyword-filtered (stored by date, both flags Y) or regular (stored with time, status N, then
 * shown subject to the quiet window). Messages with no type and a retry command re-insert, re-flag
 * or insert a push.
 */
package com.quavalio.powerapp.softener;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import app.common.AppConfig;
import app.common.AppUtils;
import app.common.BadgeHelper;
import app.common.PrefStore;
import db.PushDbHelper;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The work runs on the JobIntentService worker thread, so the database and bitmap work in
 * onHandleWork does not block the UI thread.
 */
public class NotificationJobService extends JobIntentService {

  /**
   * The static save, update and resend helpers share this field. Each replaces it with a new
   * helper, opens it, makes one call and closes it, so no helper stays open between calls.
   */
  private static PushDbHelper pushDb;
  /**
   * Set for each push from the manager-time preferences (true when either time is empty), and
   * reset to true after each shown notification.
   */
  private boolean managerTimeAllowed;          // 매니저 시간 제한 여부값
  
  /**
   * Hour, minute and second of the daytime window. Pushes other than key 00 are shown only after
   * 08:01:00 and before 21:00:00 of the current day.
   */
  private static final int[] DAY_START_TIME   = {8, 1, 0};
  private static final int[] DAY_END_TIME     = {21, 0, 0};
  
  public NotificationJobService(){
      // The flag starts as allowed. For regular pushes, onHandleWork overwrites it before its only
      // read.
      managerTimeAllowed = true;
  }
  
  /**
   * 입력받은 메시지, 이미지주소데이터를 이용하여 Push 메시지 표시
   * @param context 컨텍스트
   * @param message 푸시 메시지 내용
   * @param imageUrl 푸시 이미지 주소
   * @param title 푸시 메시지 타이틀
   * @param pushKey 푸시 키값
   * @param options 알림 옵션
   */
  private void showNotification(Context context, String message, String imageUrl, String title, String pushKey, NotificationOptions options) {
    // Key 00 (after the |makepowerapp suffix is removed) ignores the daytime window. Any other key
    // outside 08:01–21:00 posts nothing at all.
    if (pushKey.replace("|makepowerapp", "").equals("00") || isWithinDaytime()) {

      if (title == null || title.isEmpty()) {
        title = context.getString(R.string.app_name);
      } else {
        // This runs only for a non-empty title. If the title names the user or the message holds a
        // personal tag, [NAME] in the title becomes the stored user name, or 고객 when none is
        // stored. The whole message is then replaced by a fixed prompt, so raw tags never appear
        // in the notification.
        if (title.indexOf("[NAME]") != -1
                || (message.indexOf("[NAME]") != -1)
                || (message.indexOf("[COUPON]") != -1)
                || (message.indexOf("[RESERVE]") != -1)
                || (message.indexOf("[POINT]") != -1)
                || (message.indexOf("[EMONEY]") != -1)) {
          String mUserName = new PrefStore(context).getString("PREF_USER_NAME", "");
          title = title.replace("[NAME]", mUserName == null || mUserName.isEmpty() ? "고객" : mUserName);

          message = "알림내용보기에서 내용을 확인하세요!";
        }
      }

      // A tap opens NotificationReceiveActivity with the raw key, suffix included.
      // FLAG_CANCEL_CURRENT cancels the earlier pending intent with request code 0, so only the
      // latest key is delivered.
      Intent intent = new Intent(context, NotificationReceiveActivity.class);
      intent.setAction(AppConfig.NOTIFICATION_ACTION);
      intent.putExtra("push_key", pushKey);
      PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      //푸시에 이미지가 등록되어 있을 경우는 받아오기
      Bitmap pushImage = AppUtils.getBitmapFromUrl(imageUrl);
      Bitmap picIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);

      String channelName = getString(R.string.app_name);
      // The channel id is the app name plus _1, so a different app name string means a different
      // channel.
      String channelId = getString(R.string.app_name) + "_1";
      String channelDescription = getString(R.string.app_name);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // A channel is built only when none exists with this id. Channel settings such as
        // vibration are fixed once it is created, so a later change to the vibration preference
        // does not reach an existing channel.
        if (notificationManager.getNotificationChannel(channelId) == null) {
          //Oreo 이후 Noti는 Channel이 존재해야 한다.
          NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
          if (options.useVibration) {
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100, 1000});
          } else {
            channel.enableVibration(false);
          }
          channel.setDescription(channelDescription);
          notificationManager.createNotificationChannel(channel);
        }

        // options.apply is not called on Android O and later. LED comes from the preference here,
        // vibration comes from the channel, and the sound and screen-wake preferences do nothing
        // on this branch.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(NotificationJobService.this, channelId);
        if (options.useLed) builder.setLights(0xffff4500, 2000, 5000);
        builder
                .setContentTitle(title)
                .setSmallIcon(R.drawable.noti_bell)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(contentIntent) //Clickable
                .setTicker(message)
                .setVibrate(new long[]{100, 1000});

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          builder.setSmallIcon(R.drawable.noti_bell);
          builder.setLargeIcon(picIcon);
          builder.setColor(Color.parseColor("#7A7A7A"));
        }

        // Callers pass the push url as the image address. A non-null bitmap switches to the
        // expanded picture style, which repeats the title and uses the message as its summary.
        if (pushImage != null) {
          NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
          style.setBigContentTitle(title);
          style.setSummaryText(message);
          style.bigPicture(pushImage);
          builder.setStyle(style);
        }

        // The fixed id 100 makes each new push replace the previous notification instead of
        // stacking.
        notificationManager.notify(100, builder.build());
      } else {
        // Before Android O there is no channel, so LED, vibration, sound and screen wake all come
        // from options.apply, and the notification gets the highest priority.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setTicker(message)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          builder.setSmallIcon(R.drawable.noti_bell);
          builder.setLargeIcon(picIcon);
          builder.setColor(Color.parseColor("#7A7A7A"));
        }

        if (pushImage != null) {
          NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
          style.setBigContentTitle(title);
          style.setSummaryText(message);
          style.bigPicture(pushImage);
          builder.setStyle(style);
        }

        builder = options.apply(context, builder);
        builder.setContentIntent(contentIntent);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);

        notificationManager.notify(100, builder.build());
      }
    }
  }

  /**
   * 입력받은 푸시 정보를 수신 일시와 함께 Push Database에 저장
   * @param context 컨텍스트
   * @param message 푸시 메시지 내용
   * @param url 푸시와 연동된 링크주소
   * @param title 푸시 메시지 타이틀
   * @param pushKey 푸시 키값
   */
  private static void savePushWithTime(Context context, String message, String url,
                                       String title, String pushKey, String loadUrl, String ctp, String recvYn, String statusYn) {
    // The yyy pattern still prints the full year in SimpleDateFormat. This variant keeps hours,
    // minutes and seconds and is used for regular pushes, while savePushWithDate stores only the
    // day.
    SimpleDateFormat formatter= new SimpleDateFormat("yyy/MM/dd HH:mm:ss");
    Date currentTime = new Date(System.currentTimeMillis());
    String dTime = formatter.format(currentTime);
    pushDb = new PushDbHelper(context);
    pushDb.open();
    pushDb.insertPush(message, title, url, dTime, pushKey, loadUrl, ctp, recvYn, statusYn);
    pushDb.close();
  }

  /**
   * 입력받은 푸시 정보를 수신 날짜와 함께 Push Database에 저장
   * @param context 컨텍스트
   * @param message 푸시 메시지 내용
   * @param url 푸시와 연동된 링크주소
   * @param title 푸시 메시지 타이틀
   * @param pushKey 푸시 키값
   */
  private static void savePushWithDate(Context context, String message, String url,
                                       String title, String pushKey, String loadUrl, String ctp, String recvYn, String statusYn) {
    // The day-only stamp is used for keyword-filtered pushes and for the ins command.
    SimpleDateFormat formatter= new SimpleDateFormat("yyy/MM/dd");
    Date currentTime = new Date(System.currentTimeMillis());
    String dTime = formatter.format(currentTime);
    pushDb = new PushDbHelper(context);
    pushDb.open();
    pushDb.insertPush(message, title, url, dTime, pushKey, loadUrl, ctp, recvYn, statusYn);
    pushDb.close();
  }
  
  /**
   * 푸시 메시지를 받아볼 수 있는 기본시간인지를 확인하는 메소드
   * 기본시간은 오전 8시 1분 - 오후 9시 0분 까지.
   * 받을 수 있는 시간대에만 푸시 메시지를 받도록 한다.
   * @return 기본시간 여부
   */
  private static boolean isWithinDaytime(){
    // Both bounds are built from today's date, so the window never crosses midnight, and after and
    // before are strict. For example, at 07:30 or 21:30 this returns false, and at 12:00 it
    // returns true.
    Calendar now = Calendar.getInstance();
    Calendar startTime = Calendar.getInstance();
    startTime.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), DAY_START_TIME[0], DAY_START_TIME[1], DAY_START_TIME[2]);

    Calendar endTime = Calendar.getInstance();
    endTime.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), DAY_END_TIME[0], DAY_END_TIME[1], DAY_END_TIME[2]);

    return now.after(startTime) && now.before(endTime);
  }
  
  /**
   * 설정한 방해금지 설정시간대를 현재시간과 비교 체크하는 메소드
   * @param mManagerStartTime 시작시간
   * @param mManagerEndTime 종료시간
   * @return 현재시간이 시작시간과 종료시간 범위 밖인지 결과값
   */
  private boolean isOutsideManagerTime(String mManagerStartTime, String mManagerEndTime){
    // Expects each time as hour:minute. Fields past the second are ignored.
    Calendar now = Calendar.getInstance();
    
    String [] mManagerStartArray = mManagerStartTime.split(":");
    String [] mManagerEndArray = mManagerEndTime.split(":");
    String startHour = null;
    String startMinute = null;
    String endHour = null;
    String endMinute = null;
    
    // A single leading zero is dropped by keeping only the second character: 08 becomes 8 and 00
    // becomes 0.
    for(int i=0; i<mManagerStartArray.length; i++) {
      if(i==0){
        startHour = mManagerStartArray[0];
        if(startHour.startsWith("0")){
          startHour = startHour.substring(1,2);
        }
      }else{
        startMinute = mManagerStartArray[1];
        if(startMinute.startsWith("0")){
          startMinute = startMinute.substring(1,2);
        }
      }
    }
    
    for(int i=0; i<mManagerEndArray.length; i++) {
      if(i==0){
        endHour = mManagerEndArray[0];
        if(endHour.startsWith("0")){
          endHour = endHour.substring(1,2);
        }
      }else{
        endMinute = mManagerEndArray[1];
        if(endMinute.startsWith("0")){
          endMinute = endMinute.substring(1,2);
        }
      }
    }

    // Seconds are ignored on both sides, so the comparison works at minute resolution.
    int hour = now.get(Calendar.HOUR_OF_DAY);
    int min = now.get(Calendar.MINUTE);
    long mCurTime = toSeconds(hour, min);
    long mStartTime = toSeconds(Integer.parseInt(startHour), Integer.parseInt(startMinute));
    long mEndTime = toSeconds(Integer.parseInt(endHour), Integer.parseInt(endMinute));
    
    // A window that crosses midnight (start after end) is outside only between the end and the start.
    if (mStartTime > mEndTime) {
      // Example for 22:00–07:00: start is 79200 and end is 25200. At 12:00 (43200) this returns
      // true, so the push may show. At 23:00 (82800) it returns false.
      return mStartTime > mCurTime && mEndTime < mCurTime;
    }
    // Same-day example for 09:00–18:00 (32400–64800): true before 09:00 or after 18:00. A time
    // equal to either bound counts as inside. When start equals end, only that one minute is
    // inside.
    return mStartTime > mCurTime || mEndTime < mCurTime;
  }
  
  /**
   * Badge Broadcast 를 날리는 메소드
   * @param context Application Context
   */
  private void sendBadgeBroadcast(Context context) {
    if(this.getApplication() != null){
      ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
      String topActivity = "";
      // The top package comes from the task list on Android Q and later, and from the process list
      // before that. The null check below allows either to return null.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        topActivity = AppUtils.getTopTaskPackage(am);
      }else{
        topActivity = AppUtils.getTopProcessPackage(am);
      }

      boolean appInForeground = AppUtils.isAppInForeground(context);
      // The broadcast goes out when this app is in the foreground or on top.
      if((topActivity != null && topActivity.equals(context.getPackageName())) || appInForeground) {
        Intent badgeIntent = new Intent("com.quavalio.powerapp.softener.pushbadge");
        sendBroadcast(badgeIntent);
      }
    }
  }
  
  /**
   * 수신처리된 푸시의 수신결과 상태값을 변경하는 수신 확인 메소드
   * @param context Activity Context
   * @param pushKey 푸시키값
   * @param pushStatus 결과상태값
   */
  private static void updatePushStatus(Context context, String pushKey, String pushStatus){
    // Sets the stored status flag of the push with this key. The del_n command passes N and del_y
    // passes Y.
    pushDb = new PushDbHelper(context);
    pushDb.open();
    pushDb.updateFlag(pushKey, pushStatus);
    pushDb.close();
  }

  /**
   * 재전송요청된 푸시 메시지를 DB에 INSERT 하는 메소드
   * @param context Activity Context
   * @param message 푸시 메시지 내용
   * @param title 푸시 메시지 타이틀
   * @param pushKey 푸시 키값
   * @param pushUrl 푸시와 연동된 딥링크 주소
   * @param pushLoadUrl 푸시와 연동된 링크 주소값
   */
  private static void resendPush(Context context, String message, String title, String pushKey, String pushUrl, String pushLoadUrl) {
    // Stores the push through insertRetry rather than insertPush, with no date or flags. Used for
    // the re command.
    pushDb = new PushDbHelper(context);
    pushDb.open();
    pushDb.insertRetry(message, title, pushKey, pushUrl, pushLoadUrl);
    pushDb.close();
  }
  
  /**
   * Only non-empty extras of the GCM message type are handled. Any other type is logged and
   * ignored.
   */
  @Override
  protected void onHandleWork(Intent intent) {
    Context mContext = getBaseContext();
    Bundle extras = intent.getExtras();

    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
    String messageType = gcm.getMessageType(intent);
    AppUtils.log(AppUtils.LogLevel.ERROR, "GCMIntentService received message type : " + messageType);

    if (!extras.isEmpty()) {
      if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

        String mFrom = intent.getStringExtra("from");
        String mType = intent.getStringExtra("type");
        String mMessage = intent.getStringExtra("message");
        String mTitle = intent.getStringExtra("title");
        String mUrl = intent.getStringExtra("url");
        String mKey = intent.getStringExtra("key");
        String mLoadUrl = intent.getStringExtra("load_url");
        String mCTP = intent.getStringExtra("ctp");
        String mRetry = intent.getStringExtra("retry");

        AppUtils.log(AppUtils.LogLevel.DEBUG, "==>mKey :" + mKey);
        AppUtils.log(AppUtils.LogLevel.DEBUG, "==>mUrl :" + mUrl);
        AppUtils.log(AppUtils.LogLevel.DEBUG, "==>mLoadUrl :" + mLoadUrl);
        AppUtils.log(AppUtils.LogLevel.DEBUG, "==>mMessage :" + mMessage);
        AppUtils.log(AppUtils.LogLevel.DEBUG, "==>mTitle :" + mTitle);
        AppUtils.log(AppUtils.LogLevel.DEBUG, "==>mCTP :" + mCTP);
        AppUtils.log(AppUtils.LogLevel.DEBUG, "==>mRetry :" + mRetry);

        //푸시 메시지 타이틀 및 내용 디코딩
        try {
          // Title and message arrive URL-encoded in EUC-KR. A missing message throws before the
          // title line, so the title then stays as received.
          mMessage = URLDecoder.decode(mMessage, "EUC-KR");
          mTitle = URLDecoder.decode(mTitle, "EUC-KR");
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        } catch (NullPointerException e) {
          e.printStackTrace();
        }

        // mOptions serves only the keyword branch. The regular branch builds its own options from
        // the same preferences below.
        PrefStore mPrefStore = new PrefStore(NotificationJobService.this);
        String mAlimValue = mPrefStore.getString("PREF_ALIM_VALUE", "Y");
        String mAlimKeywordValue = null;
        mAlimKeywordValue = new PrefStore(mContext).getString("PREF_ALIM_KEYWORD_TOGGLE", null);

        /**
         * Noti mOptions
         */
        NotificationOptions mOptions = new NotificationOptions();
        mOptions.useLed = mPrefStore.getBoolean("PREF_LED_VALUE", true);
        mOptions.useVibration = mPrefStore.getBoolean("PREF_VIBRATION_VALUE", true);
        mOptions.useSound = mPrefStore.getBoolean("PREF_SOUND_VALUE", true);
        mOptions.useScreen = mPrefStore.getBoolean("PREF_SCREEN_VALUE", true);

        // The keyword list is comma-separated, and empty entries are skipped. len is set before
        // the key is read, so any stored list with at least one entry sends sender/powerapp pushes
        // into the keyword branch, matched or not.
        String keywordsTemp = new PrefStore(mContext).getString("PREF_ALIM_KEYWORD", null);
        String[] keywordsArr = null;
        int len = 0;
        boolean keywordMatched = false;
        if (keywordsTemp != null) {
          keywordsArr = keywordsTemp.split(",");
          if (keywordsArr != null) {
            try {
              len = keywordsArr.length;
              if (len > 0) {
                // Throws NullPointerException when the key is missing; the surrounding catch then
                // leaves keywordMatched false.
                String mpushKeyCheck = mKey.replace("|makepowerapp", "");
                if (mpushKeyCheck != null && mpushKeyCheck.equals("00") && mCTP != null && mCTP.equals("Y")) {
                  keywordMatched = false;
                } else {
                  // The first keyword found in the title or the message ends the search. Matching
                  // is a case-sensitive substring test.
                  for (int i = 0; i < len; i++) {
                    String keyword = keywordsArr[i];
                    if (keyword != null && keyword.length() != 0 && mTitle != null && mMessage != null) {
                      if (mTitle.contains(keyword) || mMessage.contains(keyword)) {
                        keywordMatched = true;
                        break;
                      }
                    }
                  }
                }
              }
            } catch (java.lang.NullPointerException e) {
              e.printStackTrace();
            }
          }
        }

        //키워드처리: 설정된 발신자의 powerapp 푸시만 (재발송/상태 명령과 다른 발신자는 아래에서 처리)
        if (len > 0 && mFrom != null && mFrom.equals(AppConfig.SENDER_ID) && "powerapp".equals(mType)) {
          // This branch never reads the quiet-window preferences. A matched push is shown only
          // when notifications are on, and then still only within the daytime window. Unmatched
          // pushes only send the badge broadcast.
          if (keywordMatched) {
            if (mAlimValue.equals("Y")) {
              showNotification(mContext, mMessage, mUrl, mTitle, mKey, mOptions);
              sendBadgeBroadcast(mContext);
            } else {
              if (mAlimKeywordValue != null && mAlimKeywordValue.equals("on")) {
                sendBadgeBroadcast(mContext);
              }
            }
          } else {
            sendBadgeBroadcast(mContext);
          }
          // The push is stored after the notification decision, then the handler returns before
          // the final broadcast.
          AppUtils.updateBadgeCount(mContext);
          // Stored with recv_yn "Y" and status_yn "Y", marking it as a keyword-filtered push.
          savePushWithDate(mContext, mMessage, mUrl, mTitle, mKey, mLoadUrl, mCTP, "Y", "Y");
          return;
        } else {
          if (mFrom != null && mType != null) {
            if (mFrom.equals(AppConfig.SENDER_ID) && mType.equals("powerapp")) {

              // A missing title (decoding leaves null in place) or an empty one gets the app name.
              if (mTitle == null || mTitle.isEmpty()) {
                mTitle = mContext.getString(R.string.app_name);
              }
              AppUtils.updateBadgeCount(mContext);
              // Regular pushes are stored before the notification decision. The quiet window and
              // the notification switch therefore hide only the notification, never the list
              // entry.
              savePushWithTime(mContext, mMessage, mUrl, mTitle, mKey, mLoadUrl, mCTP, "Y", "N");

              String mpushKey = mKey.replace("|makepowerapp", "");
              // Keys other than 00 and location are parsed as integers. A key of -1 or more with
              // no ctp is kept in PREF_BADGE_PUSH_LOG, which the stats task in
              // NotificationReceiveActivity checks and clears.
              if (!mpushKey.equals("00") && !mpushKey.equals("location") && (mCTP == null || mCTP.isEmpty()) && Integer.parseInt(mpushKey) > -2) {
                mPrefStore.putString("PREF_BADGE_PUSH_LOG", mpushKey);
              }

              String mManagerValue = mPrefStore.getString("PREF_MANAGER_VALUE", "Y");
              String mManagerStartTime = mPrefStore.getString("PREF_MANAGER_START_VALUE", "");
              String mManagerEndTime = mPrefStore.getString("PREF_MANAGER_END_VALUE", "");

              if (!mManagerStartTime.isEmpty() && !mManagerEndTime.isEmpty()) {
                managerTimeAllowed = isOutsideManagerTime(mManagerStartTime, mManagerEndTime);
              } else {
                // With either time empty, every time is allowed.
                managerTimeAllowed = true;
              }

              NotificationOptions options = new NotificationOptions();
              options.useLed = mPrefStore.getBoolean("PREF_LED_VALUE", true);
              options.useVibration = mPrefStore.getBoolean("PREF_VIBRATION_VALUE", true);
              options.useSound = mPrefStore.getBoolean("PREF_SOUND_VALUE", true);
              options.useScreen = mPrefStore.getBoolean("PREF_SCREEN_VALUE", true);

              AppUtils.log(AppUtils.LogLevel.DEBUG, "mAlimValue : " + mAlimValue + ", mManagerValue : " + mManagerValue);
              // Shown when notifications are on and either the quiet-window setting is not Y or
              // the current minute is outside the window. The flag is reset only after
              // showNotification has been called.
              if (mAlimValue.equals("Y")) {
                if (!mManagerValue.equals("Y") || managerTimeAllowed) {
                  showNotification(mContext, mMessage, mUrl, mTitle, mKey, options);
                  managerTimeAllowed = true;
                }
              }
            } else {
              return;
            }
          } else {
            // Messages without a sender or a type end up here. With no retry command, only a badge
            // refresh runs, and only when the package looked up below is installed.
            if (mRetry == null) {
              boolean samsungBadge = false;
              try {
                mContext.getPackageManager().getPackageInfo("com.samsung.android.sm", PackageManager.GET_META_DATA);
                samsungBadge = true;
              } catch (PackageManager.NameNotFoundException e) {
              }

              if (samsungBadge) {
                BadgeHelper.refresh(this);
              }
              return;
            } else if (mType == null && mRetry.equals("re")) {
              resendPush(NotificationJobService.this, mMessage, mTitle, mKey, mUrl, mLoadUrl);
              return;
            } else if (mType == null && mRetry.equals("del_n")) {
              updatePushStatus(NotificationJobService.this, mKey, "N");
              return;
            } else if (mType == null && mRetry.equals("del_y")) {
              updatePushStatus(NotificationJobService.this, mKey, "Y");
              return;
            } else if (mType == null && mRetry.equals("ins")) {
              // ins stores the push like a keyword-filtered one (by date, both flags Y). Unlike
              // the other commands, it goes on to the badge broadcast below.
              String mpushKey = mKey.replace("|makepowerapp", "");
              if (!mpushKey.equals("00") && !mpushKey.equals("location") && (mCTP == null || mCTP.isEmpty()) && Integer.parseInt(mpushKey) > -2) {
                mPrefStore.putString("PREF_BADGE_PUSH_LOG", mpushKey);
              }
              AppUtils.updateBadgeCount(mContext);
              savePushWithDate(mContext, mMessage, mUrl, mTitle, mKey, mLoadUrl, mCTP, "Y", "Y");
            } else {
              return;
            }
          }
        }

        // Only regular sender/powerapp pushes and the ins command reach this line; every other
        // path has already returned.
        sendBadgeBroadcast(mContext);

      }
    }
  }
  
  /**
   * 시, 분 값을 초로 환산해주는 메소드
   * @param hour 시간
   * @param minute 분
   * @return 환산된 초값
   */
  public int toSeconds(int hour, int minute){
    // Example: toSeconds(21, 0) is 75600 and toSeconds(8, 1) is 28860. Valid clock times stay
    // below 86400.
    return ((hour * 60) * 60) + (minute * 60);
  }
  
  /**
   * @see android.app.Service#onDestroy()
   */
  @Override
  public void onDestroy() {
    super.onDestroy();

  }
  
  /**
   * NotificationOptions
   */
  private class NotificationOptions {
    public boolean useLed;	/** LED 설정 */
    public boolean useVibration;	/** 진동 설정 */
    public boolean useSound;	/** 소리 설정 */
    public boolean useScreen;	/** 화면 설정 */
    
    private PowerManager.WakeLock wakeLock;
    
    public NotificationCompat.Builder apply(Context context, NotificationCompat.Builder builder) {
      // The lights are on for 2000 ms and off for 5000 ms. Vibration and sound use the default
      // pattern and the default notification ringtone.
      if(useLed) builder.setLights(0xffff4500, 2000, 5000);
      if(useVibration) builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
      if(useSound) builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
      if(useScreen) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The screen wakes when the notification is built, before notify is called. Each call
        // replaces the wakeLock field, and the timeout releases the lock without using that field.
        wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "myapp:mywakelocktag");
        // 화면을 깨우고 500ms 후 자동 해제
        wakeLock.acquire(500);
      }
      return builder;
    }
  }
}
