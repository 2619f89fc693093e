/*
 * Runs the app under Robolectric from a plain main method rather than from a test task. main
 * starts a local shop server and points each configured shop URL at it through system properties,
 * then runs the single JUnit test AppRun, which replays a launch. AppRun grants the requested
 * permissions, creates the manifest's content providers and builds IntroActivity from the intent
 * text passed on the command line. It then follows every activity the previous one started,
 * printing visible texts, any dialog still showing and the main web view's last URL. System
 * properties are the only channel from main to the test, so they must be set before runClasses.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavalio.powerapp.softener.IntroActivity;
import com.quavalio.powerapp.softener.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import shopstub.ShopServer;

/**
 * Starts the app the way Android does, with Robolectric as the host (not a test): the shop's
 * stand-in server on this machine, the manifest's content providers, then IntroActivity with the intent given as the one argument
 * (a deep link such as softener://open?direct_link=...&dplink=deeplink, or a notification's extras
 * as extra:direct_link=Y&noticlick=20261212090000, or nothing for the launcher icon), the
 * permissions it asks for granted, and each activity it starts in turn. Prints each screen's
 * visible texts and the URL the main web view loads.
 */
public final class Start {

    public static void main(String[] args) {
        ShopServer server = ShopServer.start(0);
        // These five keys all get the bare server address. AppUtils.checkConfig copies any system
        // property named shop.<key> over the shipped configuration, so the app talks to this
        // server instead of the configured one.
        for (String key : new String[] {"baseUrl", "domainUrl", "domainUrlAlt", "siteUrl", "domainCheckUrl"}) {
            System.setProperty("shop." + key, server.url());
        }
        // The paths below are appended to url() with no separator of their own.
        System.setProperty("shop.userInfoUrl", server.url() + "list/API/powerapp_join.html");
        System.setProperty("shop.pushHistoryEditUrl", server.url() + "api/push_history_edit.html");
        System.setProperty("shop.pushTokenUrl", server.url() + "api/insert_token_new.html");
        System.setProperty("shop.pushStatsUrl", server.url() + "api/daily_push_stats2.html");
        System.setProperty("shop.pushStatsReceiverUrl", server.url() + "api/daily_push_stats2.html");
        // A missing argument becomes an empty string, which the test turns into a plain launcher
        // start with no action, data or extras.
        System.setProperty("launch.intent", args.length > 0 ? args[0] : "");
        // Runs AppRun on this thread and returns when it ends. Each failure is printed as a stack
        // trace, and the exit code is 0 only when the run succeeded.
        Result result = JUnitCore.runClasses(AppRun.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * JUnitCore and the Robolectric runner create this class reflectively, so it must stay a
     * public static class with a public test method.
     */
    @RunWith(RobolectricTestRunner.class)
    public static class AppRun {
        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            // GET_PERMISSIONS fills requestedPermissions and GET_PROVIDERS fills providers; the
            // grant and the provider loop below each need one of them.
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS | PackageManager.GET_PROVIDERS);
            shadowOf(app).grantPermissions(info.requestedPermissions);
            // As Android does at the app's start: the manifest's content providers (FirebaseInitProvider, FileProvider)
            for (ProviderInfo provider : info.providers) {
                // without an authority Robolectric takes the manifest's whole ProviderInfo (FileProvider needs its
                // grantUriPermissions)
                Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class));
            }

            Intent intent = new Intent(app, IntroActivity.class);
            String given = System.getProperty("launch.intent");
            // Extras form: "extra:a=1&b" gives extra a = "1" and extra b = "". The limit of 2
            // keeps any further '=' inside the value, so "u=x=y" gives u = "x=y".
            if (given.startsWith("extra:")) {
                for (String pair : given.substring(6).split("&")) {
                    String[] kv = pair.split("=", 2);
                    intent.putExtra(kv[0], kv.length > 1 ? kv[1] : "");
                }
            } else if (!given.isEmpty()) {
                // Any other non-empty text is taken as a deep link URI delivered with ACTION_VIEW.
                intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(given));
            }
            Class<?> screen = IntroActivity.class;
            // Each pass builds one activity, prints it, then takes the next intent the app
            // started. The loop ends when no activity was started.
            while (intent != null) {
                // setup() drives the activity through create, start and resume and makes it
                // visible, so its views exist before printing.
                Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup().get();
                settle();
                System.out.println("== " + screen.getSimpleName());
                print(activity.getWindow().getDecorView());
                // The latest dialog may belong to an earlier screen, so it is printed only while
                // it is still showing.
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    System.out.println("-- dialog");
                    print(dialog.getWindow().getDecorView());
                }
                if (activity instanceof MainActivity && MainActivity.mainWebView != null) {
                    System.out.println("-- web view: " + shadowOf(MainActivity.mainWebView).getLastLoadedUrl());
                }
                // getNextStartedActivity removes the intent from the queue, so each started
                // activity is visited once, in the order it was started.
                intent = shadowOf(app).getNextStartedActivity();
                if (intent != null) {
                    // The next intent must name its component explicitly, because its class is
                    // loaded by that name.
                    screen = Class.forName(intent.getComponent().getClassName());
                }
            }
        }

        /**
         * Drains the main looper forty times with 100 ms pauses, about four seconds in all. This
         * lets work finishing on other threads post its results before the screen is printed.
         */
        private static void settle() throws InterruptedException {
            for (int i = 0; i < 40; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
        }

        /**
         * Depth-first walk that stops at any view that is not VISIBLE, so children of a hidden
         * group are skipped too. Only non-empty TextView texts are printed, buttons included, each
         * indented three spaces.
         */
        private static void print(View view) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("   " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    print(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
