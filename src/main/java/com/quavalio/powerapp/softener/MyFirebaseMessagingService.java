/*
 * Receives data pushes, filters them by sender, message type, keywords and user settings, and
 * shows, records or ignores each one. onMessageReceived reads the data map, URL-decodes the text
 * and loads the user's switches into a NotificationOptions. It then takes one of three routes:
 * keyword matching, the normal route with quiet hours, or a command route keyed by the "retry"
 * field. Each route ends in some mix of showNotification, a PushDbHelper insert or update, and a
 * badge update or broadcast. showNotification builds its layout from the push type, whether an
 * image loaded, and the SDK level; every branch posts under id 100, so a new push replaces the one
 * still shown. onNewToken re-reads the registration token and forwards it when it differs from the
 * stored copy.
 */
package com.quavalio.powerapp.softener;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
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
import android.text.Html;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import app.common.AppConfig;
import app.common.AppUtils;
import app.common.BadgeHelper;
import app.common.PrefStore;
import app.common.SessionManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import db.PushDbHelper;

/**
 * Each notification path below needs a Context; showNotification is always handed the application
 * context, while its channel and manager lookups on Android 8.0+ use the service itself.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Daytime window start as {hour, minute, second}, read only by isWithinDaytime; together with
     * dayEndTime it allows pushes from 08:01:00 up to 21:00:00 local time.
     */
    private static final int[] dayStartTime = new int[] { 8, 1, 0 };
    /**
     * Daytime window end, in the same {hour, minute, second} order; a push at 21:00 or later is
     * not shown unless it is a test push.
     */
    private static final int[] dayEndTime = new int[] { 21, 0, 0 };
    /**
     * This is an instance field, set for each message from the quiet-time preferences: true when
     * either bound is empty.
     */
    private boolean mAllowedTime = true;
    /**
     * Shared by every save and update helper, each of which replaces it with a new helper, opens
     * it, runs one statement and closes it, so no connection outlives a call.
     */
    private static PushDbHelper pushDb;


    @SuppressLint("ObsoleteSdkInt")
    private void showNotification(Context context, String msg, String imgUrl, String title, String key, final NotificationOptions options, String pushTypeValue) {
        Intent mIntent = null;
        String body = msg;
        // Strips the sender suffix before the test-key comparison, e.g. "00|makepowerapp" becomes
        // "00"; a null key throws NullPointerException here.
        String mKey = key.replace("|makepowerapp", "");
        // 테스트 푸시(00)가 아니면 주간 시간대에만 알림을 표시한다
        if (mKey.compareTo("00") == 0 || isWithinDaytime()) {
            long stamp = System.currentTimeMillis();
            // An absent or empty title is replaced by the app name, and placeholder handling is
            // then skipped entirely.
            if (title == null || title.length() == 0) {
                title = context.getString(R.string.app_name);
            } else {// 말머리 치환: [NAME] 등이 있으면 타이틀에 사용자 이름을 넣고 본문은 안내 문구로 바꾼다.

                // Any one token triggers the rewrite. Only [NAME] in the title is substituted. The
                // body is replaced wholesale, so none of the other tokens reach the screen. msg
                // must be non-null when a title is present.
                if (title.indexOf("[NAME]") != -1 || msg.indexOf("[NAME]") != -1 || msg.indexOf("[COUPON]") != -1
                        || msg.indexOf("[RESERVE]") != -1 || msg.indexOf("[POINT]") != -1 || msg.indexOf("[EMONEY]") != -1) {
                    PrefStore pre = new PrefStore(context);
                    // Falls back to a fixed generic word when no user name was saved or it is
                    // empty.
                    String savedPrefUserName = pre.getString("PREF_USER_NAME", "");
                    String changeValue = "고객";
                    if (savedPrefUserName != null && !savedPrefUserName.isEmpty()) {
                        changeValue = savedPrefUserName;
                    }

                    title = title.replace("[NAME]", changeValue);
                    // The real body stays only in the stored history; the notification itself just
                    // points the user to the in-app list.
                    body = "알림내용보기에서 내용을 확인하세요!";
                }

            }
            // The tap opens NotificationReceiveActivity. It carries the full key, suffix included,
            // rather than the stripped mKey.
            mIntent = new Intent(context, NotificationReceiveActivity.class); //클릭시 연결화면
            mIntent.setAction(AppConfig.NOTIFICATION_ACTION);
            mIntent.putExtra("push_key", key);

            PendingIntent pendingIntent;
            // Request code 0 and an identical intent mean each new PendingIntent cancels the
            // previous one, matching the single notification id 100. Android 12 and later also
            // require the FLAG_IMMUTABLE mutability flag.
            pendingIntent = PendingIntent.getActivity(context, 0, mIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

            // Fetched before the style is chosen, so the image load runs even for BASIC pushes; a
            // null result is what turns the big-picture style off.
            Bitmap imgBitmap = AppUtils.getBitmapFromUrl(imgUrl);
            // Used as the large icon only in the pre-Android 8.0 standard branch; the other
            // branches decode the launcher icon again or use the pushed image.
            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);

            String CHANNEL_NAME = getString(R.string.app_name);
            String CHANNEL_DESC = getString(R.string.app_name);
            // The channel id is the app name plus "_1". A channel's settings are fixed when it is
            // first created, so a later change to the vibration preference does not alter an
            // existing channel.
            String CHANNEL_ID = getString(R.string.app_name) + "_1";
            // An image URL that is missing, empty, or fails to load counts as no image.
            boolean isBigPictureStyleEnable = (imgUrl != null && !imgUrl.equals("") && imgBitmap != null);
            // Exact, case-sensitive match; onMessageReceived substitutes "BASIC" when the push
            // carries no type, so this never sees null from there.
            boolean isBasicStyle = (pushTypeValue.equals("BASIC"));

            // Example: pushtype "BASIC" with a loaded image still comes here, and the image is
            // then attached as a BigPictureStyle further down.
            if (isBasicStyle || !isBigPictureStyleEnable) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {// 오레오 이상: 알림 채널 사용

                    NotificationManager mNotificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // Looking the channel up first keeps the user's changes to an existing
                    // channel, since creation happens only on the first push.
                    NotificationChannel mChannel = mNotificationManager.getNotificationChannel(CHANNEL_ID);

                    // 채널이 없을 때만 생성
                    if (mChannel == null) {
                        mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                        // The pattern {100, 1000} waits 100 ms and then vibrates for 1000 ms.
                        if (options.vibrationEnabled) {
                            mChannel.enableVibration(true);
                            mChannel.setVibrationPattern(new long[]{100, 1000});
                        } else {
                            mChannel.enableVibration(false);
                        }
                        mChannel.setDescription(CHANNEL_DESC);
                        mNotificationManager.createNotificationChannel(mChannel);
                    }

                    // On Android 8.0 and later the channel's settings take precedence over the
                    // per-notification lights and vibration set on this builder.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);

                    if (options.ledEnabled) {
                        builder.setLights(0xFFFF4500, 2000, 5000); //2 seconds on - 5 seconds off
                    }
                    // A screen that is already on is left alone; only an off screen is woken
                    // briefly.
                    if (options.screenWakeEnabled) {
                        //권장되지 않음. 사용자에게 부적절한 팝업으로 보여질 수 있음
                        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                        // SDK API에 따른 power screen on 구분
                        boolean screenOff = false;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                            screenOff = !powerManager.isInteractive();
                        } else {
                            screenOff = !powerManager.isScreenOn();
                        }
                        // Only a screen that is off is woken.
                        if (screenOff) {
                            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken,
                            // and acquire(3000) releases it by itself after three seconds, so no
                            // release call is needed.
                            @SuppressLint("InvalidWakeLockTag") PowerManager.WakeLock w = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "powerapp:notificationLock");
                            w.acquire(3000);
                        }
                    }

                    // Title and body pass through Html.fromHtml, so pushes may carry simple HTML
                    // tags; the flag-taking form needs API 24, which this branch exceeds.
                    builder.setContentTitle(Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));
                    builder.setSmallIcon(R.drawable.noti_bell);
                    builder.setContentText(Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY));
                    builder.setAutoCancel(true);
                    builder.setContentIntent(pendingIntent);

                    builder.setTicker(Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY));
                    builder.setVibrate(new long[]{100, 1000});

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder.setSmallIcon(R.drawable.noti_bell);//icon
                        builder.setLargeIcon((BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))); //큰 아이콘
                        builder.setColor(Color.parseColor("#7A7A7A"));
                    }
                    // In this branch a loaded image only exists when BASIC was requested, so BASIC
                    // pushes with pictures still expand to show them.
                    if (imgBitmap != null) {
                        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                        bigPictureStyle.setBigContentTitle(Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));
                        bigPictureStyle.setSummaryText(Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY));
                        bigPictureStyle.bigPicture(imgBitmap);
                        builder.setStyle(bigPictureStyle);
                    }
                    // The fixed id 100 replaces any notification from an earlier push that is
                    // still shown.
                    mNotificationManager.notify(100, builder.build());
                } else {
                    // Below Android 8.0 there are no channels, so sound, vibration, lights and
                    // screen wake come from options.applyTo, and heads-up display comes from
                    // PRIORITY_MAX.
                    NotificationManager mNotificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationCompat.Builder builder = null;
                    // Html.fromHtml with flags exists only from API 24, so older devices use the
                    // one-argument form with the same input.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // No channel id is needed on these versions, so the single-argument
                        // builder is used.
                        builder = new NotificationCompat.Builder(context)
                                .setSmallIcon(R.drawable.ic_launcher)
                                .setTicker(Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY))
                                .setContentTitle(Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY))
                                .setContentText(Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        builder = new NotificationCompat.Builder(context)
                                .setSmallIcon(R.drawable.ic_launcher)
                                .setTicker(Html.fromHtml(body))
                                .setContentTitle(Html.fromHtml(title))
                                .setContentText(Html.fromHtml(body));
                    }
                    builder.setAutoCancel(true); // 사용자가 터치하면 사라짐

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder.setSmallIcon(R.drawable.noti_bell);//icon
                        builder.setLargeIcon(largeIcon); //큰 아이콘
                        builder.setColor(Color.parseColor("#7A7A7A"));
                    }
                    if (imgBitmap != null) {
                        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                        bigPictureStyle.setBigContentTitle(Html.fromHtml(title));
                        bigPictureStyle.setSummaryText(Html.fromHtml(body));
                        bigPictureStyle.bigPicture(imgBitmap);
                        builder.setStyle(bigPictureStyle);
                    }
                    // Applies the user's LED, vibration, sound and screen-wake choices, and may
                    // take a 500 ms wake lock as a side effect.
                    builder = options.applyTo(context, builder);

                    builder.setContentIntent(pendingIntent);
                    // Below Android 8.0 priority decides whether the notification pops up as
                    // heads-up; MAX asks for the most prominent display.
                    builder.setPriority(NotificationCompat.PRIORITY_MAX);

                    mNotificationManager.notify(100, builder.build());
                }
            } else {//BIGPICTURE STYLE
                // Android 12 and later place custom notification views inside a system template,
                // so image pushes there use the standard big-picture style instead of the custom
                // layouts below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                    NotificationManager mNotificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel mChannel = mNotificationManager.getNotificationChannel(CHANNEL_ID);

                    // 채널이 없을 때만 생성
                    if (mChannel == null) {
                        mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                        if (options.vibrationEnabled) {
                            mChannel.enableVibration(true);
                            mChannel.setVibrationPattern(new long[]{100, 1000});
                        } else {
                            mChannel.enableVibration(false);
                        }
                        mChannel.setDescription(CHANNEL_DESC);
                        mNotificationManager.createNotificationChannel(mChannel);
                    }
                    // Same channel as the standard path, so both styles share one set of
                    // user-visible channel settings.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);

                    if (options.ledEnabled) {
                        builder.setLights(0xFFFF4500, 2000, 5000); //2 seconds on - 5 seconds off
                    }
                    if (options.screenWakeEnabled) {
                        //권장되지 않음. 사용자에게 부적절한 팝업으로 보여질 수 있음
                        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

                        boolean screenOff = false;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                            screenOff = !powerManager.isInteractive();
                        } else {
                            screenOff = !powerManager.isScreenOn();
                        }

                        if (screenOff) {
                            @SuppressLint("InvalidWakeLockTag") PowerManager.WakeLock w = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "powerapp:notificationLock");
                            w.acquire(3000);
                        }
                    }

                    builder.setContentTitle(Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));
                    builder.setSmallIcon(R.drawable.noti_bell);
                    builder.setContentText(Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY));
                    builder.setAutoCancel(true);
                    builder.setContentIntent(pendingIntent);

                    builder.setTicker(Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY));
                    builder.setVibrate(new long[]{100, 1000});

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder.setSmallIcon(R.drawable.noti_bell);//icon
                        // An image push reaching this branch has a loaded picture, so the picture
                        // doubles as the large icon and as the expanded image.
                        if (isBigPictureStyleEnable) {
                            builder.setLargeIcon(imgBitmap); //큰 아이콘
                        } else {
                            builder.setLargeIcon((BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))); //큰 아이콘
                        }
                        builder.setColor(Color.parseColor("#7A7A7A"));
                    }
                    if (imgBitmap != null) {
                        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                        bigPictureStyle.setBigContentTitle(Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));
                        bigPictureStyle.setSummaryText(Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY));
                        bigPictureStyle.bigPicture(imgBitmap);
                        builder.setStyle(bigPictureStyle);
                    }
                    mNotificationManager.notify(100, builder.build());
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // 오레오 ~ S 미만: 커스텀 레이아웃 사용
                    RemoteViews mExpandedView = new RemoteViews(getPackageName(), R.layout.notification_expand2);

                    // 본문 줄바꿈을 <br>로 변환
                    StringBuilder messageBuilder = new StringBuilder();
                    // Html.fromHtml collapses raw newlines, so each line of the body is followed
                    // by <br> to keep the line breaks. Example: "a\nb" becomes "a<br>b<br>", and
                    // an empty body gives an empty string.
                    Scanner scanner = new Scanner(body);
                    while (scanner.hasNextLine()) {
                        messageBuilder.append(scanner.nextLine());
                        messageBuilder.append("<br>");
                    }
                    String htmlMessage = messageBuilder.toString();

                    // Only the time of day is shown, formatted for the device locale.
                    mExpandedView.setTextViewText(R.id.timestamp, DateUtils.formatDateTime(this, System.currentTimeMillis(),
                            DateUtils.FORMAT_SHOW_TIME));
                    mExpandedView.setTextViewText(R.id.content_text, Html.fromHtml(htmlMessage, Html.FROM_HTML_MODE_LEGACY));
                    mExpandedView.setTextViewText(R.id.content_title, Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));

                    // The image view and the plain message view share one slot: the image wins
                    // when it loaded, otherwise the rendered text is shown.
                    if (isBigPictureStyleEnable) {
                        mExpandedView.setImageViewBitmap(R.id.notification_img, imgBitmap);
                        mExpandedView.setViewVisibility(R.id.notification_img, View.VISIBLE);
                        mExpandedView.setViewVisibility(R.id.notification_message, View.GONE);
                    } else {
                        mExpandedView.setViewVisibility(R.id.notification_img, View.GONE);
                        mExpandedView.setViewVisibility(R.id.notification_message, View.VISIBLE);
                        mExpandedView.setTextViewText(R.id.notification_message, Html.fromHtml(htmlMessage, Html.FROM_HTML_MODE_LEGACY));
                    }

                    mIntent.setAction(AppConfig.NOTIFICATION_ACTION);
                    mIntent.putExtra("push_key", key);

                    int sdkInt = Build.VERSION.SDK_INT;
                    // This has the same request code and intent as the earlier PendingIntent, so
                    // FLAG_CANCEL_CURRENT replaces it; this is the one attached to the
                    // notification.
                    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, mIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

                    RemoteViews mCollapsedView;
                    if (sdkInt >= Build.VERSION_CODES.S) {
                        mCollapsedView = new RemoteViews(context.getPackageName(), R.layout.notification_collapsed4);
                        mCollapsedView.setTextViewText(R.id.content_title, Html.fromHtml(title));
                        mCollapsedView.setTextViewText(R.id.content_text, Html.fromHtml(htmlMessage));
                    } else if (sdkInt <= Build.VERSION_CODES.M && sdkInt > Build.VERSION_CODES.S) {
                        mCollapsedView = new RemoteViews(context.getPackageName(), R.layout.notification_collapsed);
                        mCollapsedView.setTextViewText(R.id.content_title, Html.fromHtml(title));
                        mCollapsedView.setTextViewText(R.id.content_text, Html.fromHtml(htmlMessage));
                    } else {
                        // Devices from Android 8.0 up to 11 fall through to this layout, which
                        // renders with the flag-taking fromHtml form.
                        mCollapsedView = new RemoteViews(context.getPackageName(), R.layout.notification_collapsed2);
                        mCollapsedView.setTextViewText(R.id.content_title, Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));
                        mCollapsedView.setTextViewText(R.id.content_text, Html.fromHtml(htmlMessage, Html.FROM_HTML_MODE_LEGACY));
                    }

                    // second_view holds the thumbnail in the collapsed layout; it is shown only
                    // when the image loaded.
                    if (isBigPictureStyleEnable) {
                        mCollapsedView.setViewVisibility(R.id.second_view, View.VISIBLE);
                        mCollapsedView.setImageViewBitmap(R.id.big_icon, imgBitmap);
                        if (sdkInt < Build.VERSION_CODES.S) {
                            mCollapsedView.setTextViewText(R.id.timestamp, DateUtils.formatDateTime(context, System.currentTimeMillis(),
                                    DateUtils.FORMAT_SHOW_TIME));
                        }
                    } else {
                        mCollapsedView.setViewVisibility(R.id.second_view, View.GONE);
                        // Without an image the thumbnail area and the extra hint text are both
                        // hidden, leaving title and text.
                        mCollapsedView.setViewVisibility(R.id.collapsed2_fingerTxt, View.GONE);
                        if (sdkInt < Build.VERSION_CODES.S) {
                            mCollapsedView.setTextViewText(R.id.timestamp, DateUtils.formatDateTime(context, System.currentTimeMillis(),
                                    DateUtils.FORMAT_SHOW_TIME));
                        }
                    }

                    // Channel handling repeats the standard path so that the first push of either
                    // style can create the channel.
                    NotificationManager mNotificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel mChannel = mNotificationManager.getNotificationChannel(CHANNEL_ID);

                    // 채널이 없을 때만 생성
                    if (mChannel == null) {
                        mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                        if (options.vibrationEnabled) {
                            mChannel.enableVibration(true);
                            mChannel.setVibrationPattern(new long[]{100, 1000});
                        } else {
                            mChannel.enableVibration(false);
                        }
                        mChannel.setDescription(CHANNEL_DESC);
                        mNotificationManager.createNotificationChannel(mChannel);
                    }
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);

                    if (options.ledEnabled) {
                        builder.setLights(0xFFFF4500, 2000, 5000); //2 seconds on - 5 seconds off
                    }
                    if (options.screenWakeEnabled) {
                        //권장되지 않음. 사용자에게 부적절한 팝업으로 보여질 수 있음
                        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

                        boolean screenOff = false;
                        if (sdkInt >= Build.VERSION_CODES.KITKAT_WATCH) {
                            screenOff = !powerManager.isInteractive();
                        } else {
                            screenOff = !powerManager.isScreenOn();
                        }

                        if (screenOff) {
                            @SuppressLint("InvalidWakeLockTag") PowerManager.WakeLock w = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "powerapp:notificationLock");
                            w.acquire(3000);
                        }
                    }

                    builder.setContentTitle(Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));
                    builder.setSmallIcon(R.drawable.noti_bell);
                    builder.setContentText(Html.fromHtml(htmlMessage, Html.FROM_HTML_MODE_LEGACY));
                    builder.setAutoCancel(true);
                    builder.setContentIntent(contentIntent);
                    // The ticker receives the HTML string as it is, with its <br> tags, while
                    // title and content text are rendered.
                    builder.setTicker(htmlMessage);
                    // The custom collapsed and expanded views replace the standard content area,
                    // so the title and text set above feed only ticker and accessibility uses.
                    builder.setCustomContentView(mCollapsedView);
                    builder.setCustomBigContentView(mExpandedView);
                    builder.setVibrate(new long[]{100, 1000});

                    if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
                        builder.setSmallIcon(R.drawable.noti_bell);//icon
                        builder.setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_launcher)); //큰 아이콘
                        builder.setColor(Color.parseColor("#7A7A7A"));
                    }
                    mNotificationManager.notify(100, builder.build());
                } else {
                    // Below Android 8.0 the custom layouts are used without a channel, with
                    // behaviour coming from options.applyTo and priority, as in the standard
                    // pre-8.0 branch.
                    NotificationManager mNotificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    RemoteViews mExpandedView = new RemoteViews(context.getPackageName(), R.layout.notification_expand2);
                    mExpandedView.setTextViewText(R.id.timestamp, DateUtils.formatDateTime(context, System.currentTimeMillis(),
                            DateUtils.FORMAT_SHOW_TIME));

                    // Title and body are rendered twice, into the expanded and collapsed views,
                    // each with the fromHtml form available on the running API level.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        mExpandedView.setTextViewText(R.id.content_text, Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY));
                        mExpandedView.setTextViewText(R.id.content_title, Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        mExpandedView.setTextViewText(R.id.content_text, Html.fromHtml(body));
                        mExpandedView.setTextViewText(R.id.content_title, Html.fromHtml(title));
                    }

                    // Same image-or-text switch as in the Android 8.0 branch.
                    if (isBigPictureStyleEnable) {

                        mExpandedView.setImageViewBitmap(R.id.notification_img, imgBitmap);
                        mExpandedView.setViewVisibility(R.id.notification_img, View.VISIBLE);
                        mExpandedView.setViewVisibility(R.id.notification_message, View.GONE);
                    } else {
                        mExpandedView.setViewVisibility(R.id.notification_img, View.GONE);
                        mExpandedView.setViewVisibility(R.id.notification_message, View.VISIBLE);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            mExpandedView.setTextViewText(R.id.notification_message, Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            mExpandedView.setTextViewText(R.id.notification_message, Html.fromHtml(body));
                        }
                    }

                    RemoteViews mCollapsedView = null;

                    // Up to API 23 notification_collapsed is used, and API 24–25 use
                    // notification_collapsed3.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                        mCollapsedView = new RemoteViews(context.getPackageName(), R.layout.notification_collapsed);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        mCollapsedView = new RemoteViews(context.getPackageName(), R.layout.notification_collapsed3);
                    } else {
                        mCollapsedView = new RemoteViews(context.getPackageName(), R.layout.notification_collapsed2);
                    }

                    // With an image the collapsed view shows both the text and the thumbnail in
                    // second_view.
                    if (isBigPictureStyleEnable) {
                        mCollapsedView.setViewVisibility(R.id.second_view, View.VISIBLE);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            mCollapsedView.setTextViewText(R.id.content_text, Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY));
                            mCollapsedView.setTextViewText(R.id.content_title, Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            mCollapsedView.setTextViewText(R.id.content_text, Html.fromHtml(body));
                            mCollapsedView.setTextViewText(R.id.content_title, Html.fromHtml(title));
                        }

                        mCollapsedView.setImageViewBitmap(R.id.big_icon, imgBitmap);

                    } else {
                        mCollapsedView.setViewVisibility(R.id.second_view, View.GONE);
                        mCollapsedView.setViewVisibility(R.id.collapsed2_fingerTxt, View.GONE);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            mCollapsedView.setTextViewText(R.id.content_text, Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY));
                            mCollapsedView.setTextViewText(R.id.content_title, Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            mCollapsedView.setTextViewText(R.id.content_text, Html.fromHtml(body));
                            mCollapsedView.setTextViewText(R.id.content_title, Html.fromHtml(title));
                        }
                    }
                    // Unlike the Android 8.0 branch, the collapsed timestamp is set on every
                    // layout here.
                    mCollapsedView.setTextViewText(R.id.timestamp, DateUtils.formatDateTime(context, System.currentTimeMillis(),
                            DateUtils.FORMAT_SHOW_TIME));

                    // A fresh intent equal to mIntent; creating its PendingIntent with the same
                    // request code cancels the one made at the top of the method.
                    Intent buttonIntent = new Intent(context, NotificationReceiveActivity.class); //클릭시 연결화면
                    buttonIntent.setAction(AppConfig.NOTIFICATION_ACTION);
                    buttonIntent.putExtra("push_key", key);

                    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, buttonIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

                    NotificationCompat.Builder builder = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        builder = new NotificationCompat.Builder(context)
                                .setSmallIcon(R.drawable.ic_launcher) // Small Icon
                                .setTicker(Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY)) // 2순위 : 출력 -> TickerView
                                .setContentTitle(Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY))//1순위 : 타이틀
                                .setContentText(Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY))//3순위 : 본문 Content TEXT
                                .setCustomContentView(mCollapsedView)
                                .setCustomBigContentView(mExpandedView)
                                .setAutoCancel(true);// 사용자가 터치하면 사라짐
                    } else {
                        builder = new NotificationCompat.Builder(context)
                                .setSmallIcon(R.drawable.ic_launcher) // Small Icon
                                .setTicker(Html.fromHtml(body)) // 2순위 : 출력 -> TickerView
                                .setContentTitle(Html.fromHtml(title))//1순위 : 타이틀
                                .setContentText(Html.fromHtml(body))//3순위 : 본문 Content TEXT
                                .setCustomContentView(mCollapsedView)
                                .setCustomBigContentView(mExpandedView)
                                .setAutoCancel(true);// 사용자가 터치하면 사라짐
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder.setSmallIcon(R.drawable.noti_bell);//icon
                        builder.setColor(Color.parseColor("#7A7A7A"));
                    }
                    // Adds LED, vibration, sound and wake-lock behaviour after the builder is
                    // assembled, so the builder these calls return is the one posted.
                    builder = options.applyTo(context, builder);

                    builder.setContentIntent(contentIntent);
                    builder.setPriority(NotificationCompat.PRIORITY_MAX);

                    mNotificationManager.notify(100, builder.build());
                }
            }//end BIGPICTURE STYLE
        }
    }

    @SuppressWarnings("deprecation")
    private TopAppInfo getTopProcessInfo(ActivityManager am) {
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        TopAppInfo topInfo = null;

        if (list == null || list.size() == 0) return null;

        // 첫 번째 프로세스가 포그라운드일 때만 정보를 돌려준다.
        ActivityManager.RunningAppProcessInfo firstInfo = list.get(0);
        // Built before the importance check; when the first process is not in the foreground this
        // object is dropped and null is returned.
        topInfo = new TopAppInfo();

        if ( firstInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ) {
            topInfo.packageName = firstInfo.processName;
            topInfo.isActive = SessionManager.getInstance().isForeground();
            return topInfo;
        }
        return null;
    }

    /*
     * 최상위 앱이 이 앱이거나 앱이 활성 상태이면 배지 갱신 브로드캐스트를 보낸다.
     */
    private void sendBadgeBroadcast(Context context) {
        // Skips the whole check when the service has no Application attached.
        if ( getApplication() != null ) {

            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            // 최상위 활동중인 앱의 패키지명 가져오기. 실행당시에만 정확한 값이 나옴.
            String currentPackage = null;

            // From Android 10 the top package is read from the task list, and on older versions
            // from the process list; both come from AppUtils helpers.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
                currentPackage = AppUtils.getTopTaskPackage(am);
            } else {
                currentPackage = AppUtils.getTopProcessPackage(am);
            }
            boolean appInForeground = AppUtils.isAppInForeground(context);
            // Either test is enough: the top package equals this app's package, or AppUtils
            // reports the app in the foreground.
            if ((currentPackage != null && currentPackage.equals(context.getPackageName())) || appInForeground) {

                Intent broadcastIntent = new Intent();
                // The broadcast carries only the action and no extras, so a receiver has to read
                // any badge data itself.
                broadcastIntent.setAction("com.quavalio.powerapp.softener.pushbadge");
                sendBroadcast(broadcastIntent);
            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // 최상위 앱 정보 조회
        try {
            // The top-app lookups only log or discard their results; any exception from them is
            // printed and does not stop message handling.
            ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                getTopTaskInfo(am);
            } else {
                getTopProcessInfo(am);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        Map<String, String> params = remoteMessage.getData();
        // Pushes without data fields, such as notification-only messages, do nothing here.
        if (params != null && params.size() > 0) {
            // The sender id of the push, compared with AppConfig.SENDER_ID to accept or drop the
            // message.
            String from = remoteMessage.getFrom();
            String messageType = params.get("type");
            String mMessage = params.get("message");

            String mTitle = params.get("title");
            String mUrl = params.get("url");
            String mKey = params.get("key");
            String mLoadUrl = params.get("load_url");
            String mCTP = params.get("ctp");
            String mRetry = params.get("retry");

            String mPushType = params.get("pushtype");

            AppUtils.log(AppUtils.LogLevel.DEBUG, "==>mKey :"+mKey);
            AppUtils.log(AppUtils.LogLevel.DEBUG, "==>mUrl :"+mUrl);
            AppUtils.log(AppUtils.LogLevel.DEBUG, "==>mLoadUrl :"+mLoadUrl);
            AppUtils.log(AppUtils.LogLevel.DEBUG, "==>mMessage :"+mMessage);
            AppUtils.log(AppUtils.LogLevel.DEBUG, "==>mTitle :"+mTitle);
            AppUtils.log(AppUtils.LogLevel.DEBUG, "==>mCTP :"+mCTP);
            AppUtils.log(AppUtils.LogLevel.DEBUG, "==>mRetry :"+mRetry);
            AppUtils.log(AppUtils.LogLevel.DEBUG, "==>mPushType :"+mPushType);

            // Gives showNotification a non-null push type, so an untyped push uses the standard
            // layout.
            if (mPushType == null) {
                mPushType = "BASIC";
            }

            //text decode
            try {
                // Both fields are URL-decoded as EUC-KR, which turns %XX sequences into bytes and
                // "+" into spaces. A null message or a malformed escape throws, and the shared
                // catch then leaves the title undecoded as well.
                mMessage = URLDecoder.decode(mMessage, "EUC-KR");
                mTitle = URLDecoder.decode(mTitle, "EUC-KR");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // ON/OFF 여부
            PrefStore pre = new PrefStore(this);
            // Master on/off switch for showing notifications, "Y" by default; history and badges
            // are still updated when it is off.
            String mAlimValue = pre.getString("PREF_ALIM_VALUE", "Y");

            PrefStore preApp = new PrefStore(getApplicationContext());
            final String mAlimToggle = preApp.getString("PREF_ALIM_KEYWORD_TOGGLE", null);
            boolean keywordMatched = false;

            final NotificationOptions options = new NotificationOptions();

            // All four switches default to on when never saved.
            options.ledEnabled = pre.getBoolean("PREF_LED_VALUE", true);
            options.vibrationEnabled = pre.getBoolean("PREF_VIBRATION_VALUE", true);
            options.soundEnabled = pre.getBoolean("PREF_SOUND_VALUE", true);
            options.screenWakeEnabled = pre.getBoolean("PREF_SCREEN_VALUE", true);

            // Comma-separated keyword list. Example: "sale,event" splits into two entries, and a
            // title containing "sale" matches.
            String mKeyword = preApp.getString("PREF_ALIM_KEYWORD", null);
            int keywordLength = 0;

            // When a keyword list is stored, a powerapp push from the configured sender is handled
            // entirely by the keyword path below; commands and other senders' messages are not.
            if (mKeyword != null) {
                String[] array = mKeyword.split(",");

                if (array != null) {
                    try {

                        // The assignment inside the condition records the entry count before
                        // matching starts, so the keyword route below is still taken even if
                        // matching is skipped or throws.
                        if ((keywordLength = array.length) > 0) {

                            // mKey must be non-null here. A null key throws a
                            // NullPointerException, which is caught below and skips matching,
                            // leaving keywordMatched false.
                            String tempKey = mKey.replace("|makepowerapp", "");
                            // A test push, key "00" with ctp "Y", skips matching; it therefore
                            // counts as unmatched and is recorded without a notification.
                            boolean isTestPushByCMS = (tempKey != null && tempKey.equals("00") && mCTP != null && mCTP.equals("Y")) ;
                            if (!isTestPushByCMS ) {
                                for (int i = 0; i < keywordLength; i++) {

                                    String keyword = array[i];

                                    // Empty keywords are skipped. A null title or message skips
                                    // every keyword, so such a push never matches.
                                    if (keyword == null || keyword.length() == 0 || mTitle == null || mMessage == null) {
                                        continue;
                                    }

                                    // A plain, case-sensitive substring test on either field; the
                                    // first hit ends the loop.
                                    if (mTitle.contains(keyword) || mMessage.contains(keyword)) {
                                        keywordMatched = true;
                                        break;
                                    }
                                }
                            }

                        }

                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The keyword path also requires at least one entry after splitting, and a powerapp
            // push from the configured sender. Note that "".split(",") yields one empty entry,
            // which is skipped.
            if (keywordLength > 0 && from != null && from.equals(AppConfig.SENDER_ID) && "powerapp".equals(messageType)) {
                // Matched pushes obey the master switch and the daytime window inside
                // showNotification, but quiet hours are not checked on this route.
                if (keywordMatched) {
                    if (mAlimValue.equals("Y")) {
                        showNotification(getApplicationContext(), mMessage, mUrl, mTitle, mKey, options, mPushType);

                        // 배지 갱신
                        sendBadgeBroadcast(getApplicationContext());
                    } else if (mAlimToggle != null && mAlimToggle.equals("on")) {
                        // 키워드 토글이 켜져 있으면 알림 없이 배지만 갱신
                        sendBadgeBroadcast(getApplicationContext());
                    }
                } else {
                    // 배지 갱신
                    sendBadgeBroadcast(getApplicationContext());
                }
                // 알림 개수 합산 업데이트
                AppUtils.updateBadgeCount(this.getApplicationContext());

                //날짜별로 저장한다.
                saveHistoryByDate(getApplicationContext(), mMessage, mUrl, mTitle, mKey, mLoadUrl, mCTP, "Y", "Y");
                return; //if key word send...
            }

            // Both sender and type must be present for the normal route; a push lacking either one
            // falls to the command handling in the else branch.
            if (from != null && messageType != null) {
                // Pushes from another sender or with any other type are dropped without being
                // saved.
                if (!from.equals(AppConfig.SENDER_ID) || !messageType.equals("powerapp")) {
                    return;
                }
                // A push without a title, or with an empty one, gets the app name.
                if (mTitle == null || mTitle.isEmpty()) {
                    mTitle = getString(R.string.app_name);
                }

                AppUtils.updateBadgeCount(this.getApplicationContext());

                // Recorded before any display decision, so the history keeps pushes that quiet
                // hours or the master switch hide.
                saveHistoryWithTime(getApplicationContext(), mMessage, mUrl, mTitle, mKey, mLoadUrl, mCTP, "Y", "N");

                // The key must be present on this route: a null key throws NullPointerException
                // here, and nothing in this method catches it.
                String key = mKey.replace("|makepowerapp", "");

                // 테스트 푸시(00)나 위치 푸시는 배지 카운트에 반영하지 않는다.
                if ( !key.equals("00") && !key.equals("location")) {
                    if (mCTP == null || mCTP.isEmpty()) {
                        // The key must be numeric here; "15" stores "15". Any value of -1 or above
                        // is stored, and a non-numeric key throws NumberFormatException.
                        int currentBadgeCount = Integer.parseInt(key);
                        if (currentBadgeCount > -2) {
                            pre.putString("PREF_BADGE_PUSH_LOG", key);
                        }
                    }
                }

                // 현재 시간이 방해금지(야간) 시간대에 해당하는지 검사
                String mManagerValue = pre.getString("PREF_MANAGER_VALUE", "Y");
                String mManagerStartTime = pre.getString("PREF_MANAGER_START_VALUE", "");
                String mManagerEndTime = pre.getString("PREF_MANAGER_END_VALUE", "");

                // Quiet hours are applied only when both bounds are set; otherwise every time is
                // allowed.
                if (!mManagerStartTime.isEmpty() && !mManagerEndTime.isEmpty()) {
                    // 시간대를 설정한 경우
                    mAllowedTime = isOutsideTimeRange(mManagerStartTime, mManagerEndTime);
                } else {
                    mAllowedTime = true;
                }

                options.ledEnabled = pre.getBoolean("PREF_LED_VALUE", true);
                options.vibrationEnabled = pre.getBoolean("PREF_VIBRATION_VALUE", true);
                options.soundEnabled = pre.getBoolean("PREF_SOUND_VALUE", true);
                options.screenWakeEnabled = pre.getBoolean("PREF_SCREEN_VALUE", true);

                AppUtils.log(AppUtils.LogLevel.DEBUG, "mAlimValue : " + mAlimValue + ", mManagerValue : " + mManagerValue);

                // Shown only when the master switch is on and either quiet hours are off or the
                // current minute lies outside them; showNotification then applies its own daytime
                // window.
                if (mAlimValue.equals("Y")) { // 푸시 On/Off. 환경설정에서 설정
                    if (mManagerValue.equals("Y")) {
                        // 방해금지 시간대를 벗어난 경우에만 알림을 표시한다.
                        if (mAllowedTime) {
                            showNotification(getApplicationContext(), mMessage, mUrl, mTitle, mKey, options, mPushType);
                            mAllowedTime = true;
                        }
                    } else {
                        // 방해금지 설정을 안한경우에는 모두 푸시를 보이게 한다
                        showNotification(getApplicationContext(), mMessage, mUrl, mTitle, mKey, options, mPushType);
                        mAllowedTime = true;
                    }
                }

            } //end if

            else {
                // A message with no type and no retry field is only used to apply
                // BadgeHelper.refresh when that package is installed. Nothing is saved.
                if (mRetry == null) {
                    // 삼성 스마트 매니저가 설치된 기기인지 확인
                    boolean hasSmartManager = false;
                    try {
                        // Presence is tested by asking the package manager for that package: the
                        // lookup succeeds only when it is installed and throws
                        // NameNotFoundException when it is not.
                        getPackageManager().getPackageInfo("com.samsung.android.sm", PackageManager.GET_META_DATA);
                        hasSmartManager = true;
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                    if (hasSmartManager) {
                        BadgeHelper.refresh(this);
                    }
                    return;
                }
                String key = null;
                // "re" records a resent push in the database only, with no notification, badge
                // update or broadcast.
                if (messageType == null && mRetry.equals("re")) { // 재발송
                    //db insert only
                    retryHistory(this, mMessage, mTitle, mKey, mUrl, mLoadUrl);
                    return;
                } else if (messageType == null && mRetry.equals("del_n")) { // 삭제
                    //key 값 조회해 토글
                    updatePushFlag(this, mKey, "N");
                    return;
                } else if (messageType == null && mRetry.equals("del_y")) { // 삭제
                    //key 값 조회해 토글
                    updatePushFlag(this, mKey, "Y");
                    return;
                } else if (messageType == null && mRetry.equals("ins")) { // 이력 저장

                    // "ins" follows the same badge-log rule as the normal route: test, location
                    // and ctp pushes are skipped, and a non-numeric key throws.
                    key = mKey.replace("|makepowerapp", "");

                    // 테스트 푸시(00)나 위치 푸시는 배지 카운트에 반영하지 않는다.
                    if ( !key.equals("00") && !key.equals("location")) {
                        if ( mCTP == null || mCTP.isEmpty() ) {
                            int currentBadgeCount = Integer.parseInt(key);
                            if ( currentBadgeCount > -2) {
                                pre.putString("PREF_BADGE_PUSH_LOG", key);
                            }
                        }
                    }
                    AppUtils.updateBadgeCount(this.getApplicationContext());
                    //날짜별로 저장한다.
                    saveHistoryByDate(getApplicationContext(), mMessage, mUrl, mTitle, mKey, mLoadUrl, mCTP, "Y", "Y");
                } else {
                    // Command values other than the four handled here are ignored, with nothing
                    // saved.
                    return;
                }

            } // end

            // 배지 갱신
            sendBadgeBroadcast(getApplicationContext());
        }

    }

    //현재 최상위에 위치한 Activity 컴포넌트 명을 확인한다.
    @SuppressLint("NewApi")
    private TopAppInfo getTopTaskInfo(ActivityManager am) {

        List<ActivityManager.RunningTaskInfo> taskList_top = am.getRunningTasks(1);
        if (taskList_top != null && taskList_top.size() != 0) {
            ComponentName topRunningTaskInfo = taskList_top.get(0).topActivity;

            TopAppInfo topInfo = new TopAppInfo();
            topInfo.packageName = topRunningTaskInfo.getPackageName();


            AppUtils.log(AppUtils.LogLevel.ERROR, "topRunningTaskInfo.mPackage :" + topInfo.packageName);

            topInfo.isActive = false;

            if (topRunningTaskInfo.getClassName().equals("com.quavalio.powerapp.softener.PushHistoryActivity")) {
                topInfo.isActive = true;
            }
            return topInfo;
        }
        return null;
    }

    /**
     * Holds the result of a top-app lookup: a package or process name and a flag whose meaning
     * depends on which lookup filled it.
     */
    private class TopAppInfo {
        String packageName;
        boolean isActive;
    }

    /**
     * Per-push copy of the user's LED, vibration, sound and screen-wake switches, filled in
     * onMessageReceived. applyTo is called only in the pre-Android 8.0 branches; the newer
     * branches read the fields directly, and soundEnabled is read only by applyTo.
     */
    public static class NotificationOptions {

        public boolean ledEnabled;
        public boolean vibrationEnabled;
        public boolean soundEnabled;
        public boolean screenWakeEnabled;
        /**
         * Holds the most recent wake lock, which releases itself 500 ms after acquire.
         */
        private PowerManager.WakeLock wakeLock;

        /**
         * Adds the enabled effects to the builder and returns the same builder so the caller can
         * keep chaining.
         */
        public NotificationCompat.Builder applyTo(Context context, NotificationCompat.Builder builder) {

            if (ledEnabled) {
                builder.setLights(0xFFFF4500, 2000, 5000); //2 seconds on - 5 seconds off
            }
            if (vibrationEnabled) {
                // setDefaults replaces the whole defaults mask, so only the default vibration
                // comes from the system here.
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
            }
            if (soundEnabled) {
                // Uses the device's current default notification sound.
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                builder.setSound(soundUri);
            }
            if (screenWakeEnabled) {
                //권장되지 않음. 사용자에게 부적절한 팝업으로 보여질 수 있음
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // SCREEN_BRIGHT_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on at full
                // brightness, and ON_AFTER_RELEASE keeps it lit for a while after the lock ends.
                wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "powerapp:notification");
                wakeLock.acquire(500);
            }

            return builder;
        }
    }

    /**
     * Stores one push with a date-and-time stamp from the device clock, in the default time zone
     * and 24-hour form. Three y letters print the full year, just as yyyy would.
     */
    private static void saveHistoryWithTime(Context context, String message, String imgUrl, String title, String key, String loadUrl, String ctp, String recvYn, String statusYn) {

        SimpleDateFormat sdfNow = new SimpleDateFormat("yyy/MM/dd HH:mm:ss");

        long time = System.currentTimeMillis();
        String sendtime = sdfNow.format(new Date(time));

        // Each call opens its own helper and closes it after a single insert, so concurrent saves
        // do not share an open connection through the static field.
        pushDb = new PushDbHelper(context);
        pushDb.open();
        pushDb.insertPush(message, title, imgUrl, sendtime, key, loadUrl, ctp, recvYn, statusYn);
        pushDb.close();
    }//end saveHistoryWithTime

    /**
     * Same insert as saveHistoryWithTime, but the stamp holds only year, month and day, so these
     * records carry no time of day.
     */
    private static void saveHistoryByDate(Context context, String message, String imgUrl, String title, String key, String loadUrl, String ctp, String recvYn, String statusYn) {
        SimpleDateFormat sdfNow = new SimpleDateFormat("yyy/MM/dd");

        long time = System.currentTimeMillis();
        String sendtime = sdfNow.format(new Date(time));

        pushDb = new PushDbHelper(context);
        pushDb.open();
        pushDb.insertPush(message, title, imgUrl, sendtime, key, loadUrl, ctp, recvYn, statusYn);
        pushDb.close();
    }//end saveHistoryByDate

    /**
     * Converts a clock time to seconds after midnight; for example 21:30 gives 21*3600 + 30*60 =
     * 77400. Seconds are not counted.
     */
    public int toSecondsOfDay(int hours, int minutes) {
        return hours * 3600 + minutes * 60;
    }

    /**
     * Parses two "H:MM" or "HH:MM" strings and compares them with the current minute. Both bounds
     * fall inside the quiet window: with "13:05" to "14:00", exactly 13:05 and exactly 14:00 both
     * return false. A value without a colon leaves the minute null, and Integer.parseInt(null)
     * then throws NumberFormatException.
     */
    private boolean isOutsideTimeRange(String startTime, String endTime) {
        Calendar now = Calendar.getInstance();

        String[] arrStartTime = startTime.split(":");
        String[] arrEndTime = endTime.split(":");

        String startMinute = null;
        String endMinute = null;
        String startHour = null;
        String endHour = null;

        for (int i = 0; i < arrStartTime.length; i++) {
            if (i == 0) {
                startHour = arrStartTime[0];
                // Removes one leading zero by keeping the second character, so "08" becomes "8"
                // and "00" becomes "0"; a lone "0" makes substring throw.
                if (startHour.startsWith("0")) {
                    startHour = startHour.substring(1, 2);
                }
            } else {
                startMinute = arrStartTime[1];
                if (startMinute.startsWith("0")) {
                    startMinute = startMinute.substring(1, 2);
                }
            }
        }

        for (int i = 0; i < arrEndTime.length; i++) {
            if (i == 0) {
                endHour = arrEndTime[0];
                if (endHour.startsWith("0")) {
                    endHour = endHour.substring(1, 2);
                }
            } else {
                endMinute = arrEndTime[1];
                if (endMinute.startsWith("0")) {
                    endMinute = endMinute.substring(1, 2);
                }
            }
        }

        long currentTime, sStartTime, eEndTime;

        // The current time is truncated to the minute, since toSecondsOfDay has no seconds
        // argument.
        currentTime = toSecondsOfDay(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        sStartTime = toSecondsOfDay(Integer.parseInt(startHour), Integer.parseInt(startMinute));
        eEndTime = toSecondsOfDay(Integer.parseInt(endHour), Integer.parseInt(endMinute));

        // Returns true when the current minute is before the start or after the end, i.e. outside
        // the quiet window. Example: "13:05" to "14:00" gives 47100 and 50400 seconds; at 13:30
        // the current value is 48600, so the result is false and the notification is held back.
        // A window that crosses midnight (start after end, e.g. "22:00" to "06:00") is outside
        // only between the end and the start.
        if (sStartTime > eEndTime) {
            // Equal bounds take the second return, so a window from "22:00" to "22:00" holds back
            // pushes only during that one minute.
            return sStartTime > currentTime && eEndTime < currentTime;
        }
        return sStartTime > currentTime || eEndTime < currentTime;
    }

    /**
     * Builds today's 08:01:00 and 21:00:00 from the fields above and tests the current instant
     * strictly between them. For example 07:59 and 21:00 give false and 12:00 gives true.
     */
    private static boolean isWithinDaytime() {

        Calendar now = Calendar.getInstance();

        Calendar startTime = Calendar.getInstance();
        startTime.set(now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                now.get(Calendar.DATE),
                dayStartTime[0],
                dayStartTime[1],
                dayStartTime[2]);

        Calendar endTime = Calendar.getInstance();
        endTime.set(now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                now.get(Calendar.DATE),
                dayEndTime[0],
                dayEndTime[1],
                dayEndTime[2]);

        // after and before are strict, so pushes that arrive exactly on a bound fall outside the
        // window.
        return now.after(startTime) && now.before(endTime) ? true : false;
    }

    /*
     * 재발송 요청으로 들어온 푸시는 이미 사용자에게 보인 푸시이므로 알림 없이 DB에만 기록한다.
     * */

    private static void retryHistory(Context context, String message, String title, String key, String imgUrl, String loadUrl) {
        pushDb = new PushDbHelper(context);
        pushDb.open();
        pushDb.insertRetry(message, title, key, imgUrl, loadUrl);
        pushDb.close();
    }

    /**
     * Sets the stored flag for the given key; the command route passes "N" for "del_n" and "Y" for
     * "del_y".
     */
    private static void updatePushFlag(Context context, String key, String flag) {
        pushDb = new PushDbHelper(context);
        pushDb.open();
        pushDb.updateFlag(key, flag);
        pushDb.close();
    }

    @Override
    public void onNewToken(String refreshedToken) {
        PrefStore pref = new PrefStore(this);

        try {
            if (FirebaseInstanceId.getInstance() != null) {
                //여기서 푸시토큰 가져오기
                String oldToken = FirebaseInstanceId.getInstance().getToken(AppConfig.SENDER_ID, "FCM");
                // Logs only whether a token exists, not its value.
                AppUtils.log(AppUtils.LogLevel.DEBUG, "@@@ FirebaseMessagingService prevServerPushToken: " + (oldToken != null ? "(hidden)" : null));

                String saveToken = pref.getString("PREF_TOKEN_VALUE", "");
                AppUtils.log(AppUtils.LogLevel.DEBUG, "@@@ FirebaseMessagingService pref saveToken : " + (saveToken != null ? "(hidden)" : null));

                if ((saveToken != null || !saveToken.isEmpty()) && !oldToken.equals(saveToken)) {
                    //저장 후 전달
                    pref.putString("PREF_TOKEN_VALUE", oldToken);
                    // An empty token is still written to preferences but is not sent.
                    if (!oldToken.isEmpty()) {
                        AppUtils.sendPushToken(getApplicationContext(), oldToken, true, true);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
