/*
 * Shows a startup screen that hands off to MainActivity once the stored configuration check passes
 * and the runtime permissions for the device's Android version are granted. onCreate sets up the
 * views and fetches an FCM token on a background thread, then either shows a setup-failure dialog
 * or calls checkPermissions. checkPermissions either shows a permission panel whose OK text
 * requests the missing permissions, or goes straight to setUserAgent, saveLaunchTime and
 * handleLaunchIntent. onRequestPermissionsResult runs that same sequence after a grant.
 * handleLaunchIntent gathers deep-link and notification data into fields and starts referrer
 * reports, and launchMainActivity forwards those fields as extras and finishes this activity.
 */
package com.quavalio.powerapp.softener;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.common.ActionHost;
import app.common.AppConfig;
import app.common.AppUtils;
import app.common.PrefStore;
import app.common.ReferrerSender;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.iid.FirebaseInstanceId;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class IntroActivity extends Activity {
	private LinearLayout permissionLinear;
	private LinearLayout gpsLinear;
	private LinearLayout pushLinear;
	private TextView okText;
	private TextView midText;
	private TextView mid2Text;
	private TextView mid3Text;
	private TextView mid3TitleText;
	private View view1;
	private View view2;
	private View view3;

	/**
	 * Mirrors the stored PREF_IS_INSTALLREFERRERSETUP_FINISH flag; it becomes true only after an
	 * OK install-referrer response, so the referrer query repeats on later launches until one
	 * succeeds.
	 */
	private boolean referrerDone;

	/**
	 * Comes from the deep-link query or the "direct_link" extra and is forwarded as that extra; it
	 * stays null when neither source has it.
	 */
	private String directLink = null;
	private String deepLinkParam;
	/**
	 * Holds the raw "param" query value first and the fully decoded text last; if a decoding step
	 * throws, it keeps whatever value was assigned before the failure.
	 */
	private String keywordParam = null;

	/**
	 * Passed to every requestPermissions call here; onRequestPermissionsResult ignores results
	 * carrying any other code.
	 */
	private final int requestCode = 128;
	/**
	 * Set only in onRequestPermissionsResult; when it is true, launchMainActivity delays the
	 * hand-off by 200 ms.
	 */
	private boolean permissionsGranted = false;
	private boolean fromDeepLink = false;
	private String notiClick = null;
	/**
	 * Built with this before onCreate runs; the install-referrer callback writes through this
	 * field, not through the local PrefStore in handleLaunchIntent.
	 */
	private PrefStore prefManager = new PrefStore(this);
	/**
	 * The dialog flag, message and listener are kept in fields so that onConfigurationChanged can
	 * rebuild the setup-failure dialog.
	 */
	private boolean dialogShown = false;
	private Dialog dialog = null;
	private String dialogMessage = null;
	private View.OnClickListener dialogClickListener = null;

	private  ActionHost.ActionListener actionListener = new ActionHost.ActionListener() {
		@Override
		public void onAction() {
			launchMainActivity();
		}
	};

	/**
	 * Cleared on the first tap of the OK text so that repeated taps during the 100 ms delay cannot
	 * queue several permission requests.
	 */
	private boolean clickable = true;

	/**
	 * Runs after the required permissions are confirmed. It starts an asynchronous
	 * install-referrer lookup, parses the launch intent into directLink, keywordParam,
	 * fromDeepLink and notiClick, and then calls launchMainActivity.
	 */
	private void handleLaunchIntent() {
		PrefStore prefManager = new PrefStore(this);
		prefManager.getString("PREF_LAUNCH_TIME" ,"");

		AppUtils.log(AppUtils.LogLevel.ERROR, "AppConfig.INITVALUE  : " + AppConfig.INITVALUE);

		// Runs once per process, while AppConfig.INITVALUE is still false. Up to API 29 it checks
		// READ_PHONE_STATE and above that READ_PHONE_NUMBERS; if the permission is missing it
		// shows the refusal message and finishes. The message is a Toast below API 31 and
		// otherwise a Snackbar anchored to the permission panel.
		if(AppConfig.INITVALUE == false) {
			int sdkInt = Build.VERSION.SDK_INT;

			if(sdkInt <= Build.VERSION_CODES.Q) {
				if(checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
					if(sdkInt < Build.VERSION_CODES.S) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.loginActivityNoAgreeUsePermissionStr), Toast.LENGTH_SHORT).show();
					} else {
						Snackbar.make(findViewById(R.id.permission_linear),
								AppUtils.getString(getApplicationContext(), R.string.loginActivityNoAgreeUsePermissionStr)
								, Snackbar.LENGTH_SHORT)
								.show();
					}

					finish();
				}
			} else {
				if(checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED) {
					if(sdkInt < Build.VERSION_CODES.S) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.loginActivityNoAgreeUsePermissionStr), Toast.LENGTH_SHORT).show();
					} else {
						Snackbar.make(findViewById(R.id.permission_linear),
								AppUtils.getString(getApplicationContext(), R.string.loginActivityNoAgreeUsePermissionStr)
								, Snackbar.LENGTH_SHORT)
								.show();
					}

					finish();
				}
			}

			try {
				AppConfig.INITVALUE = true;
			} catch (SecurityException e) {
				e.printStackTrace();

				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					Snackbar.make(findViewById(R.id.permission_linear),
							AppUtils.getString(getApplicationContext(), R.string.loginActivityNoAgreeUsePermissionStr)
							, Snackbar.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.loginActivityNoAgreeUsePermissionStr), Toast.LENGTH_SHORT).show();
				}

				finish();
			}
		}

		final Intent intent = this.getIntent();

		referrerDone = prefManager.getBoolean("PREF_IS_INSTALLREFERRERSETUP_FINISH", false);

		// The connection is asynchronous, so the callback may run after launchMainActivity has
		// already started MainActivity.
		if (referrerDone == false) {
			final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
			referrerClient.startConnection(new InstallReferrerStateListener() {
				@Override
				public void onInstallReferrerSetupFinished(int responseCode) {
					switch (responseCode) {
						case InstallReferrerClient.InstallReferrerResponse.OK:
							try {
								String referrerString = referrerClient.getInstallReferrer().getInstallReferrer();

								// replace removes every occurrence of the tag, so "powerapp_abc"
								// is sent as "abc"; the send passes true as its third argument.
								if (referrerString != null && referrerString.contains("powerapp_")) {
									String replacedString = referrerString.replace("powerapp_", "");
									AppUtils.log(AppUtils.LogLevel.ERROR, replacedString);

									ReferrerSender paramSender = new ReferrerSender(IntroActivity.this,
											replacedString,
											true
									);
									paramSender.start();
								}

								// Marked done even when the tag is absent, so a successful lookup
								// with no tag is not retried. FEATURE_NOT_SUPPORTED,
								// SERVICE_UNAVAILABLE and exceptions thrown above leave the flag
								// false, so the lookup runs again on the next launch.
								referrerDone = true;
								IntroActivity.this.prefManager.putBoolean("PREF_IS_INSTALLREFERRERSETUP_FINISH", referrerDone);

							} catch (Exception e) {
								e.printStackTrace();
							}

							break;
						case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
							break;
						case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
							break;
					}
					// The connection is closed after every response code, including those the
					// switch ignores.
					referrerClient.endConnection();
				}

				@Override
				public void onInstallReferrerServiceDisconnected() {
				}
			});
		}

		if (intent != null) {
			final Uri appData = getIntent().getData();

			if (appData != null) {
				fromDeepLink = true;

				directLink = appData.getQueryParameter("direct_link");
				deepLinkParam = appData.getQueryParameter("dplink");

				if(directLink != null && deepLinkParam != null) {
					String[] splits = appData.toString().split("&");

					for (int i = 0; i < splits.length; i++) {
						if (splits[i].equals("dplink=deeplink")) {
							break;
						}

						if (i > 0) {
							directLink += "&" + splits[i];
						}
					}
				}

				// Decodes in three steps: Base64 to bytes, bytes to a UTF-8 string, then
				// URL-decoding with EUC-KR. When "param" is missing, null is assigned and the
				// Base64 call throws, so keywordParam stays null.
				try {
					keywordParam = appData.getQueryParameter("param");
					byte[] getByteArry = Base64.decode(keywordParam, Base64.DEFAULT);
					keywordParam = new String(getByteArry, "UTF-8");
					keywordParam = URLDecoder.decode(keywordParam, "EUC-KR");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// A direct link carrying "referrer_" is reported with that tag removed and false
				// as the flag, separately from the install-referrer report above.
				if (directLink != null && directLink.contains("referrer_")) {
					String replacedString = directLink.replace("referrer_", "");

					ReferrerSender referrerSender = new ReferrerSender(this, replacedString, false);
					referrerSender.start();
				}
			} else {
				// Without a URI, a "direct_link" extra still counts as a deep-link launch; with
				// neither, fromDeepLink is reset to false.
				if (intent.getStringExtra("direct_link") != null) {
					fromDeepLink = true;

					directLink = intent.getStringExtra("direct_link");
				} else {
					fromDeepLink = false;
				}
			}
		}

		// A notification-click value replaces the timestamp that saveLaunchTime stored just before
		// this method ran.
		if(intent.getStringExtra("noticlick") != null) {
			notiClick = intent.getStringExtra("noticlick");
			prefManager.putString("PREF_LAUNCH_TIME", notiClick);
		}

		launchMainActivity();
	}

	/**
	 * Picks the required permissions by API band: up to 29, READ_PHONE_STATE and
	 * WRITE_EXTERNAL_STORAGE; 30 to 32, READ_PHONE_NUMBERS and WRITE_EXTERNAL_STORAGE; 33 and up,
	 * READ_PHONE_NUMBERS, the three READ_MEDIA permissions and POST_NOTIFICATIONS. If any is
	 * missing, it shows the panel, wires the OK text and returns; the flow then resumes in
	 * onRequestPermissionsResult.
	 */
	@SuppressLint("NewApi")
	private void checkPermissions() {
		gpsLinear.setVisibility(View.GONE);

		PrefStore prefStore = new PrefStore(this);
		// True once a request containing POST_NOTIFICATIONS has returned. After that, a missing
		// notification permission no longer blocks startup and is not asked for again.
		final Boolean permissionChecked = prefStore.getBoolean("PREF_IS_CHECK_PERMISSION", false);

		int sdkInt = Build.VERSION.SDK_INT;

		if(sdkInt <= Build.VERSION_CODES.Q) {
			if(checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
					|| checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				permissionLinear.setVisibility(View.VISIBLE);

				okText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(clickable) {
							clickable = false;
							// The request is posted 100 ms after the tap, on a Handler bound to
							// the main looper.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									requestPermissions(new String[] {android.Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
								}
							}, 100);
						}
					}
				});

				return;
			}
		} else if(sdkInt > Build.VERSION_CODES.S_V2) {
			if(checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED
					|| checkSelfPermission(android.Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED
					|| checkSelfPermission(android.Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED
					|| checkSelfPermission(android.Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED
					|| (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED && !permissionChecked)) {
				permissionLinear.setVisibility(View.VISIBLE);
				pushLinear.setVisibility(View.VISIBLE);

				okText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(clickable) {
							clickable = false;
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									// Leaves POST_NOTIFICATIONS out of the request once it has
									// been asked for before, matching the condition that opened
									// this branch.
									if(permissionChecked) {
										requestPermissions(new String[]{Manifest.permission.READ_PHONE_NUMBERS, android.Manifest.permission.READ_MEDIA_VIDEO, android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_AUDIO}, requestCode);
									} else {
										requestPermissions(new String[]{Manifest.permission.READ_PHONE_NUMBERS, android.Manifest.permission.READ_MEDIA_VIDEO, android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS}, requestCode);
									}
								}
							}, 100);
						}
					}
				});

				return;
			}
		} else {
			if(checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED
					|| checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				permissionLinear.setVisibility(View.VISIBLE);

				okText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(clickable) {
							clickable = false;
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									requestPermissions(new String[] {Manifest.permission.READ_PHONE_NUMBERS,  Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
								}
							}, 100);
						}
					}
				});

				return;
			}
		}

		// Reached only when nothing is missing; this is the same sequence that
		// onRequestPermissionsResult runs after a grant.
		setUserAgent();
		saveLaunchTime();
		handleLaunchIntent();
	}

	/**
	 * Forwards the intent-derived fields as extras, with fromDeepLink sent as "status". It starts
	 * MainActivity with NEW_TASK and CLEAR_TOP, delaying 200 ms when coming from a permission
	 * grant and starting at once otherwise, and finishes this activity in both cases.
	 */
	private void launchMainActivity() {
		AppUtils.log(AppUtils.LogLevel.ERROR, "intro onIntent()");

		final Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("direct_link", directLink);
		intent.putExtra("keywordParam", keywordParam);
		intent.putExtra("status", fromDeepLink);
		intent.putExtra("noticlick", notiClick);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);

		if(permissionsGranted) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					startActivity(intent);
					finish();
				}
			}, 200);
		} else {
			startActivity(intent);
			finish();
		}
	}

    /**
     * Builds the shared user-agent string as "shopId/versionName (package; Android release;
     * versionCode; model)". With shopId "s1", version "1.2", code 5, release "13" and model "M1",
     * it yields "s1/1.2 (com.quavalio.powerapp.softener; Android 13; 5; M1)". If the package
     * lookup fails, both version parts stay empty.
     */
    private void setUserAgent() {
		String pkgName = "";
		String verName = "";
		String verCode = "";

		try {
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);

			verName = pi.versionName;
			verCode = String.valueOf(pi.versionCode);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		pkgName = getPackageName();

		String pkg = pkgName;
		String aVer = verName;
		String vVer = verCode;
		String aModel = Build.MODEL;
		String osVer = Build.VERSION.RELEASE;
		String os = "Android";

		AppConfig.userAgent = AppConfig.shopId + "/" + aVer + " (" + pkg + "; " + os + " " + osVer + "; " + vVer + "; " + aModel + ")";
    }

	/**
	 * Stores the current time as 14 digits (year, month, day, hour, minute, second) under
	 * PREF_LAUNCH_TIME, using the default time zone.
	 */
	private void saveLaunchTime() {
		PrefStore prefManager = new PrefStore(this);

		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
		String nowTime = format.format(new Date());

		AppUtils.log(AppUtils.LogLevel.ERROR, "launch Time  : " + nowTime);

		prefManager.putString("PREF_LAUNCH_TIME", nowTime);
	}


	/**
	 * If the setup-failure dialog is flagged as shown, it is dismissed and rebuilt from the stored
	 * message and listener before the superclass handles the change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		if(dialogShown) {
			if(dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}

			dialog = AppUtils.createAlertDialog(IntroActivity.this, dialogMessage, dialogClickListener, false);
			dialogShown = true;

			dialog.show();
		}
		super.onConfigurationChanged(newConfig);
	}


	/**
	 * Sets up the views and starts the token fetch, then branches: a failed configuration check
	 * shows the intro image and a dialog that ends the activity, and a passing check enters
	 * checkPermissions.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro);

		permissionLinear 	= findViewById(R.id.permission_linear);
		pushLinear 			= findViewById(R.id.push_linear);
		gpsLinear = findViewById(R.id.gps_linear);

		okText = findViewById(R.id.ok_txt);
		midText = findViewById(R.id.mid_txt);
		mid2Text = findViewById(R.id.mid2_txt);
		mid3Text = findViewById(R.id.mid3_txt);
		mid3TitleText = findViewById(R.id.mid3_title_txt);

		view1 = findViewById(R.id.view1);
		view2 = findViewById(R.id.view2);
		view3 = findViewById(R.id.view3);

		// Fills the permission explanation texts, inserting the app name from resources.
		midText.setText(getResources().getString(R.string.app_name) + " 앱을 실행하기 위해서는 다음의 권한을 허용해 주셔야 합니다.");
		mid2Text.setText("‘필수 접근권한’은 " + getResources().getString(R.string.app_name) + " 앱 실행을 위해 반드시 필요합니다.\n" + "권한을 허용하지 않은 경우 앱 실행이 종료됩니다.");

		// Opens this app's system settings page so the user can change permissions there.
		mid3Text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent goToSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
						Uri.parse("package:" + getPackageName()));
				goToSettings.addCategory(Intent.CATEGORY_DEFAULT);
				goToSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(goToSettings);
			}
		});

		AppUtils.log(AppUtils.LogLevel.INFO, "onCreate++");

		AppUtils.init(getApplicationContext());


		final PrefStore prefStore = new PrefStore(this);
		// The stored token is only logged here; the background fetch below overwrites it.
		String pushToken 	= prefStore.getString("PREF_TOKEN_VALUE", "");

		AppUtils.log(AppUtils.LogLevel.DEBUG,"@@@ Intro pref pushToken : " + pushToken);


		// getToken blocks on network access, so it runs off the main thread. Only IOException is
		// caught, and both storing and sending the token happen only after a successful fetch.
		new Thread(new Runnable() {
			public void run() {
				try {
					String fcmToken = FirebaseInstanceId.getInstance().getToken(AppConfig.SENDER_ID,"FCM" );
					prefStore.putString("PREF_TOKEN_VALUE", fcmToken);
					AppUtils.sendPushToken(getApplicationContext(), fcmToken, true, true);
					AppUtils.log(AppUtils.LogLevel.DEBUG,"@@@ Intro getPushToken send: " + fcmToken);
				} catch (IOException e) {
					AppUtils.log(AppUtils.LogLevel.DEBUG,"@@@ Intro getPushToken Exception: " + e.getMessage());
					e.printStackTrace();
				}
			}
		}).start();

		final PrefStore prefManager = new PrefStore(this);

		// When the configuration check fails, the intro image comes from PREF_INTRO_RANDOM_IMG if
		// stored, otherwise from domainUrl + "shopimages/" + shopId +
		// "/powerapp_intro_android.png". The modal dialog that follows finishes the activity when
		// its OK layout is tapped.
		if(AppUtils.checkConfig(IntroActivity.this) == false) {
			String signUrl = AppConfig.domainUrl + "shopimages/";

			final ImageView introImage = findViewById(R.id.intro_layout);

			String randomImgStr = prefManager.getString("PREF_INTRO_RANDOM_IMG", null);

			if(randomImgStr != null){
				ImageLoader.getInstance().displayImage(randomImgStr, introImage, AppUtils.imageOptions());
			} else {
				randomImgStr = signUrl + AppConfig.shopId + "/powerapp_intro_android.png";
				ImageLoader.getInstance().displayImage(randomImgStr, introImage, AppUtils.imageOptions());
			}


			dialogClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(view.getId() == R.id.commonAlertDialog_okLayout) {
						AppUtils.dismissDialog();

						finish();
						dialogShown = false;
					}
				}
			};
			dialogMessage = AppUtils.getString(IntroActivity.this, R.string.setting_fail);
			dialog = AppUtils.createAlertDialog(IntroActivity.this, dialogMessage, dialogClickListener, false);
			dialogShown = true;
			dialog.show();
			// Returning here skips checkPermissions, so none of the launch steps run on this path.
			return;
		}

		checkPermissions();
	}

	/**
	 * Treats the request as granted unless a permission other than POST_NOTIFICATIONS is denied;
	 * an empty result array leaves permissionsGranted true. The loop stops at the first required
	 * denial, and POST_NOTIFICATIONS is requested last, so the notification flag is saved only
	 * when every earlier entry was granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != this.requestCode) return;

		int length = grantResults.length;
		permissionsGranted = true;

		for (int i = 0; i < length; i++) {
			if(Objects.equals(permissions[i], Manifest.permission.POST_NOTIFICATIONS)) {
				PrefStore prefStore = new PrefStore(this);
				prefStore.putBoolean("PREF_IS_CHECK_PERMISSION", true);
			}

			if (grantResults[i] != PackageManager.PERMISSION_GRANTED && !Objects.equals(permissions[i], Manifest.permission.POST_NOTIFICATIONS)) {
				permissionsGranted = false;
				break;
			}
		}

		// On success it runs the same steps as checkPermissions' all-granted path, and the 200 ms
		// delay in launchMainActivity applies because permissionsGranted is now true.
		if(permissionsGranted) {
			setUserAgent();
			saveLaunchTime();
			handleLaunchIntent();
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.loginActivityAgreeUsePermissionStr), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.loginActivityNoAgreeUsePermissionStr), Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
