/*
 * Gathers the app's static helpers: logging, the image loader, loading the shipped shop
 * configuration into AppConfig, date and version arithmetic, and the shared alert and confirm
 * dialog. It also covers device ids, the launcher badge count and the push token upload. init sets
 * appContext, and dialog holds the last dialog created so that dismissDialog can close it.
 * PrefStore keeps the badge count and the device UUID across calls. goNext reads
 * AppConfig.settings, so it fails unless the server's settings were stored first.
 */
package app.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quavalio.powerapp.softener.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class AppUtils {
	public enum LogLevel { DEBUG, INFO, WARN, ERROR }

	/**
	 * Tag used by every log() call; logWithTag lets a caller pick another.
	 */
	private static final String TAG = "PowerApp";

	/** The application context, kept by init(). */
	static Context appContext;
	/** The shared alert/confirm dialog that dismissDialog() closes. */
	private static Dialog dialog;
	private static DisplayImageOptions imageOptions;

	private AppUtils() {
	}

	public static void log(LogLevel level, String msg) {
		logWithTag(level, TAG, msg);
	}

	public static void logWithTag(LogLevel level, String tag, String msg) {
		// String.valueOf prints a null message as the text "null"; ERROR goes through the default
		// branch to Log.e.
		switch (level) {
			case DEBUG: Log.d(tag, String.valueOf(msg)); break;
			case INFO: Log.i(tag, String.valueOf(msg)); break;
			case WARN: Log.w(tag, String.valueOf(msg)); break;
			default: Log.e(tag, String.valueOf(msg)); break;
		}
	}

	/** Sets up the image loader once, at app start. */
	public static void init(Context ctx) {
		appContext = ctx.getApplicationContext();
		// The guard configures the loader only on the first call, so init can run again on every
		// prepareSettings.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(appContext));
		}
	}

	public static DisplayImageOptions imageOptions() {
		// Built on first use and reused after that, caching images both in memory and on disk.
		if (imageOptions == null) {
			imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
		}
		return imageOptions;
	}

	/** Readies AppConfig and the image loader before the settings request. */
	public static void prepareSettings(Activity activity) {
		init(activity);
		// A failed load leaves baseUrl null, so the next call tries again.
		if (AppConfig.baseUrl == null) {
			checkConfig(activity);
		}
	}

	/**
	 * Loads the shipped configuration (res/raw/shop_config.properties) into AppConfig; a system
	 * property "shop.&lt;key&gt;" overrides a key. Answers false when it is missing or incomplete.
	 */
	public static boolean checkConfig(Context ctx) {
		Properties p = new Properties();
		try {
			InputStream in = ctx.getResources().openRawResource(R.raw.shop_config);
			try {
				// Reading through a UTF-8 reader keeps non-ASCII values intact; Properties.load on
				// a raw stream would read them as ISO-8859-1.
				p.load(new InputStreamReader(in, "UTF-8"));
			} finally {
				in.close();
			}
		} catch (Exception e) {
			log(LogLevel.ERROR, "shop_config: " + e);
			return false;
		}
		// Overrides come before any check: a system property shop.baseUrl replaces the file's
		// baseUrl, and a shop.<key> can also supply a key the file lacks.
		for (String name : System.getProperties().stringPropertyNames()) {
			if (name.startsWith("shop.")) {
				p.setProperty(name.substring(5), System.getProperty(name));
			}
		}

		String[] fields = { "shopId", "baseUrl", "domainUrl", "domainUrlAlt", "siteUrl", "domainCheckUrl", "SENDER_ID",
				"pushTokenUrl", "pushStatsUrl", "pushStatsReceiverUrl", "pushHistoryEditUrl", "userInfoUrl" };
		String[] flags = { AppConfig.KEY_SHOW_KAKAO, AppConfig.KEY_SHOW_STORY, AppConfig.KEY_SHOW_FACEBOOK,
				AppConfig.KEY_SHOW_TWITTER, AppConfig.KEY_SHOW_INSTA, AppConfig.KEY_KAKAO_APP_KEY,
				AppConfig.KEY_SHOP_SUBDOMAIN, AppConfig.DRAWER_ENABLED };
		// On the first missing field or flag the method returns false without touching AppConfig,
		// so a failed load leaves earlier values in place.
		for (String key : fields) {
			if (p.getProperty(key, "").isEmpty()) {
				return false;
			}
		}
		for (String key : flags) {
			if (p.getProperty(key) == null) {
				return false;
			}
		}

		// Every loaded key, overrides included, goes into configMap before the named fields are
		// set. The map is never cleared, so keys from an earlier successful load stay.
		for (String key : p.stringPropertyNames()) {
			AppConfig.configMap.put(key, p.getProperty(key));
		}
		AppConfig.shopId = p.getProperty("shopId");
		AppConfig.baseUrl = p.getProperty("baseUrl");
		AppConfig.domainUrl = p.getProperty("domainUrl");
		AppConfig.domainUrlAlt = p.getProperty("domainUrlAlt");
		AppConfig.siteUrl = p.getProperty("siteUrl");
		AppConfig.domainCheckUrl = p.getProperty("domainCheckUrl");
		AppConfig.SENDER_ID = p.getProperty("SENDER_ID");
		AppConfig.pushTokenUrl = p.getProperty("pushTokenUrl");
		AppConfig.pushStatsUrl = p.getProperty("pushStatsUrl");
		AppConfig.pushStatsReceiverUrl = p.getProperty("pushStatsReceiverUrl");
		AppConfig.pushHistoryEditUrl = p.getProperty("pushHistoryEditUrl");
		AppConfig.userInfoUrl = p.getProperty("userInfoUrl");
		AppConfig.isDemo = Boolean.parseBoolean(p.getProperty("isDemo"));
		return true;
	}

	/** The app's own configured auth code (configuration key auth_code), or null. */
	public static String getAuthCode(Context ctx) {
		// ctx is not read. The answer is null when the configuration has no auth_code key.
		return AppConfig.configMap.get("auth_code");
	}

	/** Hides MainActivity's intro image after the settings' intro time (seconds). */
	public static void goNext(Activity activity) {
		final View intro = activity.findViewById(R.id.introImage);
		// A setting of "2.5" gives 2500 ms, and the cast drops any fraction of a millisecond. The
		// layout must contain introImage, and settings must hold intro_time, or this throws.
		long delay = (long) (Double.parseDouble(AppConfig.settings.get(AppConfig.keyIntroTime)) * 1000);
		intro.postDelayed(new Runnable() {
			@Override
			public void run() {
				intro.setVisibility(View.GONE);
			}
		}, delay);
	}

	/** Days from yyyyMMdd date1 to yyyyMMdd date2 (negative when date2 lies before date1). */
	public static long compareDate(String date1, String date2) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
		try {
			// Both dates parse at midnight in the default time zone, and the millisecond gap is
			// divided by a day and truncated toward zero; the 1st to the 10th of the same month
			// gives 9. Parsing is lenient, so a day such as 32 rolls into the next month instead
			// of failing.
			return (format.parse(date2).getTime() - format.parse(date1).getTime()) / (24L * 60 * 60 * 1000);
		} catch (ParseException e) {
			// an unreadable end date counts as passed
			return -1;
		}
	}

	/** True when the server's version (e.g. 1.2.0) is newer than the current one. */
	public static boolean needsUpdate(String currentVersion, String serverVersion) {
		String[] cur = currentVersion.split("\\.");
		String[] srv = serverVersion.split("\\.");
		// Compares part by part, with missing parts counting as 0, and the first differing part
		// decides. "1.2" and "1.2.0" are equal, and "1.9" against "1.10" compares 9 with 10, so
		// the answer is true.
		for (int i = 0; i < Math.max(cur.length, srv.length); i++) {
			int c = i < cur.length ? versionPart(cur[i]) : 0;
			int s = i < srv.length ? versionPart(srv[i]) : 0;
			if (c != s) {
				return s > c;
			}
		}
		return false;
	}

	private static int versionPart(String part) {
		// Non-digits are dropped, so "3b" gives 3 and "rc" gives 0. A part with more digits than
		// an int can hold makes parseInt throw NumberFormatException.
		String digits = part.replaceAll("\\D", "");
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}

	public static Dialog createAlertDialog(Context ctx, String message, View.OnClickListener listener, boolean cancelable) {
		// The alert wires only its ok button. The confirm dialog wires ok and cancel to the same
		// listener, which must tell them apart by the clicked view's id.
		return createDialog(ctx, R.layout.common_alert_dialog, message, listener, cancelable,
				R.id.commonAlertDialog_okLayout);
	}

	public static Dialog createConfirmDialog(Context ctx, String message, View.OnClickListener listener, boolean cancelable) {
		return createDialog(ctx, R.layout.common_confirm_dialog, message, listener, cancelable,
				R.id.commonConfirmDialog_okLayout, R.id.commonConfirmDialog_cancelLayout);
	}

	private static Dialog createDialog(Context ctx, int layout, String message, View.OnClickListener listener,
			boolean cancelable, int... buttons) {
		// Each call replaces the shared dialog, so dismissDialog closes only the most recent one.
		// It is returned unshown, and every listed button id must exist in the layout.
		dialog = new Dialog(ctx);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		((TextView) dialog.findViewById(R.id.commonDialog_message)).setText(message);
		for (int button : buttons) {
			dialog.findViewById(button).setOnClickListener(listener);
		}
		dialog.setCancelable(cancelable);
		return dialog;
	}

	/** Dismisses the current alert or confirm dialog. */
	public static void dismissDialog() {
		// Does nothing when no dialog has been made or the last one is already closed.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public static void showToast(Context ctx, String msg) {
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}

	public static String getString(Context ctx, int resId) {
		return ctx.getResources().getString(resId);
	}

	public static boolean isNetworkConnected(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo is null when no network is active, and that counts as not
		// connected.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void evaluateScript(WebView webView, String js, ValueCallback<String> callback) {
		// Asynchronous: the callback later receives the script's result as a JSON-encoded string.
		webView.evaluateJavascript(js, callback);
	}

	/** A new camera picture entry in the media store, for MediaStore.EXTRA_OUTPUT. */
	public static Uri createImageFile(Context ctx) {
		ContentValues values = new ContentValues();
		// The name comes from the current time, as JPEG_yyyyMMdd_HHmmss.jpg. insert answers null
		// when the media store refuses the entry.
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "JPEG_" + getCurrentTime("yyyyMMdd_HHmmss") + ".jpg");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		return ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/** Downloads an image; null on failure. */
	public static Bitmap getBitmapFromUrl(String url) {
		try {
			// Blocks on the network. On the main thread Android throws
			// NetworkOnMainThreadException, which is caught below and answered as null.
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try (InputStream in = connection.getInputStream()) {
				// decodeStream itself answers null when the bytes are not a decodable image.
				return BitmapFactory.decodeStream(in);
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			log(LogLevel.ERROR, "getBitmapFromUrl: " + e);
			return null;
		}
	}

	/** Package of the top task. */
	public static String getTopTaskPackage(ActivityManager am) {
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		// Only one task is asked for; an empty list gives null.
		return tasks.isEmpty() ? null : tasks.get(0).topActivity.getPackageName();
	}

	/** Name of the first foreground process. */
	public static String getTopProcessPackage(ActivityManager am) {
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				// The first foreground process in list order wins. The answer is null when none is
				// in the foreground or the list is null.
				if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					return process.processName;
				}
			}
		}
		return null;
	}

	public static boolean isAppInForeground(Context ctx) {
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		// The package name is compared with a process name; the two match for the app's main
		// process.
		return ctx.getPackageName().equals(getTopProcessPackage(am));
	}

	/** Counts a received push: PREF_BADGE_COUNT + 1, shown on the launcher icon. */
	public static void updateBadgeCount(Context ctx) {
		PrefStore pref = new PrefStore(ctx);
		// A missing count starts at 0, so the first push stores and shows 1.
		int count = pref.getInt("PREF_BADGE_COUNT", 0) + 1;
		pref.putInt("PREF_BADGE_COUNT", count);
		setBadgeCount(ctx, count);
	}

	/** Shows the count on the launcher icon (launcher badge broadcast). */
	public static void setBadgeCount(Context ctx, int count) {
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", ctx.getPackageName());
		// The class extra is added only when the package has a launch intent with a component.
		if (launch != null && launch.getComponent() != null) {
			intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
		}
		ctx.sendBroadcast(intent);
	}

	public static String getCurrentTime(String pattern) {
		// Formatted in the default time zone, with the Korean locale.
		return new SimpleDateFormat(pattern, Locale.KOREA).format(new Date());
	}

	/** This installation's id, made once and kept in the preferences. */
	public static String getDeviceId(Context ctx) {
		PrefStore pref = new PrefStore(ctx);
		// Made once from a random UUID and stored, so it stays the same until the app's
		// preferences are cleared.
		String id = pref.getString("PREF_DEVICE_UUID", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			pref.putString("PREF_DEVICE_UUID", id);
		}
		return id;
	}

	/** The device's id (from ANDROID_ID), the same for every app of the shop. */
	public static String getCommonUuid(Context ctx) {
		String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		// nameUUIDFromBytes makes a name-based UUID, so the same ANDROID_ID always gives the same
		// value. A null ANDROID_ID becomes the text "null" first.
		return UUID.nameUUIDFromBytes(String.valueOf(androidId).getBytes()).toString();
	}

	/** Year, month and day (yyyy, MM, dd) of the date n months ago. */
	public static ArrayList<String> getRecentDates(int n) {
		Calendar cal = Calendar.getInstance();
		// Calendar.add clamps the day: one month before the 31st lands on the last day of the
		// shorter month. The three strings are zero-padded, and the month is 1-based.
		cal.add(Calendar.MONTH, -n);
		ArrayList<String> parts = new ArrayList<String>();
		parts.add(String.format(Locale.KOREA, "%04d", cal.get(Calendar.YEAR)));
		parts.add(String.format(Locale.KOREA, "%02d", cal.get(Calendar.MONTH) + 1));
		parts.add(String.format(Locale.KOREA, "%02d", cal.get(Calendar.DAY_OF_MONTH)));
		return parts;
	}

	/** Sends the push token to the push server (the request GCMIntentService.uploadToken made). */
	public static void sendPushToken(Context context, String registrationId, boolean isFirst, boolean isChanged) {

		// Nothing is sent unless isChanged is true.
		if (isChanged) {
			String mDeviceId = AppUtils.getDeviceId(context);
			PrefStore prefs = new PrefStore(context);
			// The alert choice defaults to "N" when it was never stored.
			String mAlimValue = prefs.getString("PREF_ALIM_VALUE", "N");
			String mUserName = prefs.getString("PREF_USER_NAME", "");

			try {
				mUserName = URLEncoder.encode(mUserName, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			String mUserId = prefs.getString("PREF_USER_ID", "").trim();

			// 기기 UUID를 암호화해서 전송
			String encryptUuid = "";
			try {
				// If encryption fails, the stack trace is printed and uuid stays empty, but the
				// request is still sent.
				encryptUuid = AesCipher.encrypt(mDeviceId, "AES_SECRET_KEY_PLACEHOLDER");
			} catch (InvalidKeyException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			} catch (InvalidAlgorithmParameterException e) {
				e.printStackTrace();
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
			} catch (BadPaddingException e) {
				e.printStackTrace();
			}

			final List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Base64 DEFAULT output contains line breaks, so newlines are removed before sending.
			params.add(new BasicNameValuePair("uuid", encryptUuid.replace("\n", "")));
			params.add(new BasicNameValuePair("token", registrationId));
			params.add(new BasicNameValuePair("app_id", "ANDROID"));
			params.add(new BasicNameValuePair("shop_id", AppConfig.shopId));
			params.add(new BasicNameValuePair("alim_yn", mAlimValue));
			params.add(new BasicNameValuePair("common_uuid", AppUtils.getCommonUuid(context)));
			// The POST runs on a new thread because it blocks on the network. Its answer, null on
			// failure, is only logged.
			new Thread() {
				@Override
				public void run() {
					String response = new ApiClient().post(AppConfig.pushTokenUrl, 2, params);
					AppUtils.log(AppUtils.LogLevel.ERROR, "response : " + response);
					AppUtils.log(AppUtils.LogLevel.WARN, "Success :" + response);
				}
			}.start();
		}

	}
}
