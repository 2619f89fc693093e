package com.quavalio.powerapp.softener;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import app.common.AppConfig;
import app.common.AppUtils;
import app.common.BadgeHelper;
import app.common.PrefStore;
import db.PushDbHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("NewApi")
public class GCMIntentService extends com.google.android.gcm.GCMBaseIntentService {

	private boolean managerAllowsPush = true;
	private static PushDbHelper pushDb;

	/**
	 * Hour, minute and second, read in index order by isWithinNotifyHours; they are applied to
	 * today's date.
	 */
	private static final int[] notifyStart = {8, 1, 0};// 알림 허용 시작 시각 (08:01)
	private static final int[] notifyEnd = {21, 0, 0};// 알림 허용 종료 시각 (21:00)

	public GCMIntentService() {
		super();
	}

	/*
	 * Register this account/device pair within the server.
	 */
	@Override
	protected void onRegistered(Context context, String registrationId) {

		boolean isChanged = false;

		PrefStore prefs = new PrefStore(GCMIntentService.this);
		String savedToken = prefs.getString("PREF_TOKEN_VALUE", "");

		// 저장된 토큰과 비교해 토큰이 변경되었는지 체크
		if (savedToken.equals(registrationId)) {
			isChanged = false;
		} else {
			isChanged = true;
			prefs.putString("PREF_TOKEN_VALUE", registrationId);
		}

		// Both flags get the same value. uploadToken does nothing when the token is unchanged.
		uploadToken(context, registrationId, isChanged, isChanged);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {

		// API 26 이상에서는 여기서 처리하지 않음
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			JobIntentService.enqueueWork(context, NotificationJobService.class, 1000, intent); // NotificationJobService가 처리
			return;
		}

		if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			String senderId = intent.getStringExtra("from");
			String messageType = intent.getStringExtra("type");
			String mMessage = intent.getStringExtra("message");
			String mTitle = intent.getStringExtra("title");
			String mUrl = intent.getStringExtra("url");
			String mKey = intent.getStringExtra("key");
			String mLoadUrl = intent.getStringExtra("load_url");
			String mCTP = intent.getStringExtra("ctp");
			String mRetry = intent.getStringExtra("retry");

			AppUtils.log(AppUtils.LogLevel.DEBUG, "mKey :" + mKey);
			AppUtils.log(AppUtils.LogLevel.DEBUG, "mUrl :" + mUrl);
			AppUtils.log(AppUtils.LogLevel.DEBUG, "mLoadUrl :" + mLoadUrl);
			AppUtils.log(AppUtils.LogLevel.DEBUG, "mMessage :" + mMessage);
			AppUtils.log(AppUtils.LogLevel.DEBUG, "mTitle :" + mTitle);
			AppUtils.log(AppUtils.LogLevel.DEBUG, "mCTP :" + mCTP);
			AppUtils.log(AppUtils.LogLevel.DEBUG, "mRetry :" + mRetry);
			// 메세지 및 제목을 디코딩
			try {
				// The payload is URL-encoded in EUC-KR. If an extra is missing, the
				// NullPointerException is swallowed and the remaining values stay as received.
				mMessage = URLDecoder.decode(mMessage, "EUC-KR");
				mTitle = URLDecoder.decode(mTitle, "EUC-KR");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

			PrefStore prefs = new PrefStore(GCMIntentService.this);
			// Defaults to "Y" here, whereas sendPushToken reads the same key with default "N".
			String mAlimValue = prefs.getString("PREF_ALIM_VALUE", "Y");

			PrefStore prefstore_context = new PrefStore(context);
			String mAlimToggle = prefstore_context.getString("PREF_ALIM_KEYWORD_TOGGLE", null);

			NotificationOptions options = new NotificationOptions();
			options.ledEnabled = prefs.getBoolean("PREF_LED_VALUE", true);
			options.vibrationEnabled = prefs.getBoolean("PREF_VIBRATION_VALUE", true);
			options.soundEnabled = prefs.getBoolean("PREF_SOUND_VALUE", true);
			options.screenOn = prefs.getBoolean("PREF_SCREEN_VALUE", true);

			int keywordCount = 0;
			boolean hitKeyword = false;

			// 저장된 푸시 키워드 불러오기
			String settingKeywords = prefstore_context.getString("PREF_ALIM_KEYWORD", null);

			if (settingKeywords != null) {
				try {
					String [] splitKeywords = settingKeywords.split(",");
					if(splitKeywords != null){
						keywordCount = splitKeywords.length;
						if (keywordCount > 0) {
							// mKey is not null-checked. A null key throws here and is caught
							// below, leaving keywordCount already set above zero.
							String realKeyOnly = mKey.replace("|makepowerapp", "");
							// 키가 00이고 CTP가 Y인 푸시는 키워드 매칭에서 제외
							if (realKeyOnly != null && realKeyOnly.equals("00") && mCTP != null && mCTP.equals("Y")){
								hitKeyword = false;
							}else{
								for(int countN = 0 ; countN < keywordCount ; countN++){
									String keyword = splitKeywords[countN];
									if(keyword != null && keyword.length() != 0){
										if (mTitle != null && mMessage != null && (mTitle.contains(keyword) || mMessage.contains(keyword))) {
											hitKeyword = true;
											break;
										}
									}
								}
							}
						}
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
			// keywordCount > 0이면 푸시 키워드를 설정한 사용자임 (설정된 발신자의 powerapp 푸시만 키워드 처리)
			if(keywordCount > 0 && senderId != null && senderId.equals(AppConfig.SENDER_ID) && "powerapp".equals(messageType)){
				if(hitKeyword){
					if(mAlimValue.equals("Y")){
						// 푸시 수신 동의 && 푸시 키워드가 포함된 상태 => 푸시 알림 노출
						showNotification(context, mMessage, mUrl, mTitle, mKey, options);
						updateBadge(context);
					}else {
						if(mAlimToggle != null && mAlimToggle.equals("on")){
							// 푸시 수신 거부 && 푸시 키워드가 포함된 상태 => 뱃지 업데이트
							updateBadge(context);
						}
					}
				}else{
					// 푸시 키워드가 포함되어 있지 않음 => 뱃지 업데이트
					updateBadge(context);
				}

				AppUtils.updateBadgeCount(context);
				// 푸시 수신여부/푸시 수신 동의여부 모두 Y로 기록
				logPushDaily(context, mMessage, mUrl, mTitle, mKey, mLoadUrl, mCTP, "Y", "Y");
			}else{
				// 푸시 키워드를 설정한 사용자가 아니거나, 명령/다른 발신자 메시지인 경우
				if (senderId != null && messageType != null ) {
					if (senderId.equals(AppConfig.SENDER_ID) && messageType.equals("powerapp")) {
						// 푸시 수신여부 저장 및 푸시 수신 동의여부 저장
						if (mTitle == null || mTitle.isEmpty()) {
							mTitle = context.getString(R.string.app_name);
						}

						AppUtils.updateBadgeCount(context);
						logPush(context, mMessage, mUrl, mTitle, mKey, mLoadUrl, mCTP, "Y", "N");

						String realKey = mKey.replace("|makepowerapp", "");
						if (!realKey.equals("00") && !realKey.equals("location") && (mCTP == null || mCTP.isEmpty())) {
							// Keys other than "00" and "location" must be numeric here, or
							// parseInt throws. Only values of -1 and above are kept as the badge
							// push log.
							int pushLogIndex = Integer.parseInt(realKey);
							if (pushLogIndex > -2) {
								prefs.putString("PREF_BADGE_PUSH_LOG", realKey);
							}
						}

						String mManagerValue = prefs.getString("PREF_MANAGER_VALUE", "Y");
						String mStart = prefs.getString("PREF_MANAGER_START_VALUE", "");
						String mEnd = prefs.getString("PREF_MANAGER_END_VALUE", "");

						if (!mStart.isEmpty() && !mEnd.isEmpty()) {
							managerAllowsPush = isOutsideManagerHours(mStart, mEnd);
						} else {
							managerAllowsPush = true;
						}

						// These re-read the same prefs already loaded into options above, so the
						// values are unchanged.
						options.ledEnabled = prefs.getBoolean("PREF_LED_VALUE", true);
						options.vibrationEnabled = prefs.getBoolean("PREF_VIBRATION_VALUE", true);
						options.soundEnabled = prefs.getBoolean("PREF_SOUND_VALUE", true);
						options.screenOn = prefs.getBoolean("PREF_SCREEN_VALUE", true);

						// 푸시 수신 동의여부에 따른 분기처리
						AppUtils.log(AppUtils.LogLevel.DEBUG, "mAlimValue : " + mAlimValue + ", mManagerValue : " + mManagerValue);
						if (mAlimValue.equals("Y")) {
							// When the manager setting is not "Y", the time window is ignored. The
							// field is set for each push above and reset to true after showing.
							if (!mManagerValue.equals("Y") || (mManagerValue.equals("Y") && managerAllowsPush)) {
								showNotification(context, mMessage, mUrl, mTitle, mKey, options);
								// managerAllowsPush is instance state, set for each push above (true
								// when either start or end pref is empty).
								managerAllowsPush = true;
							}
						}
						updateBadge(context);
					}
				} else {
					// Messages from another sender or type fall here only when from or type is
					// missing. Each retry command also requires a null type.
					if(mRetry != null) {
						if(messageType == null && mRetry.equals("re")) {
							// 내부 DB에 푸시 정보 저장
							savePushRecord(GCMIntentService.this, mMessage, mTitle, mKey, mUrl, mLoadUrl);
						} else if(messageType == null && mRetry.equals("del_n")) {
							// 푸시 상태 DB 업데이트 처리 ==> 푸시수신 미동의(N)로 업데이트
							updatePushState(GCMIntentService.this, mKey, "N");
						} else if(messageType == null && mRetry.equals("del_y")) {
							// 푸시 상태 DB 업데이트 처리 ==> 푸시수신 동의(Y)로 업데이트
							updatePushState(GCMIntentService.this, mKey, "Y");
						}else if(messageType == null && mRetry.equals("ins")) {
							String realKey = mKey.replace("|makepowerapp", "");
							if (!realKey.equals("00") && !realKey.equals("location") && (mCTP == null || mCTP.isEmpty())) {
								int pushLogIndex = Integer.parseInt(realKey);
								if (pushLogIndex > -2) {
									prefs.putString("PREF_BADGE_PUSH_LOG", realKey);
								}
							}

							AppUtils.updateBadgeCount(context);
							logPushDaily(context, mMessage, mUrl, mTitle, mKey, mLoadUrl, mCTP, "Y", "Y");// 푸시수신여부 || 푸시 수신 동의여부 모두 Y처리

							// 뱃지수 저장
							updateBadge(context);
						}
					} else {
						// 파라미터 없이 빈 메세지를 받은 경우 삼성 기기 뱃지 처리
						boolean hasSmartManager = false;
						// Badge request happens only when this system package is installed; a
						// missing package is the normal negative case.
						try {
							context.getPackageManager().getPackageInfo("com.samsung.android.sm", PackageManager.GET_META_DATA);
							hasSmartManager = true;
						} catch (PackageManager.NameNotFoundException e) {
							hasSmartManager = false;
						}

						if (hasSmartManager) {
							BadgeHelper.refresh(this);
						}
					}
				}
			}
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {

	}

	@Override
	protected void onError(Context context, String errorId) {

	}

	@Override
	protected String[] getSenderIds(Context context) {
		return new String[]{AppConfig.SENDER_ID};
	}

	private static void showNotification(Context context, String message, String url, String title, String key, NotificationOptions options) {

		// 키가 00인 푸시 외에는 설정된 시간 내에만 알림을 표시
		if(!key.replace("|makepowerapp", "").equals("00") && !isWithinNotifyHours()) {
			return;
		}

		long date = System.currentTimeMillis();

		NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The [NAME] check runs only when a title is present, and any placeholder in the title or
		// message replaces the whole message with a fixed prompt, so only [NAME] in the title is
		// ever substituted.
		if(title != null && !title.isEmpty()) {
			if (title.indexOf("[NAME]") != -1 || message.indexOf("[NAME]") != -1 || message.indexOf("[COUPON]") != -1
				|| message.indexOf("[RESERVE]") != -1 || message.indexOf("[POINT]") != -1 || message.indexOf("[EMONEY]") != -1) {
				PrefStore prefStore = new PrefStore(context);
				String userName = prefStore.getString("PREF_USER_NAME", "");
				userName =(userName != null && !userName.isEmpty()) ? userName : "고객";
				title = title.replace("[NAME]", userName);
				message = "알림내용보기에서 내용을 확인하세요!";
			}
		} else {
			// mTitle 값이 없을 경우에는 기본 APP명을 표시
			title = context.getString(R.string.app_name);
		}
		Intent notificationIntent = new Intent(context, NotificationReceiveActivity.class);
		notificationIntent.setAction(AppConfig.NOTIFICATION_ACTION);
		notificationIntent.putExtra("push_key", key);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its push_key extra
		// is overwritten by the latest push.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// This runs on the calling thread before the notification is built; when it returns null,
		// the plain text style is kept.
		Bitmap bm = AppUtils.getBitmapFromUrl(url);

		Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_launcher).setTicker(message).setContentTitle(title).setContentText(message).setAutoCancel(true);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder.setSmallIcon(R.drawable.noti_bell);
			builder.setLargeIcon(icon);
			builder.setColor(Color.parseColor("#7A7A7A"));
		}
		if (bm != null) {
			NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
			style.setBigContentTitle(title);
			style.setSummaryText(message);
			style.bigPicture(bm);
			builder.setStyle(style);
		}

		options.applyAlerts(context, builder);
		builder.setContentIntent(contentIntent);
		builder.setPriority(NotificationCompat.PRIORITY_MAX);
		// The fixed id 100 means each new notification replaces the previous one, so only the
		// latest push is visible at a time.
		nManager.notify(100, builder.build());
	}

	/**
	 * 푸시 메세지 수신시 푸시 정보를 내부 DB에 저장.
	 * @param context
	 * @param message
	 * @param url
	 * @param title
	 */
	public static void logPush(Context context, String message, String url, String title, String key, String load_url,
							   String mCTP, String mAlimYN, String mManagerYN) {
		long date = System.currentTimeMillis();
		// "yyy" prints the full year, for example 2024/05/03 14:02:11. logPushDaily stores only
		// the date part in the same column.
		SimpleDateFormat sdf = new SimpleDateFormat("yyy/MM/dd HH:mm:ss");
		String day = sdf.format(new Date(date));

		// Each call replaces the shared static helper and closes it afterwards; calls from
		// different threads would share this field.
		pushDb = new PushDbHelper(context);
		pushDb.open();
		pushDb.insertPush(message, title, url, day, key, load_url, mCTP, mAlimYN, mManagerYN);
		pushDb.close();
	}

	private static void logPushDaily(Context context, String message, String url, String title, String key, String load_url,
	                                 String mCTP, String mAlimYN, String mManagerYN) {
		long date = System.currentTimeMillis();
		SimpleDateFormat sdf = new SimpleDateFormat("yyy/MM/dd");
		String day = sdf.format(new Date(date));

		pushDb = new PushDbHelper(context);
		pushDb.open();
		pushDb.insertPush(message, title, url, day, key, load_url, mCTP, mAlimYN, mManagerYN);
		pushDb.close();
	}
	public static boolean isWithinNotifyHours(){
		Calendar now = Calendar.getInstance();
		Calendar notifyStartTime = Calendar.getInstance();
		notifyStartTime.set(now.get(Calendar.YEAR),
				now.get(Calendar.MONTH),
				now.get(Calendar.DATE),
				notifyStart[0],notifyStart[1],notifyStart[2]);

		Calendar notifyEndTime = Calendar.getInstance();
		notifyEndTime.set(now.get(Calendar.YEAR),
				now.get(Calendar.MONTH),
				now.get(Calendar.DATE),
				notifyEnd[0],notifyEnd[1],notifyEnd[2]);

		// 현재시간이 Start 이후이고 End 이전이라면 알림 허용 시간
		if (now.after(notifyStartTime) && now.before(notifyEndTime)){
			return true;
		}
		return false;
	}
	public static class NotificationOptions {

		public boolean ledEnabled;

		public boolean vibrationEnabled;

		public boolean soundEnabled;

		public boolean screenOn;

		private PowerManager.WakeLock wakeLock;

		public NotificationCompat.Builder applyAlerts(Context context, NotificationCompat.Builder builder) {
			if (ledEnabled) {
				// ARGB orange-red LED, 2000 ms on and 5000 ms off.
				builder.setLights(0xFFFF4500, 2000, 5000);
			}
			if (vibrationEnabled) {
				// setDefaults replaces all defaults, so only vibration is enabled by it; sound is
				// set separately below.
				builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
			}
			if (soundEnabled) {
				Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				builder.setSound(uri);
			}
			if (screenOn) {
				int levelAndFlags = PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK
						| PowerManager.ON_AFTER_RELEASE;
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				// The wake lock times out after 500 ms and is not released explicitly;
				// ON_AFTER_RELEASE keeps the screen on briefly after that.
				wakeLock = pm.newWakeLock(levelAndFlags, "myapp:mywakelocktag");
				wakeLock.acquire(500);
			}
			return builder;
		}
	}

	// 현재 시각이 관리자 설정 시간(start ~ end) 밖이면 true
	private boolean isOutsideManagerHours(String start, String end) {
		boolean result = false;
		Calendar now = Calendar.getInstance();

		String[] startParts = start.split(":");
		String[] endParts = end.split(":");

		String endHour = null;
		String startHour = null;
		String startMinute = null;

		for (int i = 0; i < startParts.length; i++) {
			if (i == 0) {
				startHour = startParts[0];

				// Strips one leading zero, so "09" becomes "9". Only the second character is kept,
				// so the field is assumed to be two digits. A value with no ":" leaves the minute
				// null, and the parse below then throws.
				if (startHour.startsWith("0")) {
					startHour = startHour.substring(1, 2);
				}
			} else {
				startMinute = startParts[1];

				if (startMinute.startsWith("0")) {
					startMinute = startMinute.substring(1, 2);
				}
			}
		}

		String endMinute = null;

		for (int j = 0; j < endParts.length; j++) {
			if (j == 0) {
				endHour = endParts[0];

				if (endHour.startsWith("0")) {
					endHour = endHour.substring(1, 2);
				}
			} else {
				endMinute = endParts[1];

				if (endMinute.startsWith("0")) {
					endMinute = endMinute.substring(1, 2);
				}
			}
		}

		long currentTime = toSeconds(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
		long startTime = toSeconds(Integer.parseInt(startHour), Integer.parseInt(startMinute));
		long endTime = toSeconds(Integer.parseInt(endHour), Integer.parseInt(endMinute));

		// Returns true when now is before start or after end on the same day. A start later than
		// end, such as 22:00 to 06:00, crosses midnight: then only between end and start is outside.
		if (startTime > endTime) {
			result = startTime > currentTime && endTime < currentTime;
		} else if (startTime > currentTime || endTime < currentTime) {
			result = true;
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Minutes are the finest unit. For example, 13:30 gives 13*3600 + 30*60 = 48600.
	 */
	public int toSeconds(int hour, int minute) {
		return hour * 3600 + minute * 60;
	}

	private void uploadToken(Context context, String registrationId, boolean isFirst, boolean isChanged) {
		AppUtils.sendPushToken(context, registrationId, isFirst, isChanged);
	}

	private void updateBadge(Context context) {
		// getApplication is null before the service is attached, and then no badge broadcast is
		// sent.
		if (getApplication() != null) {
			ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

			String packageName;

			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				packageName = AppUtils.getTopTaskPackage(am);
			} else {
				packageName = AppUtils.getTopProcessPackage(am);
			}

			boolean isRunningApp = AppUtils.isAppInForeground(context);

			// && binds tighter than ||, so the broadcast is sent when this app is on top or when
			// isAppInForeground is true.
			if (packageName != null && packageName.equals(context.getPackageName()) || isRunningApp==true) {
				String broadcastName = "com.quavalio.powerapp.softener.pushbadge";
				Intent badges = new Intent(broadcastName);
				sendBroadcast(badges);
			}
		}
	}

	// 푸시 키에 해당하는 내부 DB 상태 값 업데이트
	private static void updatePushState(Context context, String bKey, String bState){
		pushDb = new PushDbHelper(context);
		pushDb.open();
		pushDb.updateFlag(bKey, bState);
		pushDb.close();
	}

	// 내부 DB에 푸시 데이터 저장
	private static void savePushRecord(Context context, String message, String title, String key, String url, String load_url){
		pushDb = new PushDbHelper(context);
		pushDb.open();
		pushDb.insertRetry(message, title, key, url, load_url);
		pushDb.close();
	}

}
