/*
 * Lets the user keep a short list of alert keywords and switch keyword alerts on or off, with the
 * list stored as one comma-separated preference string. onCreate builds the views, then reads the
 * toggle preference, then fills the adapter from loadKeyword. The add button and the keyboard's
 * Done action both run keywordValidate and then addKeyword. addKeyword and deleteKeyword rewrite
 * the stored string and then reload the adapter from it, so the adapter always shows what was
 * saved. A text watcher checks typing and opens dialogs for punctuation and for reaching 15
 * characters.
 */
package com.quavalio.powerapp.softener;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.common.AppUtils;
import app.common.FontHelper;
import app.common.PrefStore;

import java.util.ArrayList;

import adapter.KeywordAdapter;

public class KeywordActivity extends Activity implements View.OnClickListener
{
    private Context 			context = null;

    private TextView 			closeText 		= null;
    private ImageView			toggleButton	= null;
    private TextView 			keywordCountText =   null;
    private EditText 			inputEdit 		= null;
    private TextView 			addButton		= null;

    private ListView 			keywordList   	 = null;
    private KeywordAdapter keywordAdapter   = null;
    private PrefStore 			prefStore;

    /**
     * Mirrors the toggle's "on"/"off" tag. It gates the add button and decides whether the input
     * field can take focus.
     */
    private boolean isOn = false;

    /**
     * Backing list handed to the adapter at construction; later contents come in through
     * setKeywordList.
     */
    private ArrayList<String>   	arrKeyword			= new ArrayList<String>();

    /**
     * Set when a dialog is shown and cleared by the dialog's OK handler.
     */
    private boolean					isDialogVisible		= false;
    private Dialog					myDialog			= null;
    private String					dialogMsg			= null;
    private JsResult				jsResult			= null;
    /**
     * Shared by both dialogs; each dialog replaces it with its own handler just before the dialog
     * is created.
     */
    private View.OnClickListener	dialogBtnListener	= null;

    /**
     * Makes the 15-character dialog fire once per visit to length 15. It resets once the text
     * drops below 15.
     */
    private boolean max15Dialog = false;


    /**
     * Writes the count over a fixed maximum of 10, the same limit that addKeyword enforces; for
     * example, 3 gives "(3 / 10)".
     */
    public  void updateKeywordTxt(int num)
    {
        String txt = "(" + String.valueOf(num) + " / 10)";
        keywordCountText.setText(txt);
    }

    /** SET TITLE FONT */
    private void setFont()
    {
        Typeface typeface = FontHelper.getTypeface(this, FontHelper.FontType.TITLE_FONT);
        closeText.setTypeface(typeface);
    }

    /** ENABLE / DISABLE INPUT */
    private void setInputEnabled(boolean onflag)
    {
        // All three flags change together, so a disabled field can be neither tapped nor focused
        // by touch.
        inputEdit.setFocusable(onflag);
        inputEdit.setClickable(onflag);
        inputEdit.setFocusableInTouchMode(onflag);
    }

    /** UPDATE VIEW */
    private void uiUpdate_ToggleButton()
    {
        // A missing preference counts as "off". A value other than "on" or "off" leaves isOn as it
        // was, and the tag is still taken from isOn.
        String isAlimOnOff = prefStore.getString("PREF_ALIM_KEYWORD_TOGGLE", null);

        if (isAlimOnOff == null || isAlimOnOff.equals("off"))
        {
            toggleButton.setBackgroundResource(R.drawable.toggle_off);
            isOn = false;
        }
        else if(isAlimOnOff.equals("on"))
        {
            toggleButton.setBackgroundResource(R.drawable.toggle_on);
            isOn = true;
        }
        // onClick reads this tag to decide which way to flip, so this method must run before the
        // toggle can be clicked.
        toggleButton.setTag(isOn ? "on" : "off");

        setInputEnabled(isOn);

        // adapter noti on/off change
        keywordAdapter.notiOnOffChange(isOn);
    }

    /** SPECIAL CHECK */
    private void checkSpecialChar(final String str)
    {
        String key = null;
        // Each character of the input is compared with this 34-entry list, which includes the
        // space.
        String []chk_format = {" ", ".", "?", "/", "~", "!", "@", "#", "$", "%", "^", "&", "*", "(", ")", "_", "+", "-", "=", "|", "}", "]", "{", "[", "\"", "'", ":", ";", "<", ",", ">", ".", "?", "/"};
        int count = str.length();

        for (int i = 0; i < count; i++)
        {
            key = String.valueOf(str.charAt(i));
            // The bound of 34 equals the array's length.
            for(int j=0; j<34; ++j)
            {
                if (key.equals(chk_format[j]))
                {
                    // create dialog
                    dialogBtnListener = new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            int id = view.getId();
                            if (id == R.id.commonAlertDialog_okLayout)
                            {
                                // When OK is pressed, characters outside the kept set are stripped
                                // and then all spaces are removed. setText then fires the text
                                // watcher again, which rechecks the cleaned text.
                                String temp = str.replaceAll("[^가-힣xfe0-9a-zA-Z\\s]", "");
                                temp = temp.replace(" ", "");
                                temp = temp.trim();

                                inputEdit.setText(temp);
                                inputEdit.setSelection(inputEdit.length());

                                AppUtils.dismissDialog();
                                isDialogVisible = false;
                            }
                        }
                    };

                    dialogMsg = AppUtils.getString(context, R.string.nonIncludeSpecialCh_txt);
                    myDialog = AppUtils.createAlertDialog(context, dialogMsg, dialogBtnListener, true);
                    isDialogVisible = true;
                    myDialog.show();
                    // Only the first offending character opens a dialog; the scan stops there.
                    return;
                }
            }
        }
    }

    /** VALIDATE KEYWORD */
    private boolean keywordValidate(String key_word)
    {
        Toast msg = null;
        boolean isValidated = true;

        // An empty keyword gets the "please enter" toast. Any other failure gets the
        // special-character toast. At most one toast is shown.
        if (key_word.length() == 0)
        {
            isValidated = false;
            msg = Toast.makeText(context, AppUtils.getString(context, R.string.inputAddKeyword_txt), Toast.LENGTH_LONG);
        }

        if(isValidated)
        {
            int kLength = key_word.length();
            for (int i = 0; i < kLength; i++)
            {
                if (key_word.charAt(i) == ' ')
                {
                    isValidated = false;
                    break;
                }
            }

            // Digits, ASCII letters and Hangul only; the Hangul ranges cover jamo consonants, vowels
            // and complete syllables.
            if (isValidated && !key_word.matches("[0-9a-zA-Z\u3131-\u314e\u314f-\u3163\uac00-\ud79d]*"))
            {
                isValidated = false;
            }

            // For example, "abc1" and Hangul text pass, while "a b" fails at the space check and
            // "a-b" fails the pattern.
            if (isValidated == false)
                msg = Toast.makeText(context, AppUtils.getString(context, R.string.nonIncludeSpecialCh_txt), Toast.LENGTH_SHORT);
        }

        if(msg != null)
            msg.show();

        return isValidated;
    }

    /** INIT VIEW */
    private void initView()
    {
        // init lang
        TextView title = (TextView) findViewById(R.id.keywordActivity_title);
        title.setText(AppUtils.getString(context, R.string.keyword_txt));
        title = (TextView) findViewById(R.id.keywordActivity_notiSetting);
        title.setText(AppUtils.getString(context, R.string.keywordActivity_notiSettingTxt));
        title = (TextView) findViewById(R.id.keywordActivity_saveKeyword);
        title.setText(AppUtils.getString(context, R.string.saveKeyword_txt));
        EditText et = (EditText) findViewById(R.id.keywordActivity_etInputKeyword);
        et.setHint(AppUtils.getString(context, R.string.wantKeyword_txt));

        closeText 		= (TextView) findViewById(R.id.keywordActivity_tvClose);
        closeText.setOnClickListener(this);

        toggleButton    = (ImageView) findViewById(R.id.keywordActivity_btnOnOffToggle);
        toggleButton.setOnClickListener(this);

        keywordCountText = (TextView) findViewById(R.id.keywordActivity_tvKeywordNum);

        inputEdit 		= (EditText) findViewById(R.id.keywordActivity_etInputKeyword);
        // Runs on every edit, including the programmatic setText calls made in checkSpecialChar
        // and addKeyword.
        inputEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // check pattern
                checkSpecialChar(s.toString());

                // max 15
                if (s.length() < 15)
                {
                    max15Dialog = false;
                }
                // Only an exact length of 15 triggers the dialog. A paste that jumps from 14 to 16
                // characters does not show it.
                if(s.length() == 15)
                {
                    if(max15Dialog == false)
                    {
                        max15Dialog = true;
                        dialogBtnListener = new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                int id = view.getId();
                                if (id == R.id.commonAlertDialog_okLayout)
                                {
                                    AppUtils.dismissDialog();
                                    isDialogVisible = false;
                                }
                            }
                        };

                        dialogMsg = "한글,영문,숫자 포함 최대 입력가능 글자는 "+String.valueOf(15)+" 자 입니다.";
                        myDialog = AppUtils.createAlertDialog(context, dialogMsg, dialogBtnListener, true);
                        isDialogVisible = true;
                        myDialog.show();
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}

            @Override
            public void afterTextChanged(Editable s){}
        });
        // Done is consumed (returns true) even when validation fails, so the keyboard's default
        // Done handling never runs. Unlike the add button, this path does not check isOn.
        inputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    String key_word = inputEdit.getText().toString();
                    if(keywordValidate(key_word))
                    {
                        addKeyword(key_word);
                        hideKeyboard();
                    }
                    return true;
                }
                return false;
            }
        });

        addButton 		= (TextView) findViewById(R.id.keywordActivity_btnKeywordAdd);
        addButton.setText(AppUtils.getString(context, R.string.add_txt));
        addButton.setOnClickListener(this);

        keywordList     =(ListView)findViewById(R.id.keywordActivity_lvKeyword);
        keywordAdapter  = new KeywordAdapter(context, R.layout.activity_keyword_row, arrKeyword);
        keywordList.setAdapter(keywordAdapter );

    }

    /** EVENT LISTENER */
    @Override
    public void onClick(View v)
    {
        Toast msg = null;
        switch (v.getId())
        {
            case R.id.keywordActivity_btnOnOffToggle:
            {
                // The tag set by uiUpdate_ToggleButton is the source of truth here. The new value
                // is saved to the preference so the next onCreate restores it.
                String tagFlag = (String)toggleButton.getTag();
                String updateTag = "";
                if(tagFlag.equals("off"))
                {
                    toggleButton.setBackgroundResource(R.drawable.toggle_on);
                    isOn = true;

                    updateTag = "on";
                }
                else if(tagFlag.equals("on"))
                {
                    toggleButton.setBackgroundResource(R.drawable.toggle_off);
                    isOn = false;
                    updateTag = "off";
                }

                setInputEnabled(isOn);

                toggleButton.setTag(updateTag);
                prefStore.putString("PREF_ALIM_KEYWORD_TOGGLE", updateTag);

                // adapter noti on/off change
                keywordAdapter.notiOnOffChange(isOn);

                // When alerts are switched on with no keywords yet, focus moves to the input and
                // the soft keyboard is forced open.
                if(keywordAdapter.getKeywordCount() == 0 && isOn==true)
                {
                    inputEdit.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                }

                if(isOn == false)
                {
                    hideKeyboard();
                }

                keywordAdapter.notifyDataSetChanged();
                break;
            }

            case R.id.keywordActivity_btnKeywordAdd:
            {
                // While alerts are off, adding is refused with a toast before any validation.
                if(isOn == false)
                {
                    msg = Toast.makeText(context, AppUtils.getString(context, R.string.setKewordAlimOn_txt), Toast.LENGTH_SHORT);
                    msg.show();
                    break;
                }

                String k_str = inputEdit.getText().toString();
                if(keywordValidate(k_str))
                {
                    addKeyword(k_str);
                    hideKeyboard();
                }
                break;
            }

            case R.id.keywordActivity_tvClose:
            {
                finish();
                break;
            }
        }
    }

    /** LIFE CYCLE */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_keyword);
        context = this;
        prefStore = new PrefStore(this);

        initView();
        setFont();
        uiUpdate_ToggleButton();

        // A null result means no keyword preference exists yet; the adapter then keeps its initial
        // empty list.
        ArrayList<String> keywordList = loadKeyword();

        if(keywordList != null)
        {
            keywordAdapter.setKeywordList(keywordList);
            keywordAdapter.notifyDataSetChanged();
        }
    }

    /** UTILS */
    public void deleteKeyword(int position)
    {
        // Works on a fresh copy parsed from the preference, so position must index the stored
        // order. remove throws IndexOutOfBoundsException if it is out of range.
        ArrayList<String> keywords = loadKeyword();
        String totalKeyword = "";

        if(keywords != null)
        {
            keywords.remove(position);
            int kSize = keywords.size();
            // Removing the last keyword stores null, so loadKeyword then returns null and the
            // adapter gets a null list.
            if(kSize == 0)
                totalKeyword = null;
            else
            {
                // Joins with commas between items only; for example, ["cat","dog"] becomes
                // "cat,dog".
                for(int i=0; i<kSize; ++i)
                {
                    String k_text = keywords.get(i);
                    totalKeyword += k_text;

                    if(i == kSize-1);
                    else  totalKeyword += ",";
                }
            }
        }

        prefStore.putString("PREF_ALIM_KEYWORD", totalKeyword);

        // Reloads from the preference rather than reusing the local list, so the view matches
        // exactly what was stored.
        keywordAdapter.setKeywordList(loadKeyword());
        keywordAdapter.notifyDataSetChanged();
    }

    public ArrayList<String> loadKeyword()
    {
        String loadKeywordStr = prefStore.getString("PREF_ALIM_KEYWORD", null);
        if(loadKeywordStr == null)
            return null;

        ArrayList<String> keywordArr = new ArrayList<>();

        // String.split drops trailing empty strings; for example, "cat,dog" gives ["cat","dog"].
        // Keywords cannot contain commas because keywordValidate rejects them.
        String []keywordSplit = loadKeywordStr.split(",");

        for(String keyword : keywordSplit)
            keywordArr.add(keyword);

        return keywordArr;
    }

    public void hideKeyboard()
    {
        // 키패드를 내려달라는 액션.
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Passing the EditText's window token closes the keyboard for this window.
        imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);

        // 전체레이아웃으로 포커스를 돌린다.
        ((LinearLayout)(KeywordActivity.this).findViewById(R.id.keywordActivity_rootLayout)).setFocusable(true);
        ((LinearLayout)(KeywordActivity.this).findViewById(R.id.keywordActivity_rootLayout)).setFocusableInTouchMode(true);
        ((LinearLayout)(KeywordActivity.this).findViewById(R.id.keywordActivity_rootLayout)).requestFocus();
    }

    public void addKeyword(String key_word)
    {
        Toast msg = null;
        String prefKeyword = "";

        // The count comes from the adapter, which was last filled from the preference. When it
        // reaches 10, the add is refused.
        if (keywordAdapter.getKeywordCount() == 10)
        {
            msg = Toast.makeText(context, AppUtils.getString(context, R.string.limitKeywordNum_txt), Toast.LENGTH_LONG);
            msg.show();
            return;
        }

        boolean isDuplicateBool = false;
        prefKeyword = prefStore.getString("PREF_ALIM_KEYWORD", null);

        if (prefKeyword != null)
        {
            // The check is exact and case-sensitive; "Cat" and "cat" count as different keywords.
            ArrayList<String> duplicateKeywordList = loadKeyword();
            int duplicateCount = duplicateKeywordList.size();
            for (int i = 0; i < duplicateCount; ++i)
            {
                String d_key = duplicateKeywordList.get(i);
                if (d_key.equals(key_word))
                {
                    msg = Toast.makeText(context, AppUtils.getString(context, R.string.nonAddDuplicateKeyword_txt), Toast.LENGTH_SHORT);
                    isDuplicateBool = true;
                    break;
                }
            }
        }

        if (isDuplicateBool)
        {
            msg.show();
        }
        else
        {
            // Appends to the existing string; for example, stored "cat" plus "dog" is saved as
            // "cat,dog". With nothing stored, the keyword alone is saved.
            if (prefKeyword != null)
            {
                prefKeyword += ",";
                prefKeyword += key_word;
                key_word = prefKeyword;
            }
            // save keyword
            prefStore.putString("PREF_ALIM_KEYWORD", key_word);

            // view refresh
            keywordAdapter.setKeywordList(loadKeyword());
            keywordAdapter.notifyDataSetChanged();

            // Clearing the field fires the text watcher with empty text, which resets the
            // 15-character flag.
            inputEdit.clearComposingText();
            inputEdit.setText("");
        }
    }
}
