package com.quavalio.powerapp.softener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.common.PrefStore;

/** The keyword alerts screen, started as the drawer starts it. */
@RunWith(RobolectricTestRunner.class)
public class KeywordActivityTest {

    /**
     * Same application the activity reads from; Robolectric gives each test a fresh one, so
     * nothing carries between tests.
     */
    private final PrefStore pref = new PrefStore(RuntimeEnvironment.getApplication());

    private ActivityController<KeywordActivity> launch() {
        return Robolectric.buildActivity(KeywordActivity.class).setup();
    }

    private void add(KeywordActivity a, String word) {
        ((EditText) a.findViewById(R.id.keywordActivity_etInputKeyword)).setText(word);
        a.findViewById(R.id.keywordActivity_btnKeywordAdd).performClick();
    }

    private String text(KeywordActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The list as the screen shows it: each row's keyword text. */
    private String rows(KeywordActivity a) {
        ListView list = a.findViewById(R.id.keywordActivity_lvKeyword);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no recycled view builds each row from the adapter's current data.
            View row = list.getAdapter().getView(i, null, list);
            sb.append(i == 0 ? "" : ",").append(((TextView) row.findViewById(R.id.keywordRow_tvKeyword)).getText());
        }
        return sb.toString();
    }

    @Test
    public void addTwoKeywords_listedAndStored() {
        // Alerts on, or every add is refused with setKewordAlimOn_txt.
        pref.putString("PREF_ALIM_KEYWORD_TOGGLE", "on");
        KeywordActivity a = launch().get();

        add(a, "가방");
        add(a, "shoes");

        assertEquals("가방,shoes", rows(a));
        // Kept as one comma-joined string, in list order.
        assertEquals("가방,shoes", pref.getString("PREF_ALIM_KEYWORD", null));
        assertEquals("(2 / 10)", text(a, R.id.keywordActivity_tvKeywordNum));
        // Cleared after a successful add.
        assertEquals("", text(a, R.id.keywordActivity_etInputKeyword));
    }

    @Test
    public void refusedKeywords_showTheirMessages() {
        pref.putString("PREF_ALIM_KEYWORD_TOGGLE", "on");
        // Nine stored, one short of the limit of 10: k9 fits and k10 is the first refused.
        pref.putString("PREF_ALIM_KEYWORD", "k0,k1,k2,k3,k4,k5,k6,k7,k8");
        KeywordActivity a = launch().get();

        add(a, "");
        assertEquals(string(R.string.inputAddKeyword_txt), ShadowToast.getTextOfLatestToast());

        // a space or a special character: the field's check offers to strip it, the add refuses it
        add(a, "a b");
        assertEquals(string(R.string.nonIncludeSpecialCh_txt), ShadowToast.getTextOfLatestToast());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.nonIncludeSpecialCh_txt),
                ((TextView) dialog.findViewById(R.id.commonDialog_message)).getText().toString());
        // Accepting strips the space from the field; the refused add stored nothing.
        dialog.findViewById(R.id.commonAlertDialog_okLayout).performClick();
        assertEquals("ab", text(a, R.id.keywordActivity_etInputKeyword));
        add(a, "a#");
        assertEquals(string(R.string.nonIncludeSpecialCh_txt), ShadowToast.getTextOfLatestToast());

        // k3 is already stored; the match is on the exact text.
        add(a, "k3");
        assertEquals(string(R.string.nonAddDuplicateKeyword_txt), ShadowToast.getTextOfLatestToast());

        add(a, "k9");
        add(a, "k10");
        assertEquals(string(R.string.limitKeywordNum_txt), ShadowToast.getTextOfLatestToast());
        // The refused k10 left the stored list at ten.
        assertEquals("k0,k1,k2,k3,k4,k5,k6,k7,k8,k9", pref.getString("PREF_ALIM_KEYWORD", null));
        assertEquals("(10 / 10)", text(a, R.id.keywordActivity_tvKeywordNum));
    }

    @Test
    public void deleteOne() {
        pref.putString("PREF_ALIM_KEYWORD_TOGGLE", "on");
        pref.putString("PREF_ALIM_KEYWORD", "a,b,c");
        KeywordActivity a = launch().get();
        ListView list = a.findViewById(R.id.keywordActivity_lvKeyword);

        // Deletes the middle row, index 1.
        list.getAdapter().getView(1, null, list).findViewById(R.id.keywordRow_btnDelete).performClick();

        assertEquals("a,c", rows(a));
        assertEquals("a,c", pref.getString("PREF_ALIM_KEYWORD", null));
        assertEquals("(2 / 10)", text(a, R.id.keywordActivity_tvKeywordNum));
    }

    @Test
    public void alertsOffAndOn_acrossRelaunch() {
        ActivityController<KeywordActivity> c = launch();
        KeywordActivity a = c.get();
        View toggle = a.findViewById(R.id.keywordActivity_btnOnOffToggle);
        // With no stored toggle alerts start off and the field takes no input focus.
        assertFalse(a.findViewById(R.id.keywordActivity_etInputKeyword).isFocusable());
        add(a, "bag");
        assertEquals(string(R.string.setKewordAlimOn_txt), ShadowToast.getTextOfLatestToast());
        // The refused add stores nothing; the key stays absent.
        assertNull(pref.getString("PREF_ALIM_KEYWORD", null));

        toggle.performClick();
        assertEquals("on", pref.getString("PREF_ALIM_KEYWORD_TOGGLE", null));
        // Destroyed so the next launch reads only stored state.
        c.pause().stop().destroy();

        // relaunched with alerts on: the first tap turns them off
        c = launch();
        a = c.get();
        toggle = a.findViewById(R.id.keywordActivity_btnOnOffToggle);
        // The toggle's tag follows the stored on/off at launch.
        assertEquals("on", toggle.getTag());
        assertTrue(a.findViewById(R.id.keywordActivity_etInputKeyword).isFocusable());
        toggle.performClick();
        assertEquals("off", pref.getString("PREF_ALIM_KEYWORD_TOGGLE", null));
        assertFalse(a.findViewById(R.id.keywordActivity_etInputKeyword).isFocusable());
        c.pause().stop().destroy();

        toggle = launch().get().findViewById(R.id.keywordActivity_btnOnOffToggle);
        assertEquals("off", toggle.getTag());
    }
}
