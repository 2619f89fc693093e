package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.quavalio.powerapp.softener.IntroActivity;
import com.quavalio.powerapp.softener.MainActivity;
import com.quavalio.powerapp.softener.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import shopstub.ShopServer;

/**
 * The settings load (SettingsLoadTask, started by MainActivity) against the shop stand-in, whose end
 * date lies in the past, and the start (IntroActivity): permissions, deep link, referrer.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndIntroTest {
	private static final String[] KEYS = {"baseUrl", "domainUrl", "domainUrlAlt", "siteUrl", "domainCheckUrl"};
	private static final String RESTRICTED = "어플 서비스 이용에 제한이 있습니다.\n쇼핑몰 고객센터로 문의 주세요.";

	private ShopServer shop;
	private Application app;

	@Before
	public void setUp() {
		// The settings request runs in place; its answer is handled when the main looper idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 picks a free port. Tests append paths straight to url(), so it ends with a slash.
		shop = ShopServer.start(0);
		for (String key : KEYS) {
			System.setProperty("shop." + key, shop.url());
		}
		app = RuntimeEnvironment.getApplication();
		// IntroActivity has loaded the configuration before MainActivity starts.
		assertTrue(AppUtils.checkConfig(app));
		// Cleared so each test sees only what its own run sets; appVersion null lets pastEndDate
		// show the version check never ran.
		AppConfig.settings = null;
		AppConfig.domainStatus = "0";
		AppConfig.appVersion = null;
		// as the manifest's FirebaseInitProvider does at the app's start
		FirebaseApp.initializeApp(app);
	}

	@After
	public void tearDown() {
		for (String key : KEYS) {
			// System properties outlive the test; left set, they would reach the next test class.
			System.clearProperty("shop." + key);
		}
		shop.stop();
	}

	private MainActivity startMain() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class)).setup().get();
		// Runs the settings answer posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** The dialog on screen, asserted to be the service restriction. */
	private static Dialog restriction() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		// Compared in full, line break included.
		assertEquals(RESTRICTED, ((TextView) dialog.findViewById(R.id.commonDialog_message)).getText().toString());
		return dialog;
	}

	@Test
	public void settingsAnswerParsedIntoSettings() {
		startMain();

		Map<String, String> s = AppConfig.settings;
		assertNotNull(s);
		// read as "enddate", kept under end_date
		assertEquals("2020-12-31", s.get(AppConfig.keyEndDate));
		assertEquals("샘플 쇼핑몰", s.get(AppConfig.keyShopName));
		assertEquals(shop.url() + "shopimages/powerapp_intro_android.png", s.get(AppConfig.keyIntroAndroid));
		assertEquals("/m/menu.html", s.get(AppConfig.keyMenuPath));
		assertEquals("2020-01-01 00:00:00", s.get(AppConfig.keyUpdateDate));
		// fields the answer leaves out take the code's defaults
		assertEquals("2", s.get(AppConfig.keyIntroTime));
		assertEquals("true", s.get(AppConfig.keyNotEffectSlide));
		assertEquals("kr", s.get(AppConfig.keyLanguage));
		assertEquals("N", s.get(AppConfig.keyAuthRequired));
	}

	@Test
	public void pastEndDateShowsRestrictionAndSendsNothingOn() {
		MainActivity main = startMain();

		Dialog dialog = restriction();
		// no message 1: the main web view loads nothing, the version check is never reached
		assertNull(shadowOf(MainActivity.mainWebView).getLastLoadedUrl());
		assertNull(AppConfig.appVersion);

		dialog.findViewById(R.id.commonAlertDialog_okLayout).performClick();
		assertFalse(dialog.isShowing());
		// OK on the restriction finishes the main screen.
		assertTrue(main.isFinishing());
	}

	@Test
	public void failedSettingsRequestFallsBackToDomainLookup() {
		// Started and stopped at once: its port has no listener, so the settings request fails to
		// connect.
		ShopServer gone = ShopServer.start(0);
		AppConfig.baseUrl = gone.url();
		gone.stop();
		String domain = shop.url().substring("http://".length());
		shop.setDomain(AppConfig.shopId, domain);

		startMain();

		// the looked-up domain is kept and the settings load again from it
		assertEquals("http://" + domain, AppConfig.baseUrl);
		assertEquals(AppConfig.baseUrl, new PrefStore(app).get("PREF_NEW_DOMAIN", null));
		assertNotNull(AppConfig.settings);
		restriction();
	}

	@Test
	public void introWithoutPermissionsShowsPermissionScreen() {
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();

		assertEquals(View.VISIBLE, intro.findViewById(R.id.permission_linear).getVisibility());
		assertEquals(View.VISIBLE, intro.findViewById(R.id.push_linear).getVisibility());
		assertEquals(View.GONE, intro.findViewById(R.id.gps_linear).getVisibility());
		// Nothing starts while the screen waits for the user.
		assertNull(shadowOf(intro).getNextStartedActivity());

		intro.findViewById(R.id.ok_txt).performClick();
		// Runs what the tap posted with a delay of up to 100 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		List<String> asked = Arrays.asList(shadowOf(intro).getLastRequestedPermission().requestedPermissions);
		assertTrue(asked.contains(Manifest.permission.READ_PHONE_NUMBERS));
		assertTrue(asked.contains(Manifest.permission.POST_NOTIFICATIONS));
	}

	private IntroActivity startIntro(String query) {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_MEDIA_VIDEO,
				Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO,
				Manifest.permission.POST_NOTIFICATIONS);
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("softener://open?" + query));
		return Robolectric.buildActivity(IntroActivity.class, link).setup().get();
	}

	@Test
	public void introWithPermissionsOpensMainWithDeepLink() throws Exception {
		// The keyword URL-encoded as EUC-KR, then Base64; the intro undoes both to get 신발 back.
		String keyword = Base64.encodeToString(URLEncoder.encode("신발", "EUC-KR").getBytes("UTF-8"), Base64.NO_WRAP);
		// param is encoded again in the query, since Base64 can hold + / =; opt=red stands outside
		// direct_link yet ends up on it.
		IntroActivity intro = startIntro("direct_link=" + URLEncoder.encode(shop.url() + "m/goods.html?no=7", "UTF-8")
				+ "&opt=red&dplink=deeplink&param=" + URLEncoder.encode(keyword, "UTF-8"));

		assertEquals(View.GONE, intro.findViewById(R.id.permission_linear).getVisibility());
		Intent main = shadowOf(intro).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// the link's own parameters before dplink stay with it
		assertEquals(shop.url() + "m/goods.html?no=7&opt=red", main.getStringExtra("direct_link"));
		assertEquals("신발", main.getStringExtra("keywordParam"));
		assertTrue(main.getBooleanExtra("status", false));
		assertTrue(intro.isFinishing());
	}

	@Test
	public void deepLinkReferrerSentToShop() throws Exception {
		// A referrer_ link: the part after the prefix, spring_event, is sent to the shop.
		IntroActivity intro = startIntro("direct_link=referrer_spring_event");
		assertNotNull(shadowOf(intro).getNextStartedActivity());

		for (int i = 0; i < 100 && shop.referrers().isEmpty(); i++) {
			Thread.sleep(50);
		}
		// Exactly one: the launch sends it once.
		assertEquals(1, shop.referrers().size());
		Map<String, String> sent = shop.referrers().get(0);
		assertEquals("spring_event", sent.get("referrer"));
		assertEquals("deeplink", sent.get("referrer_type"));
		assertEquals(AppConfig.shopId, sent.get("admin_id"));
	}
}
