/*
 * Feeds push payloads into the app's messaging services and checks what reaches the push database,
 * the posted notification, the badge preferences, and where a notification tap leads. receive()
 * passes a Bundle to MyFirebaseMessagingService.onMessageReceived, gcm() runs GCMIntentService
 * synchronously, and rows() reads the database back newest first. Payloads come from powerapp(),
 * untitled() and retry(), and the sender id set in setUp decides which pushes are accepted.
 * localTime() moves the default zone, and tearDown puts back the zone captured when the test
 * object was built.
 */
package com.quavalio.powerapp.softener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.quavalio.powerapp.softener.receiver.NotificationReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import app.common.AppConfig;
import app.common.PrefStore;
import db.PushDbHelper;
import shopstub.ShopServer;

/**
 * Pushes as Android hands them on: FCM data messages through MyFirebaseMessagingService, the
 * GCM intents through GCMIntentService (and from O on NotificationJobService), the notification's
 * tap through NotificationReceiveActivity and NotificationReceiver. The day's hours are read from
 * the clock, so each test sets the default time zone to give the local hour it needs.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Written to AppConfig.SENDER_ID and used as the "from" of every powerapp() bundle. A bundle
     * with any other "from" is dropped.
     */
    private static final String SENDER = "1234567890";
    /**
     * Action of the GCM message intents given to GCMIntentService and NotificationJobService.
     */
    private static final String GCM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /**
     * Captured at construction, before any localTime() call, so tearDown can restore it.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;
    private PrefStore pref;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        pref = new PrefStore(app);
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        AppConfig.SENDER_ID = SENDER;
        // Sent as shop_id in the tap statistics and token posts checked below.
        AppConfig.shopId = "softener";
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void dataMessageIsSavedAndShown() throws Exception {
        // 12:30 is inside the day's hours, and no quiet window has been saved yet.
        localTime(12);
        receive(powerapp("123|makepowerapp", "오늘만 운동화 할인"));

        ContentValues row = rows().get(0);
        assertEquals("123|makepowerapp", row.getAsString("key"));
        assertEquals("세일 안내", row.getAsString("title"));
        assertEquals("오늘만 운동화 할인", row.getAsString("msg"));
        assertEquals("https://shop.example/item/1", row.getAsString("loadurl"));
        // A shown push stores a full date and time. Compare the keyword test, where an unshown
        // push stores the date only.
        assertTrue(row.getAsString("regdate").matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("N", row.getAsString("check_yn"));
        Notification shown = notifications.getNotification(100);
        assertEquals("세일 안내", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("오늘만 운동화 할인", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(AppConfig.NOTIFICATION_ACTION, tap.getAction());
        assertEquals("123|makepowerapp", tap.getStringExtra("push_key"));
        // The push log keeps the key's part before "|", so "123|makepowerapp" is logged as "123".
        assertEquals(1, pref.getInt("PREF_BADGE_COUNT", 0));
        assertEquals("123", pref.getString("PREF_BADGE_PUSH_LOG", ""));

        // another sender's message is dropped
        Bundle other = powerapp("124|makepowerapp", "다른 발신자");
        other.putString("from", "999");
        receive(other);
        // Still one row: the "999" sender does not match SENDER.
        assertEquals(1, rows().size());

        // without title and image url: saved and shown under the app name
        receive(untitled("125|makepowerapp"));
        // rows().get(0) is the newest row, the untitled push.
        assertEquals(app.getString(R.string.app_name), rows().get(0).getAsString("title"));
        assertEquals(app.getString(R.string.app_name), notifications.getNotification(100).extras
                .getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void notShownOutsideTheDaysHoursOrInQuietTime() throws Exception {
        // 23:30 is outside the day's hours.
        localTime(23);
        receive(powerapp("130|makepowerapp", "밤 알림"));
        assertEquals(0, notifications.size());
        // the test push (key 00) is shown at any hour
        receive(powerapp("00|makepowerapp", "테스트 알림"));
        assertEquals(1, notifications.size());
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

        localTime(12);
        // A quiet window from 11:00 to 13:00 contains 12:30.
        pref.putString("PREF_MANAGER_START_VALUE", "11:00");
        pref.putString("PREF_MANAGER_END_VALUE", "13:00");
        receive(powerapp("131|makepowerapp", "방해금지 시간 알림"));
        assertEquals(0, notifications.size());
        // a quiet window over midnight holds back a push in its evening part
        quietOverMidnight();
        receive(powerapp("133|makepowerapp", "심야 방해금지 알림"));
        assertEquals(0, notifications.size());
        // with quiet time off (PREF_MANAGER_VALUE N) every push is shown
        pref.putString("PREF_MANAGER_VALUE", "N");
        receive(powerapp("132|makepowerapp", "방해금지 해제 알림"));
        assertEquals(1, notifications.size());
        // every push was saved, shown or not
        assertEquals(5, rows().size());
    }

    @Test
    public void keywordListShowsOnlyMatchingPushes() throws Exception {
        localTime(12);
        // A comma-separated keyword list: a push whose message contains none of the keywords is
        // saved but not shown.
        pref.putString("PREF_ALIM_KEYWORD", "가방,모자");
        receive(powerapp("140|makepowerapp", "오늘만 운동화 할인"));
        assertEquals(0, notifications.size());
        ContentValues row = rows().get(0);
        assertEquals("140|makepowerapp", row.getAsString("key"));
        assertTrue(row.getAsString("regdate").matches("\\d{4}/\\d\\d/\\d\\d"));

        // This message contains one of the keywords, so it is shown. The badge counts both pushes,
        // 2, including the unshown one.
        receive(powerapp("141|makepowerapp", "여름 가방 입고"));
        assertEquals(1, notifications.size());
        assertEquals(2, rows().size());
        assertEquals(2, pref.getInt("PREF_BADGE_COUNT", 0));

        // commands and another sender's pushes do not take the keyword path
        receive(retry("del_n", "141|makepowerapp"));
        Bundle other = powerapp("142|makepowerapp", "다른 발신자 가방");
        other.putString("from", "999");
        receive(other);
        assertEquals(2, rows().size());
        // The newest row is 141, now marked N by del_n. The other sender's push added no row.
        assertEquals("N", rows().get(0).getAsString("status_yn"));
    }

    @Test
    public void retryCommandsChangeTheDatabase() throws Exception {
        localTime(12);
        // "re" saves the push as a new row with no status.
        receive(retry("re", "300|makepowerapp"));
        ContentValues row = rows().get(0);
        assertEquals("300|makepowerapp", row.getAsString("key"));
        assertEquals("재발송 알림", row.getAsString("msg"));
        assertNull(row.getAsString("status_yn"));

        // "del_n" changes the status of the existing key to N without adding a row.
        receive(retry("del_n", "300|makepowerapp"));
        assertEquals(1, rows().size());
        assertEquals("N", rows().get(0).getAsString("status_yn"));

        // "ins" saves the push as received and active, and counts it in the badge and the push log
        // like a normal push.
        receive(retry("ins", "301|makepowerapp"));
        row = rows().get(0);
        assertEquals("301|makepowerapp", row.getAsString("key"));
        assertEquals("Y", row.getAsString("recv_yn"));
        assertEquals("Y", row.getAsString("status_yn"));
        assertEquals("301", pref.getString("PREF_BADGE_PUSH_LOG", ""));
        assertEquals(1, pref.getInt("PREF_BADGE_COUNT", 0));
        // no command shows a notification
        assertEquals(0, notifications.size());
    }

    @Test
    public void tapLowersTheBadgeAndOpensIntro() {
        // Runs the statistics post inline, so idling the main looper finishes it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShopServer shop = ShopServer.start(0);
        // Both statistics addresses point at the same server endpoint, so the activity path and
        // the receiver path are recorded in one list.
        AppConfig.pushStatsUrl = AppConfig.pushStatsReceiverUrl = shop.url() + "api/daily_push_stats2.html";
        pref.putInt("PREF_BADGE_COUNT", 3);
        pref.putString("PREF_BADGE_PUSH_LOG", "123");
        Intent tap = new Intent(app, NotificationReceiveActivity.class)
                .setAction(AppConfig.NOTIFICATION_ACTION).putExtra("push_key", "123|makepowerapp");

        // Only create() is needed: the tap is handled there, and the idle that follows delivers
        // the statistics post.
        ActivityController<NotificationReceiveActivity> controller =
                Robolectric.buildActivity(NotificationReceiveActivity.class, tap).create();
        shadowOf(Looper.getMainLooper()).idle();

        // The badge drops from 3 to 2, and the key's number is kept as the one-time key.
        assertEquals(2, pref.getInt("PREF_BADGE_COUNT", 0));
        assertEquals("123", pref.getString("PREF_ONETIME_RKEY_VALUE", null));
        // the tap is counted on the push server and the push log cleared
        assertEquals("softener", shop.pushStats().get(0).get("shop_id"));
        assertEquals("123", shop.pushStats().get(0).get("skey"));
        assertEquals("", pref.getString("PREF_BADGE_PUSH_LOG", null));
        assertTrue(controller.get().isFinishing());
        assertOpensIntro(shadowOf(controller.get()).getNextStartedActivity());

        // the older receiver does the same
        pref.putString("PREF_BADGE_PUSH_LOG", "123");
        // The receiver path lowers the badge again (2 to 1) and adds a second statistics entry.
        new NotificationReceiver().onReceive(app, tap);
        shadowOf(Looper.getMainLooper()).idle();
        // The recorded statistics are still read after the server is stopped.
        shop.stop();
        assertEquals(1, pref.getInt("PREF_BADGE_COUNT", 0));
        assertEquals(2, shop.pushStats().size());
        assertEquals("", pref.getString("PREF_BADGE_PUSH_LOG", null));
        assertOpensIntro(shadowOf(app).getNextStartedActivity());

        // a key that is no number (a tap's statistics are skipped) opens the app as well
        Intent word = new Intent(tap).putExtra("push_key", "event|makepowerapp");
        assertOpensIntro(shadowOf(Robolectric.buildActivity(NotificationReceiveActivity.class, word)
                .create().get()).getNextStartedActivity());
        new NotificationReceiver().onReceive(app, word);
        assertOpensIntro(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void newTokenIsPostedToThePushServer() throws Exception {
        ShopServer shop = ShopServer.start(0);
        AppConfig.pushTokenUrl = shop.url() + "api/insert_token_new.html";
        pref.putString("PREF_ALIM_VALUE", "Y");
        Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("registration_id", "token-1");
        // handleIntent runs the service's work synchronously, so the token is already in the
        // preferences on the next line.
        Robolectric.buildIntentService(GCMIntentService.class, registration).create().handleIntent();

        assertEquals("token-1", pref.getString("PREF_TOKEN_VALUE", ""));
        // posted from a thread of its own
        for (int i = 0; i < 200 && shop.tokens().isEmpty(); i++) {
            Thread.sleep(100);
        }
        shop.stop();
        Map<String, String> kept = shop.tokens().get(0);
        assertEquals("token-1", kept.get("token"));
        assertEquals("softener", kept.get("shop_id"));
        assertEquals("Y", kept.get("alim_yn"));
        assertFalse(kept.get("uuid").isEmpty());
    }

    @Test
    public void gcmMessageFromOreoOnGoesToTheJobService() throws Exception {
        localTime(12);
        Intent message = new Intent(GCM_RECEIVE).putExtras(powerapp("150|makepowerapp", "GCM 알림"));
        Robolectric.buildIntentService(GCMIntentService.class, message).create().handleIntent();

        // On this SDK the service schedules job 1000 for NotificationJobService instead of
        // handling the message, so nothing is saved yet.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(1000);
        assertNotNull(job);
        assertEquals(NotificationJobService.class.getName(), job.getService().getClassName());
        assertEquals(0, rows().size());

        // the job service handles the enqueued message
        Robolectric.buildService(NotificationJobService.class).create().get().onHandleWork(message);
        assertEquals("150|makepowerapp", rows().get(0).getAsString("key"));
        assertEquals("GCM 알림", notifications.getNotification(100).extras
                .getCharSequence(Notification.EXTRA_TEXT).toString());

        // no title: the app name; in a quiet window over midnight: saved, not shown
        quietOverMidnight();
        NotificationJobService service = Robolectric.buildService(NotificationJobService.class).create().get();
        service.onHandleWork(new Intent(GCM_RECEIVE).putExtras(untitled("151|makepowerapp")));
        assertEquals(app.getString(R.string.app_name), rows().get(0).getAsString("title"));
        // Still the text of push 150: push 151 falls in the quiet window, so no new notification
        // replaced it.
        assertEquals("GCM 알림", notifications.getNotification(100).extras
                .getCharSequence(Notification.EXTRA_TEXT).toString());
        // with a keyword saved, a command still changes the status and adds no push
        pref.putString("PREF_ALIM_KEYWORD", "가방");
        service.onHandleWork(new Intent(GCM_RECEIVE).putExtras(retry("del_n", "151|makepowerapp")));
        // Two rows (150 and 151). The command set 151 to N and added nothing.
        assertEquals(2, rows().size());
        assertEquals("N", rows().get(0).getAsString("status_yn"));
    }

    @Test
    public void gcmMessageBeforeOreoIsHandledByTheGcmService() throws Exception {
        // only SDK 35 runs here: the GCM service's own path (before O) is reached by its SDK_INT
        int sdk = Build.VERSION.SDK_INT;
        // Forces SDK_INT to N_MR1 so GCMIntentService takes its own branch. The finally block
        // restores the real value for the tests that follow.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            quietOverMidnight();
            gcm(untitled("160|makepowerapp"));
            assertEquals(app.getString(R.string.app_name), rows().get(0).getAsString("title"));
            // Saved, but not shown, because 20:30 is inside the quiet window.
            assertEquals(0, notifications.size());
            pref.putString("PREF_ALIM_KEYWORD", "가방");
            gcm(retry("del_n", "160|makepowerapp"));
            assertEquals(1, rows().size());
            assertEquals("N", rows().get(0).getAsString("status_yn"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    private void assertOpensIntro(Intent started) {
        assertEquals(IntroActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Y", started.getStringExtra("direct_link"));
        // noticlick must be exactly 14 digits.
        assertTrue(started.getStringExtra("noticlick").matches("\\d{14}"));
    }

    /** Sets the default time zone so that the local time is now hour:30. */
    private static void localTime(int hour) {
        // Milliseconds in a day.
        long day = 24 * 3600000L;
        // The offset is (target − now within the day) taken into the range 0 to one day; adding a
        // day before the second % keeps a negative remainder positive. For example, at 03:00 UTC
        // with hour 12, the target 12:30 minus 03:00 gives 9.5 h, so the zone is +09:30.
        long offset = ((hour * 3600000L + 1800000L - System.currentTimeMillis() % day) % day + day) % day;
        // An offset over 12 h is moved back by a day to stay within ±12 h. For example, 14 h
        // becomes −10 h, giving the same local time.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "PushTest"));
    }

    /** Now 20:30, inside the quiet window 20:00 to 06:00 (and inside the day's hours). */
    private void quietOverMidnight() {
        // 20:30 is inside the day's hours and inside the quiet window set next.
        localTime(20);
        pref.putString("PREF_MANAGER_START_VALUE", "20:00");
        pref.putString("PREF_MANAGER_END_VALUE", "06:00");
    }

    private void gcm(Bundle data) {
        Robolectric.buildIntentService(GCMIntentService.class, new Intent(GCM_RECEIVE).putExtras(data))
                .create().handleIntent();
    }

    private void receive(Bundle data) {
        // Builds a fresh service for each message and wraps the bundle directly in a
        // RemoteMessage.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data));
    }

    /** A push as the push server sends it: message and title URL-encoded in EUC-KR. */
    private static Bundle powerapp(String key, String message) throws Exception {
        Bundle data = new Bundle();
        data.putString("from", SENDER);
        data.putString("type", "powerapp");
        // Message and title are URL-encoded in EUC-KR. The image url is empty, and the load URL is
        // the one the tests expect to see saved.
        data.putString("message", URLEncoder.encode(message, "EUC-KR"));
        data.putString("title", URLEncoder.encode("세일 안내", "EUC-KR"));
        data.putString("url", "");
        data.putString("key", key);
        data.putString("load_url", "https://shop.example/item/1");
        data.putString("ctp", "");
        data.putString("pushtype", "BASIC");
        return data;
    }

    /** A push without title and image url. */
    private static Bundle untitled(String key) throws Exception {
        Bundle data = powerapp(key, "제목 없는 알림");
        // Removing both keys gives the no-title, no-image case that falls back to the app name.
        data.remove("title");
        data.remove("url");
        return data;
    }

    private static Bundle retry(String command, String key) throws Exception {
        // No "from" and no "type". The "retry" key holds the command: "re", "del_n" or "ins".
        Bundle data = new Bundle();
        data.putString("retry", command);
        data.putString("message", URLEncoder.encode("재발송 알림", "EUC-KR"));
        data.putString("title", URLEncoder.encode("재발송", "EUC-KR"));
        data.putString("url", "");
        data.putString("key", key);
        data.putString("load_url", "https://shop.example/item/3");
        data.putString("ctp", "");
        return data;
    }

    /** The saved pushes, newest first. */
    private List<ContentValues> rows() {
        // open() returns the helper here, so it chains. Each row is copied into ContentValues
        // keyed by column name.
        PushDbHelper db = new PushDbHelper(app).open();
        List<ContentValues> rows = new ArrayList<>();
        try (Cursor cursor = db.queryAll()) {
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                rows.add(row);
            }
        }
        db.close();
        return rows;
    }
}
