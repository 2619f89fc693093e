package com.quavalio.powerapp.softener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavalio.powerapp.softener.powerfolder.BookMarkActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

import app.common.AppConfig;
import app.common.AppUtils;
import app.common.PrefStore;
import dialog.BookmarkDialog;
import shopstub.ShopServer;

/** Delivery lookup, bookmarks and the open-source notices, each opened from the main screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private ShopServer shop;
    private MainActivity main;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shop = ShopServer.start(0);
        // as IntroActivity does, then pointed at the stand-in
        AppUtils.checkConfig(RuntimeEnvironment.getApplication());
        AppConfig.baseUrl = AppConfig.domainUrl = AppConfig.siteUrl = AppConfig.domainCheckUrl = shop.url();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        // behind the service end date check: the message SettingsLoadTask sends after it
        main.messageHandler.sendEmptyMessage(1);
        idle();
    }

    @After
    public void tearDown() {
        shop.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Activity> T fromDrawer(int entry, Class<T> screen) {
        main.findViewById(entry).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    private static View row(Activity screen, int position) {
        ListView list = screen.findViewById(R.id.bookmarkActivity_list);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void deliveryDataHandedToPage_noDataAlert() {
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        shop.addDelivery("kim", today, "A-100", "세탁 비누", "배송중");
        shop.addDelivery("kim", "20000101", "A-001", "오래된 주문", "배송완료");
        new PrefStore(main).putString("PREF_USER_ID", "kim");

        DeliveryActivity delivery = fromDrawer(R.id.mainDrawer_delivery, DeliveryActivity.class);
        WebView page = delivery.findViewById(R.id.mWebView);
        shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
        idle();
        String js = shadowOf(page).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("javascript:insertData([") && js.contains("A-100") && !js.contains("A-001"));

        new PrefStore(main).putString("PREF_USER_ID", "lee");
        shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
        idle();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("배송 정보가 없습니다.", text(alert.getWindow().getDecorView(), R.id.commonDialog_message));
        alert.findViewById(R.id.commonAlertDialog_okLayout).performClick();
        assertFalse(alert.isShowing());

        // The page's confirm is a dialog of the delivery screen's own window.
        JsResult confirm = new JsResult(result -> { });
        shadowOf(page).getWebChromeClient().onJsConfirm(page, "about:blank", "주문을 취소하시겠습니까?", confirm);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertSame(delivery, ((ContextWrapper) dialog.getContext()).getBaseContext());
        dialog.findViewById(R.id.commonConfirmDialog_okLayout).performClick();
        assertEquals(Boolean.TRUE, confirm.getResult());
    }

    @Test
    public void bookmarkAddedListedOpenedEditedDeleted() throws InterruptedException {
        String sale = shop.url() + "m/sale.html";
        MainActivity.mainWebView.loadUrl(sale);

        // added: the drawer's entry opens the dialog for the page shown
        main.findViewById(R.id.mainDrawer_addBookmark).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        assertEquals(sale, text(add.getWindow().getDecorView(), R.id.bookmarkDialog_etUrl));
        ((EditText) add.findViewById(R.id.bookmarkDialog_etTitle)).setText("세일");
        add.findViewById(R.id.bookmarkDialog_btnSave).performClick();
        assertFalse(add.isShowing());

        // listed, shared, opened
        BookMarkActivity list = fromDrawer(R.id.mainDrawer_bookmarks, BookMarkActivity.class);
        View row = row(list, 0);
        assertEquals("세일", text(row, R.id.bookmarkActivity_row_title));
        assertEquals(sale, text(row, R.id.bookmarkActivity_row_url));
        row.findViewById(R.id.bookmarkActivity_row_share).performClick();
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(sale, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        MainActivity.mainWebView.loadUrl(shop.url() + "m/");
        row.findViewById(R.id.bookmarkActivity_contents).performClick();
        assertEquals(sale, shadowOf(MainActivity.mainWebView).getLastLoadedUrl());
        assertTrue(list.isFinishing());

        // edited
        list = fromDrawer(R.id.mainDrawer_bookmarks, BookMarkActivity.class);
        list.findViewById(R.id.bookmarkActivity_tvEdit).performClick();
        row(list, 0).findViewById(R.id.bookmarkActivity_row_share).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.bookmarkDialog_etTitle)).setText("여름 세일");
        edit.findViewById(R.id.bookmarkDialog_btnSave).performClick();
        assertEquals("여름 세일", text(row(list, 0), R.id.bookmarkActivity_row_title));

        // deleted: checked in edit mode, then delete
        row(list, 0).findViewById(R.id.bookmarkActivity_rowTvCheck).performClick();
        list.findViewById(R.id.bookmarkActivity_tvDelete).performClick();
        assertEquals(0, ((ListView) list.findViewById(R.id.bookmarkActivity_list)).getAdapter().getCount());
        list = fromDrawer(R.id.mainDrawer_bookmarks, BookMarkActivity.class);
        assertEquals(0, ((ListView) list.findViewById(R.id.bookmarkActivity_list)).getAdapter().getCount());

        // a row that showed a picture, reused for a bookmark without one, shows the placeholder again
        SQLiteDatabase db = BookmarkDialog.openStore(main);
        db.execSQL("INSERT INTO bookmark (title, url, image_url) VALUES ('세일', ?, NULL), ('사진', ?, ?)",
                new Object[] {sale, sale, shop.url() + "shopimages/photo.png"});
        db.close();
        list = fromDrawer(R.id.mainDrawer_bookmarks, BookMarkActivity.class);
        View reused = row(list, 0);
        ImageView thumb = reused.findViewById(R.id.bookmarkActivity_row_ogImg);
        Bitmap noImg = ((BitmapDrawable) list.getDrawable(R.drawable.no_img)).getBitmap();
        BooleanSupplier placeholderShown =
                () -> ((BitmapDrawable) thumb.getDrawable()).getBitmap().sameAs(noImg);
        for (int i = 0; i < 100 && placeholderShown.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertFalse(placeholderShown.getAsBoolean());
        ListView rows = list.findViewById(R.id.bookmarkActivity_list);
        rows.getAdapter().getView(1, reused, rows);
        assertTrue(placeholderShown.getAsBoolean());
    }

    @Test
    public void openSourceNoticesShown() {
        OpenSourceActivity notices = fromDrawer(R.id.mainDrawer_openSource, OpenSourceActivity.class);
        String shown = text(notices.getWindow().getDecorView(), R.id.source_text);
        for (int id : new int[] {R.string.open_sourceAUIL, R.string.open_sourceGCM, R.string.open_sourceJericho,
                R.string.open_sourceSupport, R.string.open_sourceCore, R.string.open_sourceBottom}) {
            assertTrue(shown.contains(notices.getString(id)));
        }
    }
}
