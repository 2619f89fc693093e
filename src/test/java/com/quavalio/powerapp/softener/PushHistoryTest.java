/*
 * Drives PushHistoryActivity under Robolectric against a local ShopServer, covering the saved-push
 * list and its paging, edit and delete, name placeholders, the share popup, benefit claims and
 * history sync. Each test seeds the push database through PushDbHelper, opens the screen with
 * start(), and reads rows back through row() and text(). In setUp, background tasks run inline.
 * hold() replaces that with an executor that parks one chosen task on its own thread until
 * release(), so a test can inspect the screen before that task finishes. The AppConfig addresses
 * are static fields, so setUp points them at the new server for every test.
 */
package com.quavalio.powerapp.softener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.common.AppConfig;
import app.common.AppUtils;
import app.common.PrefStore;
import app.common.SessionManager;
import db.PushDbHelper;
import shopstub.ShopServer;

/**
 * The push history screen, started as the drawer starts it, against the shop stand-in:
 * its login check, user details, history sync, benefit list and benefit grant.
 */
@RunWith(RobolectricTestRunner.class)
public class PushHistoryTest {

	/**
	 * Started anew in setUp and stopped in tearDown; its url() is the base for every AppConfig
	 * address used here.
	 */
	private ShopServer shop;
	private PushHistoryActivity activity;
	private ListView list;
	/**
	 * Counted down once by release(). JUnit builds a new test object per method, so each test gets
	 * a fresh latch.
	 */
	private final CountDownLatch go = new CountDownLatch(1);
	/**
	 * Set only when hold()'s chosen task is submitted. release() joins it, so that task must
	 * already have been submitted when release() is called.
	 */
	private Thread held;

	@Before
	public void setUp() {
		// Background tasks run in place, so the load chain has ended once the main looper is idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		shop = ShopServer.start(0);
		assertTrue(AppUtils.checkConfig(RuntimeEnvironment.getApplication()));
		AppConfig.baseUrl = shop.url();
		AppConfig.domainUrl = shop.url();
		AppConfig.domainUrlAlt = shop.url();
		// Unlike the base URLs above, these two are full endpoint paths on the same server.
		AppConfig.userInfoUrl = shop.url() + "list/API/powerapp_join.html";
		AppConfig.pushHistoryEditUrl = shop.url() + "api/push_history_edit.html";
		// SessionManager is a singleton that outlives a single test. Clearing both flags keeps a
		// login request raised by benefitTapWhenLoggedOutAsksForLogin from reaching the next test.
		SessionManager.getInstance().setAutoLogin(false);
		SessionManager.getInstance().setLoginRequested(false);
	}

	@After
	public void tearDown() {
		shop.stop();
	}

	/**
	 * Writes count rows numbered 1..count: the title gets the index appended and the key becomes
	 * key + index + "|makepowerapp". The seconds digit is i % 10, so i = 45 gives "2024/05/01
	 * 10:00:05" and i = 10 gives "10:00:00".
	 */
	private void insert(int count, String title, String msg, String key) {
		PushDbHelper db = new PushDbHelper(RuntimeEnvironment.getApplication());
		db.open();
		for (int i = 1; i <= count; i++) {
			db.insertPush(msg, title + i, "", "2024/05/01 10:00:0" + (i % 10), key + i + "|makepowerapp", "goods.html?no=" + i,
					"", "Y", "N");
		}
		db.close();
	}

	/**
	 * Opens its own helper and counts every row from queryAll, so it sees what the activity has
	 * committed.
	 */
	private int dbCount() {
		PushDbHelper db = new PushDbHelper(RuntimeEnvironment.getApplication());
		db.open();
		Cursor c = db.queryAll();
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}

	private void start() {
		// setup() runs the activity through create, start and resume, and idle() then drains the
		// posted work, including the tasks run inline.
		activity = Robolectric.buildActivity(PushHistoryActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		list = activity.findViewById(R.id.lv_list);
		// A ListView only creates child views after it is measured and laid out. Without this,
		// getChildAt in row() would return null. The 4000 px height is enough for every row these
		// tests read.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
	}

	/** The n-th background task runs on a thread of its own once released (or after 5 s), the others in place. */
	private void hold(int n) {
		// The counter is held in a one-element array so the lambda can change it. It counts every
		// task the activity submits after this call, in order.
		int[] count = {0};
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			// Every task except the n-th runs inline as before. For example, hold(2) runs the
			// login check at once and parks the sync.
			if (++count[0] != n) {
				r.run();
				return;
			}
			held = new Thread(() -> {
				// Waits at most 5 s, so a test that never releases still finishes. An interrupt is
				// ignored, and the task runs either way.
				try { go.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
				r.run();
			});
			held.start();
		});
	}

	private void release() throws InterruptedException {
		// The order matters: countDown lets the parked task run, join waits for its background
		// work to end, idle() delivers its result on the main looper, and the new layout rebuilds
		// the rows from the updated adapter.
		go.countDown();
		held.join();
		shadowOf(Looper.getMainLooper()).idle();
		list.layout(0, 0, 480, 4000);
	}

	private View row(int position) {
		// getChildAt counts from the first visible row, so the adapter position is shifted by
		// getFirstVisiblePosition.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		// Idling after the click lets handlers and inline tasks finish before the assertions read
		// the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listsSavedPushesPageByPageOrTheEmptyMessage() {
		start();
		TextView empty = activity.findViewById(R.id.activityPushHistory_tvEmptyMessage);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals("받은 알림이 없습니다.", empty.getText().toString());
		assertEquals(View.GONE, list.getVisibility());
		// The first screen, with an empty database, is closed before rows are added and a second
		// screen is started on the same database.
		activity.finish();

		insert(45, "알림 ", "내용", "K");
		start();
		assertEquals(View.GONE, activity.findViewById(R.id.activityPushHistory_tvEmptyMessage).getVisibility());
		// the first two pages of 20, newest first
		assertEquals(40, list.getAdapter().getCount());
		// Newest first, so row 0 is the 45th insert, and its date ends in 45 % 10 = 5.
		assertEquals("알림 45", text(row(0), R.id.pushRow_tvTitle));
		assertEquals("내용", text(row(0), R.id.pushRow_tvMessage));
		assertEquals("2024/05/01 10:00:05", text(row(0), R.id.pushRow_tvDate));
		// scrolling to the end loads the last page
		activity.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		// First visible 30 plus 10 visible reaches the 40 loaded rows. This triggers the last page
		// of 5 rows: 40 + 5 = 45.
		activity.onScroll(list, 30, 10, 40);
		assertEquals(45, list.getAdapter().getCount());
	}

	@Test
	public void editSelectAndDeleteRemovesRowsFromTheDatabase() {
		insert(3, "알림 ", "내용", "K");
		start();
		click(R.id.pushHistoryActivity_tvEdit);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pushHistoryActivity_tvAllCheck).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pushHistoryActivity_tvClose).getVisibility());

		// one row checked and deleted
		list.layout(0, 0, 480, 4000);
		row(0).findViewById(R.id.pushRow_tvCheck).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pushHistoryActivity_tvDelete).getVisibility());
		click(R.id.pushHistoryActivity_tvDelete);
		// Three rows minus the one checked leaves 2.
		assertEquals(2, dbCount());
		assertEquals("1 개의 알림이 삭제되었습니다.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pushHistoryActivity_tvEdit).getVisibility());

		// all selected and deleted
		click(R.id.pushHistoryActivity_tvEdit);
		click(R.id.pushHistoryActivity_tvAllCheck);
		click(R.id.pushHistoryActivity_tvDelete);
		assertEquals(0, dbCount());
		assertEquals("2 개의 알림이 삭제되었습니다.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.activityPushHistory_tvEmptyMessage).getVisibility());

		// nothing left to edit
		click(R.id.pushHistoryActivity_tvEdit);
		assertEquals("편집할 알림이 없습니다.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void namePushShowsTheCustomerWordWhenLoggedOut() {
		// Both texts carry the [NAME] placeholder, and the message also carries [COUPON]. Logged
		// out, the title is filled with the customer word and the message is replaced by a login
		// prompt.
		insert(1, "[NAME]님 쿠폰 ", "[NAME]님께 [COUPON]", "N");
		start();
		assertEquals("고객님 쿠폰 1", text(row(0), R.id.pushRow_tvTitle));
		assertEquals("로그인 후 내용을 확인하세요.", text(row(0), R.id.pushRow_tvMessage));
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.pushRow_tvPlaceholder).getVisibility());
	}

	@Test
	public void sharePopupOpensWithTheConfiguredEntries() throws Exception {
		// Set before start() so the popup reads them: story turned off hides its entry, and a
		// Kakao app key makes the Kakao entry show.
		AppConfig.configMap.put(AppConfig.KEY_SHOW_STORY, "false");
		AppConfig.configMap.put(AppConfig.KEY_KAKAO_APP_KEY, "kakao-key");
		insert(1, "알림 ", "내용", "S");
		start();
		row(0).findViewById(R.id.pushRow_tvShare).performClick();

		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		View v = popup.getContentView();
		assertEquals(View.VISIBLE, v.findViewById(R.id.kakao_linear).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.story_linear).getVisibility());
		assertEquals(View.VISIBLE, v.findViewById(R.id.facebook_linear).getVisibility());
		assertEquals(View.VISIBLE, v.findViewById(R.id.tw_linear).getVisibility());
		// no image to post
		assertEquals(View.GONE, v.findViewById(R.id.insta_linear).getVisibility());

		v.findViewById(R.id.facebook_linear).performClick();
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		// The expected link is the shop URL + "m/" + the row's load URL "goods.html?no=1",
		// URL-encoded as UTF-8 and appended to the sharer address.
		assertEquals("https://www.facebook.com/sharer.php?u=" + URLEncoder.encode(shop.url() + "m/goods.html?no=1", "UTF-8"),
				share.getStringExtra("url"));
	}

	@Test
	public void imageShareHandsInstagramAContentUriOfTheSavedPicture() throws Exception {
		// Registers FileProvider so the content URI handed to Instagram can be queried at the end
		// of the test.
		Robolectric.setupContentProvider(FileProvider.class);
		ResolveInfo insta = new ResolveInfo();
		insta.activityInfo = new ActivityInfo();
		insta.activityInfo.packageName = "com.instagram.android";
		insta.activityInfo.name = "com.instagram.share.Share";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND).setType("image/*").setPackage("com.instagram.android"), insta);
		PushDbHelper db = new PushDbHelper(RuntimeEnvironment.getApplication());
		db.open();
		// Inserted directly because insert() leaves the image empty. The image URL points at a
		// picture on the local server.
		db.insertPush("내용", "알림", shop.url() + "shopimages/p.png", "2024/05/01 10:00:00", "I1|makepowerapp", "", "", "Y", "N");
		db.close();
		start();
		row(0).findViewById(R.id.pushRow_tvShare).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.insta_linear).performClick();
		// Idling lets the inline task fetch and save the picture and then start the send intent.
		shadowOf(Looper.getMainLooper()).idle();

		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.instagram.android", share.getComponent().getPackageName());
		Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", image.getScheme());
		// the provider answers for the saved picture
		Cursor c = activity.getContentResolver().query(image, null, null, null, null);
		assertTrue(c.moveToFirst());
		assertTrue(c.getLong(c.getColumnIndex(OpenableColumns.SIZE)) > 0);
		c.close();
	}

	@Test
	public void benefitTapWhenLoggedOutAsksForLogin() {
		insert(1, "[NAME]님 쿠폰 ", "[COUPON] 도착", "B");
		start();
		row(0).findViewById(R.id.pushRow_contents).performClick();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("로그인 후 혜택을 받을 수 있습니다. 로그인하시겠습니까?",
				((TextView) dialog.findViewById(R.id.commonDialog_message)).getText().toString());
		// Confirming raises the session's login request and closes the history screen.
		dialog.findViewById(R.id.commonConfirmDialog_okLayout).performClick();
		assertTrue(SessionManager.getInstance().isLoginRequested());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void loggedOutSyncRunsWhileTheScreenGoesOn() throws Exception {
		// The server now holds one push change for the sync to fetch.
		shop.addPushChange("2026-01-01 10:00:00", "1", "C1|makepowerapp", "새 알림", "내용", "", "goods.html?no=9");
		hold(2); // login check, then the sync
		start();
		// The sync is still parked, yet the screen is already up with an empty database.
		assertEquals(0, dbCount());
		release();
		// Once released, the synced push is saved and drawn as the first row.
		assertEquals("새 알림", text(row(0), R.id.pushRow_tvTitle));
	}

	@Test
	public void loggedInSyncsTheHistoryAndClaimsTheBenefitOnce() throws Exception {
		// A session cookie for the shop URL, together with the saved user id and name, lets the
		// login check pass.
		CookieManager.getInstance().setCookie(shop.url(), shop.login("user1"));
		new PrefStore(RuntimeEnvironment.getApplication()).putString("PREF_USER_ID", "user1");
		new PrefStore(RuntimeEnvironment.getApplication()).putString("PREF_USER_NAME", "홍길동");
		// The last value, 3, is what fills [COUPON] in the synced message ("쿠폰 3장 도착"). The saved
		// name fills [NAME].
		shop.setUserDetails("user1", "VIP", "1000", "2000", "300", "3");
		shop.addPushChange("2026-01-01 10:00:00", "1", "C1|makepowerapp", "[NAME]님 새 쿠폰", "쿠폰 [COUPON]장 도착", "",
				"goods.html?no=9");
		// Grants a benefit on the server so the tap below has something to claim.
		shop.grantBenefit("G1");
		insert(1, "[NAME]님 쿠폰 ", "쿠폰 도착", "G");
		hold(3); // login check, user details, then the sync: the screen goes on meanwhile
		start();
		// Only the row inserted above exists while the sync is parked.
		assertEquals(1, dbCount());
		release();
		assertTrue(SessionManager.getInstance().isLoggedIn());
		// the push server's change, saved now, comes first, filled with the user details
		assertEquals("홍길동님 새 쿠폰", text(row(0), R.id.pushRow_tvTitle));
		assertEquals("쿠폰 3장 도착", text(row(0), R.id.pushRow_tvMessage));
		assertEquals("홍길동님 쿠폰 1", text(row(1), R.id.pushRow_tvTitle));
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.pushRow_tvBenefit).getVisibility());

		// Tapping the benefit row sends the claim. Idling completes it, and the new layout redraws
		// the row without its benefit mark.
		row(1).findViewById(R.id.pushRow_contents).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		list.layout(0, 0, 480, 4000);
		assertEquals(View.GONE, row(1).findViewById(R.id.pushRow_tvBenefit).getVisibility());
		PushDbHelper db = new PushDbHelper(RuntimeEnvironment.getApplication());
		db.open();
		Cursor c = db.queryAll();
		// Position 1 matches list row 1, since queryAll returns the newest row first. The claim is
		// stored as check_yn Y, with the title saved already filled with the name.
		c.moveToPosition(1);
		assertEquals("Y", c.getString(c.getColumnIndex("check_yn")));
		assertEquals("홍길동님 쿠폰 1", c.getString(c.getColumnIndex("title")));
		c.close();
		db.close();
	}
}
