/*
 * Shows the push messages stored in the local database as a paged list and keeps that database in
 * step with the web server. Opening the screen starts a chain of background tasks: a login check
 * that sends the WebView's cookies, an optional user-info fetch that fills the values for
 * personalized placeholders, a sync that inserts or flags rows, and a benefit lookup whose result
 * feeds the list rebuild. The list is filled page by page into mPushList, which the adapter
 * shares, and scrolling loads further pages. An edit mode selects and deletes rows, and a share
 * popup sends an item through JavaScript functions of a hidden WebView page, through a share
 * screen, or by saving its image and handing it to another app. Several members reuse the same
 * helper and cursor fields, so each one opens a new helper into the field and closes it when done.
 */
package com.quavalio.powerapp.softener;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import app.common.AesCipher;
import app.common.ApiClient;
import app.common.AppConfig;
import app.common.AppUtils;
import app.common.AppUtils.LogLevel;
import app.common.CookieHttpClient;
import app.common.FontHelper;
import app.common.LoadingDialog;
import app.common.NotificationTask;
import app.common.PrefStore;
import app.common.SessionManager;

import com.quavalio.powerapp.softener.adapter.PushAdapter;

import net.htmlparser.jericho.CharacterReference;

import db.PushDbHelper;
import data.PushItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 
 * Push History
 * 
 * */

@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
public class PushHistoryActivity extends AppCompatActivity implements OnScrollListener, OnClickListener {
	// Row count of the whole push table; compared with mPushList.size() to decide whether more
	// pages remain.
	private int mTotalCount;
	// Page number handed to queryByType as a string; reset to 0 before each full refresh and
	// incremented before each further page is loaded.
	private int mStartIndex = 0;
	// True while loadPushPage runs, so onScroll does not start a second page load at the same
	// time.
	private boolean mLoadingFlag = false;
	// Mirrors the select-all box, and loadPushPage also uses it as the starting selection of each
	// new item, so pages loaded while it is on arrive already selected.
	private boolean mSelectAllFlag = false;
	// Maps the part of a stored key before "|" to its benefit flag. It stays null until
	// BenefitListTask parses a response; while it is null, the lookup in loadPushPage throws and
	// its catch leaves the item's benefit flag unset.
	private HashMap<String, Boolean> benefitMap = null;

	private ListView mListView;
	private PushDbHelper mDatabaseHelper;
	// Shared cursor field; every method that fills it also closes it before it finishes.
	private Cursor mCursor;
	private PushAdapter mAdapter;
	private LoadingDialog mProgress;
	
	// 상단바 Edit 부분
	private TextView mTvEdit, mTvAllCheck, mTvDelete, mTvComplete, mTvCancel;
	
	// 혜택 확인 처리 결과를 받아 DB와 목록에 반영
	public class DeleteResultHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Only what == 0 is acted on; arg1 is used as the database row id and arg2 as the
			// position in mPushList, as the log line shows.
			if (msg.what == 0) {
				// A new helper is opened here rather than reusing the field, because the field may
				// already have been closed by whichever task used it last.
				mDatabaseHelper = new PushDbHelper(PushHistoryActivity.this);
				mDatabaseHelper.open();
				
				AppUtils.log(LogLevel.ERROR, "mDatabaseId : " + msg.arg1 + " , Position:" + msg.arg2);
				
				mDatabaseHelper.updateCheckYn(msg.arg1, "Y");
				mDatabaseHelper.close();
				
				// Clears the flag in memory as well, so the row redraws at once without a new
				// database query; arg2 indexes the current mPushList.
				mPushList.get(msg.arg2).setBenefit(false);
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	// Last state reported by onScrollStateChanged; onScroll loads more only while this is not
	// idle, so layout passes alone do not trigger paging.
	private int mScrollState;
	// Backing list shared with the adapter; refreshList replaces it with a new instance, and
	// loadPushPage appends to it.
	private ArrayList<PushItem> mPushList;
	
	// Set in onCreate and used by the tasks, dialogs and the string lookups of this class.
	public static Context mContext;
	// Hidden WebView that loads the share page; share() runs that page's JavaScript functions in
	// it.
	private WebView mWebView;
	
	// Subfolder under the app's external files directory where ImageSaveTask writes downloaded
	// images.
	private final String mSaveFolder = "/powerapp";
	
	//personalized msg
	private String mUserGroup = "";
	private String mUserReserve = "";
	private String mUserEmoney = "";
	private String mUserPoint = "";
	private String mUserCoupon = "";
	// Holds the user-info task started from LoginCheckTask.onPostExecute.
	private AsyncTask<String, String, String> userinfo_task;
	
	// Built at the end of initViews and given to every adapter that refreshList creates.
	private PushAdapter.PushItemListener mPushItemListener;
	
	// Scales by densityDpi / 160; for example 42 dp on a 480 dpi screen gives 42 * 3 = 126 px.
	private float dpToPx(float dp) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		return dp * (displayMetrics.densityDpi / 160f);
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_activity2);

		// Assigned before clearBadge and initViews, since both read it.
		mContext = PushHistoryActivity.this;
		
		clearBadge(mContext);

		NotificationManager mNotiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes the notification posted under id 100, if it is still showing.
		if(mNotiManager!=null) mNotiManager.cancel(100);
		
		initViews();
		applyFonts();
	}
	// Resets both the stored badge counter and the launcher badge; it runs on create and again on
	// every resume.
	private void clearBadge(Context m)
	{
		PrefStore prefpref = new PrefStore(m);
		prefpref.putInt("PREF_BADGE_COUNT", 0);
		AppUtils.setBadgeCount(m, 0);
	}
	// Besides wiring views, this loads the share page, starts the background task chain and builds
	// the item listener. The listener is assigned after the chain starts, but the adapter that
	// uses it is only built in onPostExecute on the main thread, which cannot run until onCreate
	// returns.
	private void initViews() {
		((TextView) findViewById(R.id.pushHistoryActivity_titleTv)).setText(AppUtils.getString(mContext, R.string.push_txt));
		((TextView) findViewById(R.id.activityPushHistory_tvEmptyMessage)).setText(AppUtils.getString(mContext, R.string.pushHistoryActivity_emptyTxt));
		((TextView) findViewById(R.id.pushHistoryActivity_notiSettingTv)).setText(AppUtils.getString(mContext, R.string.pushHistoryActivity_notiSettingTxt));

		// Created once here; LoginCheckTask shows it, and PushSyncTask and BenefitListTask dismiss
		// it.
		mProgress = LoadingDialog.create(this, "", "", true, false, null);
		
		mListView = (ListView) findViewById(R.id.lv_list);
		// The activity itself receives scroll events and drives paging in onScroll.
		mListView.setOnScrollListener(this);
		
		mWebView = (WebView) findViewById(R.id.share_webview);
		
		mTvEdit = (TextView) findViewById(R.id.pushHistoryActivity_tvEdit);
		mTvEdit.setOnClickListener(this);

		mTvAllCheck = (TextView) findViewById(R.id.pushHistoryActivity_tvAllCheck);
		mTvAllCheck.setOnClickListener(this);
		
		mTvDelete = (TextView) findViewById(R.id.pushHistoryActivity_tvDelete);
		mTvDelete.setOnClickListener(this);
		
		mTvComplete = (TextView) findViewById(R.id.pushHistoryActivity_tvComplete);
		mTvComplete.setOnClickListener(this);
		
		mTvCancel = (TextView) findViewById(R.id.pushHistoryActivity_tvClose);
		mTvCancel.setOnClickListener(this);
		
		// Runs before the page is loaded so that the very first request carries the extended user
		// agent.
		configureUserAgent();
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Both overloads apply the same rules: the request-based one is called on newer platform
		// versions and the string-based one on older ones.
		mWebView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				String loadingURL = request.getUrl().toString();
				if (loadingURL.startsWith("intent:")) {
					int jumpURILast = loadingURL.indexOf("#Intent;");

					// Without the "#Intent;" marker the URL is left for the WebView to load
					// itself.
					if(jumpURILast < 0) return false;
					
					String jumpURL = loadingURL.substring("intent:".length(), jumpURILast);
					try {
						Intent naver_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(jumpURL));
						startActivity(naver_intent);
					} catch (ActivityNotFoundException e) {
						int pkgStartIndex = jumpURILast + "#Intent;".length();
						int pkgEndIndex = loadingURL.indexOf(";end;");
						if (pkgEndIndex < 0) pkgEndIndex = loadingURL.length();
						String packageName = loadingURL.substring(pkgStartIndex, pkgEndIndex).replaceAll("package=", "");
						Intent btcApp_intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
						startActivity(btcApp_intent);
					}
					return true;
				} else {
					try {
						// URLs that contain either site domain stay inside the WebView through the
						// default handling; any other URL is handed to an external VIEW intent.
						if (loadingURL.indexOf(AppConfig.domainUrl) != -1||loadingURL.indexOf(AppConfig.domainUrlAlt) != -1) {
							return super.shouldOverrideUrlLoading(view, loadingURL);
						} else {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(loadingURL)));
							return true;
							
						}
					} catch(Exception e) {
						if(loadingURL.startsWith("kakaolink")) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kakao.talk")));
							return true;
						} else if(loadingURL.startsWith("kakaostory")) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kakao.story")));
							return true;
						}
						return false;
					}
				}

			}
			// Older-platform overload; its rules match the request-based version above line for
			// line.
			@SuppressWarnings("deprecation")
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String loadingURL) {
				if (loadingURL.startsWith("intent:")) {
					int jumpURILast = loadingURL.indexOf("#Intent;");

					if(jumpURILast < 0) return false;
					
					String jumpURL = loadingURL.substring("intent:".length(), jumpURILast);
					try {
						Intent naver_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(jumpURL));
						startActivity(naver_intent);
					} catch (ActivityNotFoundException e) {
						int pkgStartIndex = jumpURILast + "#Intent;".length();
						int pkgEndIndex = loadingURL.indexOf(";end;");
						if (pkgEndIndex < 0) pkgEndIndex = loadingURL.length();
						String packageName = loadingURL.substring(pkgStartIndex, pkgEndIndex).replaceAll("package=", "");
						Intent btcApp_intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
						startActivity(btcApp_intent);
					}
					return true;
				} else {
					try {
						if (loadingURL.indexOf(AppConfig.domainUrl) != -1||loadingURL.indexOf(AppConfig.domainUrlAlt) != -1) {
							return super.shouldOverrideUrlLoading(view, loadingURL);
						} else {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(loadingURL)));
							return true;
							
						}
					} catch(Exception e) {
						if(loadingURL.startsWith("kakaolink")) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kakao.talk")));
							return true;
						} else if(loadingURL.startsWith("kakaostory")) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kakao.story")));
							return true;
						}
						return false;
					}
				}

			}

			@Override
			public void onPageFinished(WebView view, String url) {

				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
		// A plain chrome client, so the page gets the default handling for dialogs and progress.
		mWebView.setWebChromeClient(new WebChromeClient() {

		});
		// This page provides the JavaScript share functions that share() later calls.
		mWebView.loadUrl(AppConfig.domainUrl + "m/share.html");

		
		//자동로그인 체크
		new LoginCheckTask().execute();
	
		// A missing preference counts as "N": the notification-settings banner is shown with its
		// toggle listener; otherwise the banner is hidden and the listener removed.
		if (new PrefStore(this).getString("PREF_ALIM_VALUE", "N").equals("N")) {
			((LinearLayout) findViewById(R.id.pushHistoryActivity_notiSettingLayout)).setVisibility(View.VISIBLE);
			
			((ImageView) findViewById(R.id.pushHistoryActivity_ivSetting)).setOnClickListener(notificationSetListener);
		} else {
			((LinearLayout) findViewById(R.id.pushHistoryActivity_notiSettingLayout)).setVisibility(View.GONE);
			
			((ImageView) findViewById(R.id.pushHistoryActivity_ivSetting)).setOnClickListener(null);
		}
		// Holds the callbacks the adapter raises for checkbox taps, share taps and item taps.
		this.mPushItemListener = new PushAdapter.PushItemListener() {
			@Override
			public void onCheckChanged(int position) {
				// 선택된 위치의 푸시 선택 여부 반전
				mPushList.get(position).setSelected(!mPushList.get(position).isSelected());

				mAdapter.notifyDataSetChanged();

				// 선택된 항목 개수
				int selectedCountNum = 0;
				// Counts selections after each toggle. For example with 3 items all selected the
				// select-all flag turns on; unticking one leaves 2 of 3, so the flag turns off but
				// Delete stays visible; unticking all swaps Delete for Complete.
				for (int i = 0; i < mPushList.size(); i++)
					if (mPushList.get(i).isSelected())
						selectedCountNum++;

				// 선택된 항목이 없으면 전체 선택 체크박스 해제 및 Complete 버튼
				if (!(selectedCountNum > 0)) {
					mSelectAllFlag = false;
					mTvDelete.setVisibility(View.GONE);
					mTvComplete.setVisibility(View.VISIBLE);

				}
				// 선택된 항목이 1 이상이면 Delete 버튼
				else {
					// 만일 선택된 항목 개수와 목록 개수가 일치하면 전체 선택 체크 박스 체크
					if (selectedCountNum == mPushList.size()) {
						mSelectAllFlag = true;
					} else {
						mSelectAllFlag = false;
					}
					mTvDelete.setVisibility(View.VISIBLE);
					mTvComplete.setVisibility(View.GONE);
				}
				// 최종 결정된 전체 선택 플래그 적용
				if (mSelectAllFlag)
					((TextView) findViewById(R.id.pushHistoryActivity_tvAllCheck)).setText(R.string.fontAwesome_selectedCheckSquare);
				else
					((TextView) findViewById(R.id.pushHistoryActivity_tvAllCheck)).setText(R.string.fontAwesome_emptySquare);

			}
			
			@Override
			public void onShareClick(final int position, View v) {
				// The popup is anchored to the tapped view's window position and raised by 42 dp
				// so it sits above the share button.
				View popupView = LayoutInflater.from(PushHistoryActivity.this).inflate(R.layout.share_view, null);
				
				final PopupWindow popup = new PopupWindow(
						popupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
				// A background drawable is set so that touches outside the focusable popup dismiss
				// it.
				popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				int[] abs_location = new int[2];
				v.getLocationInWindow(abs_location);
				popup.showAtLocation(v, Gravity.NO_GRAVITY, abs_location[0], abs_location[1]-((int)dpToPx(42)));
				
				
				final LinearLayout kakao_linear = (LinearLayout)popupView.findViewById(R.id.kakao_linear);
				final LinearLayout story_linear = (LinearLayout)popupView.findViewById(R.id.story_linear);
				final LinearLayout facebook_linear = (LinearLayout)popupView.findViewById(R.id.facebook_linear);
				final LinearLayout twitter_linear = (LinearLayout)popupView.findViewById(R.id.tw_linear);
				final LinearLayout insta_linear = (LinearLayout)popupView.findViewById(R.id.insta_linear);
				
				// Each share row is hidden when its config value is the string "false"; every key
				// must be present in configMap, because equals is called on the value.
				if(AppConfig.configMap.get(AppConfig.KEY_SHOW_KAKAO).equals("false")){
					kakao_linear.setVisibility(View.GONE);
				}
				
				if(AppConfig.configMap.get(AppConfig.KEY_SHOW_FACEBOOK).equals("false")){
					facebook_linear.setVisibility(View.GONE);
				}
				
				if(AppConfig.configMap.get(AppConfig.KEY_SHOW_TWITTER).equals("false")){
					twitter_linear.setVisibility(View.GONE);
				} 
		
				if(AppConfig.configMap.get(AppConfig.KEY_SHOW_STORY).equals("false")){
					story_linear.setVisibility(View.GONE);
				}
				
				// The image row also needs an image URL, since that option shares only the
				// downloaded image.
				if(AppConfig.configMap.get(AppConfig.KEY_SHOW_INSTA).equals("false")||mPushList.get(position).getImgUrl() == null||mPushList.get(position).getImgUrl().isEmpty()) {
					insta_linear.setVisibility(View.GONE);
				}
				// With an empty app key the first share option is hidden as well, because its
				// JavaScript call passes that key.
				if(AppConfig.configMap.get(AppConfig.KEY_KAKAO_APP_KEY).isEmpty()){
					kakao_linear.setVisibility(View.GONE);
				}
				
				// The numbers 0 to 4 passed to share() pick the share path; they must match the
				// branches in share().
				kakao_linear.setOnClickListener(new OnClickListener(){
					  @Override
						public void onClick(View v) {
						  share(position, 0);
					  }
				});
				
				story_linear.setOnClickListener(new OnClickListener(){
					  @Override
						public void onClick(View v) {
						  share(position, 1);
					  }
				});
				
				facebook_linear.setOnClickListener(new OnClickListener(){
					  @Override
						public void onClick(View v) {
						  share(position, 2);
					  }
				});
				
				twitter_linear.setOnClickListener(new OnClickListener(){
					  @Override
						public void onClick(View v) {
						  share(position, 3);
					  }
				});
				
				insta_linear.setOnClickListener(new OnClickListener(){
					  @Override
						public void onClick(View v) {
						  share(position, 4);
					  }
				});
				
			}

			// Only items that carried placeholder tokens react to a tap. A logged-in user gets a
			// NotificationTask for the row's push key, with a handler that marks the row as
			// checked; otherwise a confirm dialog asks to log in.
			@Override
			public void onItemClick(int position) {
				if(mPushList.get(position).isPlaceholder()) {
					if(SessionManager.getInstance().isLoggedIn()) {
						
						int id = mPushList.get(position).getId();
						
						NotificationTask task = new NotificationTask(PushHistoryActivity.this, id, position);
						DeleteResultHandler handler = new DeleteResultHandler();
						task.setResultHandler(handler);
						task.execute(mPushList.get(position).getPushKey());
					} else {
						OnClickListener loginConfirmListener = new OnClickListener() {

							@Override
							public void onClick(View v) {
								switch(v.getId()) {
								case R.id.commonConfirmDialog_cancelLayout:
									AppUtils.dismissDialog();
									break;
								case R.id.commonConfirmDialog_okLayout:
									AppUtils.dismissDialog();
									// Sets the login-requested flag on the shared session and
									// closes this screen.
									SessionManager.getInstance().setLoginRequested(true);
									PushHistoryActivity.this.finish();
									break;
								}
								
							}
						};
						AppUtils.createConfirmDialog(mContext, AppUtils.getString(mContext, R.string.doLoginForBenifitSimple_txt), loginConfirmListener, true).show();
					}
				} 
			}
		};
	}
	// Builds the share texts and dispatches on type: 0 and 1 call JavaScript in the hidden page, 2
	// and 3 open ShareActivity with a share URL, and any other value downloads the image.
	private void share(int position, int type) {

		// These two combined texts are built before the character references are decoded, so they
		// keep the stored text as it is.
		String titleAndMessage =  mPushList.get(position).getTitle()+"\n"+mPushList.get(position).getMessage();
		
		String tweetText = mPushList.get(position).getTitle()+"\n"+mPushList.get(position).getMessage()+"\n";
		
		String shareMessage = mPushList.get(position).getMessage()+"\n";

		String shareTitle = mPushList.get(position).getTitle();
		
		// Numeric character references such as "&#39;" are turned back into their characters
		// before the text is URL-encoded.
		if(shareMessage.contains("&#")) {
			shareMessage = CharacterReference.decode(shareMessage);
		}
		if(shareTitle.contains("&#")) {
			shareTitle = CharacterReference.decode(shareTitle);
		}

		// An empty or null load URL falls back to the mobile root, domain + "m/".
		String link;
		if(mPushList.get(position).getLoadUrl() == null||mPushList.get(position).getLoadUrl().isEmpty()){
			link = AppConfig.domainUrl +  "m/";
		}else{
			link = AppConfig.domainUrl +  "m/" + mPushList.get(position).getLoadUrl();
		}
		// Type 0 picks the text-only call when the item has no image URL and the image call
		// otherwise.
		if(type == 0) {

			if(mPushList.get(position).getImgUrl() == null||mPushList.get(position).getImgUrl().isEmpty()) {

				String message_encode;
				String title_encode;

				String mobile_url;
				String url;
				// URLEncoder turns spaces into "+" and non-ASCII text into %XX bytes; if encoding
				// fails the raw text is passed instead. These URLs are built from the load URL
				// directly, not from link.
				try {

					message_encode = URLEncoder.encode(shareMessage, "UTF-8");
					title_encode = URLEncoder.encode(shareTitle, "UTF-8");

					mobile_url = AppConfig.domainUrl + "m/" + mPushList.get(position).getLoadUrl();
					url  = AppConfig.domainUrl + mPushList.get(position).getLoadUrl();

				} catch (Exception e) {
					message_encode = shareMessage;
					title_encode = shareTitle;
					
					mobile_url = AppConfig.domainUrl + "m/" + mPushList.get(position).getLoadUrl();
					url  = AppConfig.domainUrl + mPushList.get(position).getLoadUrl();
				}

				// Every argument goes through escapeJs because it is placed inside a single-quoted
				// JavaScript string literal.
				String js = "javascript:sendToText('" +  escapeJs(AppConfig.configMap.get(AppConfig.KEY_KAKAO_APP_KEY)) + "','" + escapeJs(message_encode) + "','" + escapeJs(title_encode) + "','"
						+ escapeJs(mobile_url) + "','" + escapeJs(url) + "')";

				AppUtils.log(LogLevel.ERROR, "js :" + js);
				 AppUtils.evaluateScript(mWebView, js, scriptCallback);
			}
			else  {

				AppUtils.log(LogLevel.ERROR, "msg :" + shareMessage);
				AppUtils.log(LogLevel.ERROR, "title :" + shareTitle);

				String message_encode;
				String title_encode;

				String mobile_url;
				String url;
				try {

					message_encode = URLEncoder.encode(shareMessage, "UTF-8");
					title_encode = URLEncoder.encode(shareTitle, "UTF-8");

					mobile_url = AppConfig.domainUrl + "m/" + mPushList.get(position).getLoadUrl();
					url  = AppConfig.domainUrl + mPushList.get(position).getLoadUrl();

				} catch (Exception e) {
					message_encode = shareMessage;
					title_encode = shareTitle;
					
					mobile_url = AppConfig.domainUrl + "m/" + mPushList.get(position).getLoadUrl();
					url  = AppConfig.domainUrl + mPushList.get(position).getLoadUrl();
				}

				// The image call adds the image URL, width and height between the title and the
				// two page URLs.
				String js = "javascript:sendToImg('" +  escapeJs(AppConfig.configMap.get(AppConfig.KEY_KAKAO_APP_KEY)) + "','" + escapeJs(message_encode) + "','" + escapeJs(title_encode) + "','"
						+ escapeJs(mPushList.get(position).getImgUrl()) + "','" + escapeJs(mPushList.get(position).getImgWidth())+ "','" + escapeJs(mPushList.get(position).getImgHeight()) + "','" + escapeJs(mobile_url) +"','"+escapeJs(url)+"')";

				 AppUtils.evaluateScript(mWebView, js, scriptCallback);
			}

		} else if (type == 1) {

			String msg;
			String title;
			String desc;
			try {

				msg = URLEncoder.encode(titleAndMessage, "UTF-8");
				title = URLEncoder.encode(shareTitle, "UTF-8");
				desc = URLEncoder.encode(mPushList.get(position).getMessage(), "UTF-8");

			} catch (Exception e) {
				msg = titleAndMessage;
				title = shareTitle;
				desc = mPushList.get(position).getMessage();
			}

			 AppUtils.evaluateScript(mWebView, "javascript:send_kakao_story('" + escapeJs(link) + "','"
					 + escapeJs(msg) + "','" + escapeJs(title) + "','" + escapeJs(desc) + "','" + escapeJs(mPushList.get(position).getImgUrl()) + "')", scriptCallback);
		} else if (type == 2) {
			// Type 2 opens ShareActivity on a sharer URL carrying the encoded link; any failure is
			// ignored and nothing opens.
			try {
				
				Intent intent = new Intent(this, ShareActivity.class);
				 
				intent.putExtra("url", "https://www.facebook.com/sharer.php?u="+URLEncoder.encode(link, "UTF-8"));
			
				startActivity(intent);
			} catch (Exception e) {}
		} else if (type == 3) {
			try {
				
				String msg;
				String url;
				// From that platform version on, the text and link are encoded twice: a space
				// becomes "+" and then "%2B", and "&" becomes "%26" and then "%2526". Both encoded
				// values are appended one after the other to the single text parameter.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					msg = URLEncoder.encode(tweetText, "UTF-8");
					url = URLEncoder.encode(link, "UTF-8");
				} else {
					msg = URLEncoder.encode(URLEncoder.encode(tweetText, "UTF-8"), "UTF-8");
					url = URLEncoder.encode(URLEncoder.encode(link, "UTF-8"), "UTF-8");
				}
				String link_url = "https://www.twitter.com/share?text="+msg+url;
				
				Intent intent = new Intent(this, ShareActivity.class);
				 
				intent.putExtra("url", link_url);
			
				startActivity(intent);
				 
			} catch (Exception e) {}
		} else {
			// Any other type downloads the item's image and hands it to ImageSaveTask's share
			// step.
			new ImageSaveTask().execute(mPushList.get(position).getImgUrl());
					
		}
	}
	
	private static String escapeJs(Object value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			default:
				if (c < 0x20 || c == '<' || c == '>' || c == 0x2028 || c == 0x2029) {
					sb.append(String.format(Locale.US, "\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}
	
	// Asks the server which stored pushes still carry a benefit, fills benefitMap with the answer
	// and then rebuilds the list.
	private class BenefitListTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			// The database is opened and queried on the main thread, and the cursor is then read
			// and closed in doInBackground.
			mDatabaseHelper = new PushDbHelper(PushHistoryActivity.this);
			mDatabaseHelper.open();
			mCursor = mDatabaseHelper.queryAll();
			mTotalCount = mCursor.getCount();
		}

		@Override
		protected Void doInBackground(Void... params) {
		
			String push_id_list = "";
			
			ArrayList<String> push_id_array = new ArrayList<String>();
			
			// The push id is the part of the key before "|"; "123|abc" gives "123", and a key
			// without "|" gives an empty id that is still added to keep the list aligned with the
			// rows.
			while(mCursor.moveToNext()) {
				String key = mCursor.getString(mCursor.getColumnIndex("key")); 
				AppUtils.log(LogLevel.ERROR, "key : " + key);
				if(key.contains("|")) {
					key = key.substring(0, key.indexOf("|"));
				} else {
					key = "";
				}
				push_id_array.add(key);
				push_id_list+= ","+key;
			}
			// Drops the leading comma: ",123,,45" becomes "123,,45". A lone "," from a single row
			// with an empty id is kept, and no rows leave an empty string.
			if(push_id_list.length()>1) push_id_list = push_id_list.substring(1);
			
			// Cursor and database are closed before the network call, so no connection stays open
			// during the request.
			mCursor.close();
			mDatabaseHelper.close();
		
			String url = AppConfig.domainUrl + "/list/API/powerapp_info.html";
			
			AppUtils.logWithTag(LogLevel.INFO, "pushBenefitTask url", url);
			AppUtils.logWithTag(LogLevel.INFO, "admin_id", AppConfig.shopId);
			
			ApiClient client = new ApiClient();
			
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			param.add(new BasicNameValuePair("admin_id", AppConfig.shopId));
			param.add(new BasicNameValuePair("type", "GET_PUSH_BENEFIT_LIST"));
			// Shop id, device id and a fixed tag are joined with "|" and encrypted into the q
			// parameter.
			String org = AppConfig.shopId + "|" + AppUtils.getDeviceId(PushHistoryActivity.this) + "|" + "powerapp";
			
			AppUtils.log(LogLevel.ERROR, "qParam : " + org);
			
			try {
				String qParam = AesCipher.encrypt(org, "YOUR_AES_KEY");
				
				AppUtils.log(LogLevel.ERROR, "qParam : " + qParam);
				
				param.add(new BasicNameValuePair("q", qParam));
				param.add(new BasicNameValuePair("push_list", push_id_list));
				
				AppUtils.log(LogLevel.ERROR, "push_list : " + push_id_list);
				
				String rst = client.post(url, 2, param);
				
				 // With no response the task ends and benefitMap keeps its previous value;
				 // onPostExecute still rebuilds the list.
				 if(rst == null) return null;
				 
				 AppUtils.log(LogLevel.ERROR, "response : " + rst);
				
				 JSONObject mainJson  = new JSONObject(rst);
				
				 boolean isResult = mainJson.getBoolean("result");
				 // 리스트 선언 부분
				 benefitMap = new HashMap<String, Boolean>();
				 if(isResult) {
					 JSONObject dataObject;
					 if(mainJson.isNull("data")) return null;
					 
					 
					 dataObject = mainJson.getJSONObject("data");
					 if(dataObject.length() <= 0) return null;

					 for(int i = 0; i < push_id_array.size(); i++) {
						 if(push_id_array.get(i) == null||push_id_array.get(i).length()<=0) continue;
						 try {
							 // Ids missing from the data object, or entries without a boolean
							 // "benefit", throw here and are skipped.
							 boolean isTrue = dataObject.getJSONObject(push_id_array.get(i)).getBoolean("benefit");
							 AppUtils.log(LogLevel.ERROR, "isTrue : " + isTrue);
							 
							 benefitMap.put(push_id_array.get(i), isTrue);
							
						 } catch(Exception e) {
							continue; 
						 }
						
					 }
				 }
				
			} catch (InvalidKeyException e) {
				e.printStackTrace();
				return null;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				return null;
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
				return null;
			} catch (InvalidAlgorithmParameterException e) {
				e.printStackTrace();
				return null;
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
				return null;
			} catch (BadPaddingException e) {
				e.printStackTrace();
				return null;
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
			
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Rebuilds from page 0 so the fresh benefit flags apply to every loaded item.
			mStartIndex = 0;
			refreshList(mStartIndex);

			if (mProgress != null && mProgress.isShowing()) {
				mProgress.dismiss();
			}
		}
	}
	
	// Fetches the logged-in user's group and balance values for personalized messages, then starts
	// the push sync.
	public class UserInfoTask extends AsyncTask<String, String, String> {
		private String loginIdKey;
		
		public UserInfoTask(String loginIdKey) {
			super();
			this.loginIdKey = loginIdKey;
		}

		@Override
		protected String doInBackground(String... params) {
			PrefStore prefpref = new PrefStore(mContext);
			// The stored user id is Base64-encoded, and the DEFAULT flag adds a trailing line
			// break.
			String user_id = Base64.encodeToString(prefpref.getString("PREF_USER_ID", "").getBytes(), Base64.DEFAULT);
			
			ApiClient client = new ApiClient();
			
			String urlStr = AppConfig.userInfoUrl;
			
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			// Demo builds send a fixed admin id; both branches otherwise send the same fields.
			if(AppConfig.isDemo) {
				param.add(new BasicNameValuePair("admin_id", "demoadmin"));
				param.add(new BasicNameValuePair("type", "update_user_info"));
				param.add(new BasicNameValuePair("user_id", user_id));
				param.add(new BasicNameValuePair("login_id_key", loginIdKey));
			} else {
				param.add(new BasicNameValuePair("admin_id", AppConfig.shopId));
				param.add(new BasicNameValuePair("type", "update_user_info"));
				param.add(new BasicNameValuePair("user_id", user_id));
				param.add(new BasicNameValuePair("login_id_key", loginIdKey));
			}
			
			String rst = client.post(urlStr, 2, param);
			
			AppUtils.log(LogLevel.ERROR, rst);
			
			String message ="";
			
			if(rst != null) {
				try {
					JSONObject mainJson  = new JSONObject(rst);
					
					// "msg" is required: if it is absent, the JSONException skips every user field
					// below and leaves them as they were.
					message = mainJson.getString("msg");
					
					if(mainJson.has("user_group")) {
						mUserGroup = mainJson.getString("user_group");
					}
					
					if(mainJson.has("user_reserve")) {
						mUserReserve = mainJson.getString("user_reserve");
					}
					
					if(mainJson.has("user_emoney")) {
						mUserEmoney = mainJson.getString("user_emoney");
					}
					if(mainJson.has("user_point")) {
						mUserPoint = mainJson.getString("user_point");
					}
					if(mainJson.has("user_coupon")) {
						mUserCoupon = mainJson.getString("user_coupon");
					}
				} catch(JSONException e) {
					e.printStackTrace();
				}
				
			}
			return message;
		}

		@Override
		protected void onPostExecute(String result) {
			// The returned message is not used; the sync always follows, whatever the outcome.
			super.onPostExecute(result);
			new PushSyncTask().execute();
		}
	}
	
	// Checks with the site whether the WebView session is logged in, and records the login id key
	// and login flag from the reply.
	public class LoginCheckTask extends AsyncTask<String, String, String> {
		private String loginIdKey;
		private String loginFlag;

		@Override
		protected  String doInBackground(String... params) {
			CookieHttpClient client = new CookieHttpClient();
			String result = "";
			
			String urlStr = AppConfig.domainUrl + "m/userinfo_check.ajax.html";
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("action_type", "powerapp_login_chk"));

			// The WebView's cookies for this URL are sent, so the server sees the same session as
			// the web pages.
			String cookie = CookieManager.getInstance().getCookie(urlStr);
			result = client.post(urlStr, 2, nameValuePairs, cookie);

			AppUtils.log(LogLevel.ERROR, result);
			
			if(result != null) {
				try {
					JSONObject mainJson  = new JSONObject(result);
					
					if(mainJson.has("login_id_key")) {
						loginIdKey = mainJson.getString("login_id_key");
					}
					
					if(mainJson.has("login")) {
						loginFlag = mainJson.getString("login");
					}
					
				} catch(JSONException e) {
					e.printStackTrace();
					CookieHttpClient client2 = new CookieHttpClient();
					
					urlStr = AppConfig.domainUrlAlt + "m/userinfo_check.ajax.html";
					
					nameValuePairs.clear();
		            nameValuePairs.add(new BasicNameValuePair("action_type", "powerapp_login_chk"));

					cookie = CookieManager.getInstance().getCookie(urlStr);
					result = client2.post(urlStr, 2, nameValuePairs, cookie);
					
					if(result == null) {
						return "";
					}
					
					try {
						JSONObject mainJson  = new JSONObject(result);
						
						if(mainJson.has("login_id_key")) {
							loginIdKey = mainJson.getString("login_id_key");
						}
						
						if(mainJson.has("login")) {
							loginFlag = mainJson.getString("login");
						}
					} catch(JSONException ee) {
						ee.printStackTrace();
					}
				}
			} else {
				// A null response from the main domain leads to the same single retry against the
				// alternate domain.
				if (result == null || result.isEmpty() == true) {
					CookieHttpClient client2 = new CookieHttpClient();
					
					urlStr = AppConfig.domainUrlAlt + "m/userinfo_check.ajax.html";
					
					nameValuePairs.clear();
		            nameValuePairs.add(new BasicNameValuePair("action_type", "powerapp_login_chk"));

					cookie = CookieManager.getInstance().getCookie(urlStr);
					result = client2.post(urlStr, 2, nameValuePairs, cookie);
					
					if(result == null) {
						return "";
					}
					
					try {
						JSONObject mainJson  = new JSONObject(result);
						
						if(mainJson.has("login_id_key")) {
							loginIdKey = mainJson.getString("login_id_key");
						}
						
						if(mainJson.has("login")) {
							loginFlag = mainJson.getString("login");
						}
					} catch(JSONException ee) {
						ee.printStackTrace();
					}
				}
			}
			
			return "";
		}

		@Override
		protected  void onPostExecute(String result) {
			super.onPostExecute(result);
			PrefStore prefpref = new PrefStore(PushHistoryActivity.this);
			// Auto-login needs a login id key and a flag other than "N"; when the key is present
			// the reply is expected to carry "login" as well, since equals is called on it.
			if(loginIdKey != null && !loginFlag.equals("N")) {
				SessionManager.getInstance().setAutoLogin(true);
				prefpref.putString("PREF_AUTOLOGIN_VALUE", "Y");
				// Starts UserInfoTask with the key; PushSyncTask then starts from that task's
				// onPostExecute.
				PushHistoryActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						userinfo_task = new UserInfoTask(loginIdKey);
						userinfo_task.execute();
					}
				});
				
			} else {
				AppUtils.log(LogLevel.ERROR, loginFlag+"");
				
				SessionManager.getInstance().setAutoLogin(false);
				prefpref.putString("PREF_AUTOLOGIN_VALUE", "N");
				
				// Without a login the user-info step is skipped and the sync starts directly.
				new PushSyncTask().execute();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Shows the shared progress dialog for the whole chain; it is dismissed after the sync
			// and again after the benefit lookup.
			if (!mProgress.isShowing()) {
				mProgress.show();
			}
		}
	}
	
	// Pulls server-side changes to push messages since the first visit and applies them to the
	// local database, then starts the benefit lookup.
	private class PushSyncTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			mDatabaseHelper = new PushDbHelper(PushHistoryActivity.this);
			mDatabaseHelper.open();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The key code is a fixed tag plus the device id, encrypted before sending.
			String codeStr = "powerapp|" + AppUtils.getDeviceId(PushHistoryActivity.mContext);
			
			AppUtils.log(LogLevel.ERROR, "keyCode, before Encode " + codeStr);

			try {
				String encodeCode = AesCipher.encrypt(codeStr, "YOUR_AES_KEY");
				
				AppUtils.log(LogLevel.ERROR, "keyCode, after Encode " + encodeCode);
				
				String url = AppConfig.pushHistoryEditUrl;
				
				ApiClient client = new ApiClient();
				
				List<NameValuePair> param = new ArrayList<NameValuePair>();
				param.add(new BasicNameValuePair("shop_id", AppConfig.shopId));
				PrefStore pref = new PrefStore(PushHistoryActivity.mContext);
				// On the first visit nothing is stored yet: the current time is saved for later
				// requests, but this request still sends an empty search date.
				String searchDate = pref.getString("PREF_INIT_PUSHHISTORY_TIME", "");
				if(searchDate.equals("")) {
					pref.putString("PREF_INIT_PUSHHISTORY_TIME", AppUtils.getCurrentTime("yyyy-MM-dd HH:mm:ss"));
				}
				param.add(new BasicNameValuePair("search_date", searchDate));
				param.add(new BasicNameValuePair("keycode", encodeCode));

				String rst = client.post(url, 2, param);
				
				if(rst == null) {
					return null;
				}
				
				// The response must be a JSON array of objects that each have all six string
				// fields; a missing field throws and ends the loop, but changes already written
				// stay.
				JSONArray jsonData  = new JSONArray(rst);

				int length = jsonData.length();
				
				for(int i = 0; i < length; i++) {
					JSONObject sub_child = (JSONObject) jsonData.get(i);
				
					if(sub_child != null) {
						String chg_type = sub_child.getString("chg_type");
						String title = sub_child.getString("title");
						String msg = sub_child.getString("msg");
						String img_url = sub_child.getString("img_url");
						String loadurl = sub_child.getString("link_url");
						String key = sub_child.getString("rkey");
						
						if(chg_type != null && !chg_type.isEmpty()) {
						
							// Change type 1 inserts a new row, 2 clears the row's benefit flag and
							// 3 sets it; other values are ignored.
							if(chg_type.equals("1")) {
								mDatabaseHelper.insertRetry( msg, title, key, img_url, loadurl);
							} else if(chg_type.equals("2")) {
								mDatabaseHelper.updateBenefit(key, "N");
							} else if(chg_type.equals("3")) {
								mDatabaseHelper.updateBenefit(key, "Y");
							}
						}
					}
				}
				
				return null;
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
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				// Runs on every path, including the early return on a null response, so the helper
				// opened in onPreExecute is always closed.
				mDatabaseHelper.close();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The benefit lookup starts even when the sync failed, so the list is always rebuilt.
			new BenefitListTask().execute();
			
			if (mProgress != null && mProgress.isShowing()) {
				mProgress.dismiss();
			}
		}
	};
	
	// On the newest platform versions this first checks the notification permission; without it
	// the user gets a toast and the app's details settings. Otherwise the toggle shows as on and
	// the screen finishes with result code 1000 and isNotiSettingY true for the calling screen.
	View.OnClickListener notificationSetListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 앱 설정화면으로..
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!= PackageManager.PERMISSION_GRANTED) {
					String toast_disabled = AppUtils.getString(PushHistoryActivity.mContext, R.string.toggle_disabled_text);
					AppUtils.showToast(PushHistoryActivity.mContext, toast_disabled);
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					// NO_HISTORY keeps the settings screen off the back stack once the user leaves
					// it.
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					intent.setData(Uri.fromParts("package", getPackageName(), null));
					startActivity(intent);
				} else {
					((ImageView) findViewById(R.id.pushHistoryActivity_ivSetting)).setBackgroundResource(R.drawable.toggle_on);
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putBoolean("isNotiSettingY", true);
					intent.putExtras(bundle);
					setResult(1000, intent);
					finish();
				}
			} else {
				((ImageView) findViewById(R.id.pushHistoryActivity_ivSetting)).setBackgroundResource(R.drawable.toggle_on);
				Intent it = new Intent();
				Bundle bundle = new Bundle();
				bundle.putBoolean("isNotiSettingY", true);
				it.putExtras(bundle);
				PushHistoryActivity.this.setResult(1000, it);
				finish();
			}
		}
	};
	
	//디자인 적용
	private void applyFonts() {
		// The title typeface is applied to every header button so their glyphs render in the same
		// font.
		Typeface lByfont = FontHelper.getTypeface(this, FontHelper.FontType.TITLE_FONT);
		mTvEdit.setTypeface(lByfont);
		mTvAllCheck.setTypeface(lByfont);
		mTvComplete.setTypeface(lByfont);
		mTvDelete.setTypeface(lByfont);
		mTvCancel.setTypeface(lByfont);
	}
	
	//Edit 모드 전환
	private void setEditMode(boolean isEditMode) {
		// Edit mode hides Edit and Close and shows select-all and Complete; Delete is always
		// hidden here and appears only once something is selected.
		int iVisivleReverse =  isEditMode ? View.GONE : View.VISIBLE;
		int iVisivle = isEditMode ? View.VISIBLE : View.GONE;
		mTvEdit.setVisibility(iVisivleReverse);
		mTvCancel.setVisibility(iVisivleReverse);
		mTvAllCheck.setVisibility(iVisivle);
		mTvDelete.setVisibility(View.GONE);
		mTvComplete.setVisibility(iVisivle);
		
		// Adapter
		mAdapter.setEditMode(isEditMode);
		mAdapter.notifyDataSetChanged();
	}
	
	private void refreshList(int startIndexForPush) {
		// Paging is enabled again because the list starts over.
		mHasMore = true;

		// A new list and adapter are built each time, so selections and the scroll position start
		// fresh.
		mPushList = new ArrayList<PushItem>();
		// 페이징 처리를 위한 첫번째 페이지 로딩 초기화
		mAdapter = new PushAdapter(this, mPushList, mPushItemListener);

		
		// The adapter is given the Close button, presumably to toggle it with its own state.
		mAdapter.setCloseButton(mTvCancel);
		mListView.setAdapter(mAdapter);
		
		// 데이터 주입
		refreshTotalCount();
		// The count is taken first so the check below can tell whether a second page is needed at
		// once.
		loadPushPage(startIndexForPush);

		// 목록이 1개도 없을 때는 빈 화면임을 알려주기
		if (mPushList.size() == 0) {
			mListView.setVisibility(View.GONE);
			((TextView) findViewById(R.id.activityPushHistory_tvEmptyMessage)).setVisibility(View.VISIBLE);
		} else {
			((TextView) findViewById(R.id.activityPushHistory_tvEmptyMessage)).setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			
			// 남은 항목이 있으면 다음 페이지도 로딩
			if (mTotalCount > mPushList.size()) { 
				// When the first page does not cover every row, the next page is loaded straight
				// away so the list is long enough to scroll.
				loadPushPage(++mStartIndex); 
			}
		}
	}
	
	// DB의 총 개수를 동기적으로 조회해서 반영한다.
	private void refreshTotalCount() {
		// Opens a full query only to read its row count, then closes both cursor and database.
		mDatabaseHelper = new PushDbHelper(this);
		mDatabaseHelper.open();
		mCursor = null;
		mCursor = mDatabaseHelper.queryAll();
		mTotalCount = mCursor.getCount();
		mCursor.close();
		mDatabaseHelper.close();
		
	}
	// Returns "PowerApp_" followed by the encrypted device id, or an empty string when encryption
	// fails. Line breaks are removed because the value goes into the single-line User-Agent
	// header.
	private String buildAgentKey() {
		String keyCode = "";
		try {
			keyCode = AesCipher.encrypt(AppUtils.getDeviceId(this), "YOUR_AES_KEY");
		} catch (InvalidKeyException e) { e.printStackTrace(); } 
		catch (UnsupportedEncodingException e) { e.printStackTrace(); } 
		catch (NoSuchAlgorithmException e) { e.printStackTrace(); } 
		catch (NoSuchPaddingException e) { e.printStackTrace(); } 
		catch (InvalidAlgorithmParameterException e) { e.printStackTrace(); } 
		catch (IllegalBlockSizeException e) { e.printStackTrace(); } 
		catch (BadPaddingException e) { e.printStackTrace(); }
		
		if (!keyCode.isEmpty())
			keyCode = "PowerApp_" + keyCode;
		
		keyCode = keyCode.replace("\n", "");
		
		return keyCode;
	}
	
	private void configureUserAgent() {
		// The suffix check keeps the key from being appended twice when the WebView's agent string
		// already ends with it; otherwise the key and the fixed build suffix are appended after a
		// semicolon.
		String original = mWebView.getSettings().getUserAgentString();
		AppUtils.log(LogLevel.ERROR, "User-Agent before: " + mWebView.getSettings().getUserAgentString());
		if (original.endsWith(";powerapp_build_20160615; storeserviceapp")) {
			AppUtils.log(LogLevel.ERROR, "User-Agent : " + mWebView.getSettings().getUserAgentString());
		} else {
			original += ";" + buildAgentKey() + ";powerapp_build_20160615; storeserviceapp";
			mWebView.getSettings().setUserAgentString(original);
			AppUtils.log(LogLevel.ERROR, "User-Agent after: " + mWebView.getSettings().getUserAgentString());
		}
	}
	
	@Override
	protected void onDestroy() {
		// Nothing extra to release here; tasks and the WebView are left to the framework.
		super.onDestroy();
		
	}

	// 백그라운드, 포어그라운드 인식
	@Override
	public void onPause() {
		// Foreground is marked false before super.onPause so the shared session sees the change at
		// once.
		SessionManager sessionManager = SessionManager.getInstance();
		sessionManager.setForeground(false);
		
		super.onPause();
	}

	@Override
	public void onResume() {
		SessionManager sessionManager = SessionManager.getInstance();
		sessionManager.setForeground(true);
		super.onResume();
		
		// Runs on every resume so pushes that arrive while the screen is open do not leave a badge
		// behind.
		clearBadge(this);
	}

	// Set false when a page query returns no rows, which stops onScroll from asking for more.
	private Boolean mHasMore = true;
	// Loads one page of rows into mPushList. Rows whose text has [NAME], [COUPON], [RESERVE],
	// [POINT] or [EMONEY] are marked as placeholders and, for a logged-in user, filled from the
	// stored name and the user values. Because that filled text is written back to the database, a
	// later load of the same row finds no tokens and treats it as an ordinary item.
	private void loadPushPage(int startIndexForPush) {
		mLoadingFlag = true;

		mDatabaseHelper = new PushDbHelper(PushHistoryActivity.this);
		mDatabaseHelper.open();
		mCursor = null;
		mCursor = mDatabaseHelper.queryByType(String.valueOf(startIndexForPush));
		if(mCursor.getCount() == 0) {
			
			mHasMore = false;
		} else {
			while (mCursor.moveToNext()) {
				
				String push_id = mCursor.getString(mCursor.getColumnIndex("key"));
				//혜택 키 추출
				if(push_id.contains("|")) {
					// The bracket makes "|" a literal character in the regex; "77|x" gives "77".
					push_id = push_id.split("[|]")[0];
				}
				PushItem pushItem = new PushItem();
				
				pushItem.setId(mCursor.getInt(mCursor.getColumnIndex("_id")));
				pushItem.setCheckYn(mCursor.getString(mCursor.getColumnIndex("check_yn")));
				
				
				try{
					// An id missing from benefitMap means no benefit.
					if(benefitMap.get(push_id) != null){
						pushItem.setBenefit(benefitMap.get(push_id));
					}else{
						pushItem.setBenefit(false);
					}
					
				} catch (Exception e){}
				
				pushItem.setKey(mCursor.getString(mCursor.getColumnIndex("key")));
				pushItem.setLoadUrl(mCursor.getString(mCursor.getColumnIndex("loadurl")));
				pushItem.setPushKey(push_id);
				pushItem.setRegDate(mCursor.getString(mCursor.getColumnIndex("regdate")));
				// New items follow the select-all state, so pages loaded during a select-all join
				// the selection.
				pushItem.setSelected(mSelectAllFlag);

				String title = mCursor.getString(mCursor.getColumnIndex("title"));
				String content = mCursor.getString(mCursor.getColumnIndex("msg"));
				
				PrefStore store = new PrefStore(this);
				String name = store.getString("PREF_USER_NAME", "");
				// [NAME] is looked for in both title and content; the other tokens only in the
				// content.
				if(title.indexOf("[NAME]") != -1||content.indexOf("[NAME]") != -1||content.indexOf("[COUPON]") != -1||content.indexOf("[RESERVE]") != -1||content.indexOf("[POINT]") != -1||content.indexOf("[EMONEY]") != -1) {
					pushItem.setPlaceholder(true);
					
					if(SessionManager.getInstance().isLoggedIn()) {
						title = title.replace("[NAME]", name);
						content = content.replace("[NAME]", name).replace("[COUPON]", mUserCoupon).replace("[RESERVE]", mUserReserve).replace("[POINT]", mUserPoint).replace("[EMONEY]", mUserEmoney);
						
						mDatabaseHelper.updatePushContent(content, title, mCursor.getString(mCursor.getColumnIndex("key")), mCursor.getString(mCursor.getColumnIndex("imgurl")), mCursor.getString(mCursor.getColumnIndex("loadurl")));
						pushItem.setPersonalized(true);
					} else {
						// Logged-out users see a generic customer label in the title and a login
						// prompt in place of the content; nothing is written back in this case.
						title = title.replace("[NAME]", AppUtils.getString(mContext, R.string.customer_txt));
						content = AppUtils.getString(mContext, R.string.checkContentsAfterLogin_txt);
						pushItem.setPersonalized(false);
					}
				}
				
				pushItem.setTitle(title);

				pushItem.setMessage(content);
				pushItem.setImgUrl(mCursor.getString(mCursor.getColumnIndex("imgurl")));


				pushItem.setCtp(mCursor.getString(mCursor.getColumnIndex("ctp")));

				mPushList.add(pushItem);
			}
		}

		// Closed after every page, including an empty one, so the next call can reopen the shared
		// fields.
		mCursor.close();
		mDatabaseHelper.close();
		mAdapter.notifyDataSetChanged();

		mLoadingFlag = false;
	}
	
	// 상단 버튼 클릭 처리
	@Override
	public void onClick(View v) {
		// -1 means no toast; a case sets a string id only to show a message after the switch.
		int iMessageResId = -1;
		
		switch (v.getId()) {
		case R.id.pushHistoryActivity_tvClose:
			finish();
			break;
		case R.id.pushHistoryActivity_tvAllCheck:
			// 전체 선택 상태 반전
			mSelectAllFlag = !(mSelectAllFlag);
			if (mSelectAllFlag) {
				((TextView) findViewById(R.id.pushHistoryActivity_tvAllCheck)).setText(R.string.fontAwesome_selectedCheckSquare);
				mTvDelete.setVisibility(View.VISIBLE);
				mTvComplete.setVisibility(View.GONE);
			}
			else {
				((TextView) findViewById(R.id.pushHistoryActivity_tvAllCheck)).setText(R.string.fontAwesome_emptySquare);
				mTvDelete.setVisibility(View.GONE);
				mTvComplete.setVisibility(View.VISIBLE);
			}
			// 전체 목록의 객체들을 전체 선택 상태로 변경
			for (int i = 0; i < mPushList.size(); i++) mPushList.get(i).setSelected(mSelectAllFlag);
			// 목록 갱신
			mAdapter.notifyDataSetChanged();

			break;

		// Collects the database ids of the selected items; with none selected a prompt toast is
		// shown instead.
		case R.id.pushHistoryActivity_tvDelete: {
			// 1. 선택된 항목 개수를 가져온다.
			ArrayList<Integer> selectedItemIds = new ArrayList<Integer>();
			for (int i = 0; i < mPushList.size(); i++) {
				if (mPushList.get(i).isSelected()) {
					selectedItemIds.add(mPushList.get(i).getId());
				}
			}
			
			int size = selectedItemIds.size();
			if (size == 0) {
				iMessageResId = R.string.pushHistoryActivity_selectDeleteTxt;
				break;
			}
			
			mDatabaseHelper = new PushDbHelper(this);
			mDatabaseHelper.open();
			
			for (int i = 0; i < size; i++) {
				int keyId = selectedItemIds.get(i);
				AppUtils.log(LogLevel.ERROR, "" + keyId);
				// Rows are deleted one id at a time while the database stays open, then closed
				// before the list is rebuilt.
				mDatabaseHelper.deleteById(keyId);
			}
			
			mDatabaseHelper.close();

			// 재조회
			mStartIndex = 0;
			// Rebuilding from page 0 drops the deleted items and reloads the rest.
			refreshList(mStartIndex);
			
			Toast.makeText(this, size + " " + AppUtils.getString(mContext, R.string.pushHistoryActivity_deleteCompleteTxxt), Toast.LENGTH_SHORT).show();

			// Goes through the Complete case, which leaves edit mode and clears the select-all
			// flag.
			mTvComplete.callOnClick();
			break;
		}

		case R.id.pushHistoryActivity_tvEdit:
			// Edit mode is refused with a toast when there is nothing to edit.
			if (mPushList == null || mPushList.size() == 0) {
				iMessageResId =  R.string.pushHistoryActivity_emptyToastTxt;
				break;
			}
			setEditMode(true);
			break;

		case R.id.pushHistoryActivity_tvComplete:
			// The flag is cleared after leaving edit mode so later pages load unselected.
			setEditMode(false);
			mSelectAllFlag = false;
			break;
		}

		if (iMessageResId != -1) {
			Toast.makeText(this, AppUtils.getString(mContext, iMessageResId), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// True once the last visible row reaches the end: first 0 plus 10 visible against 10 total
		// gives 10 >= 10.
		boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
		// A page is loaded only while no load is running, the user is actively scrolling, rows
		// remain by count, and the last page query was not empty.
		if (!mLoadingFlag && loadMore && mScrollState != SCROLL_STATE_IDLE
				&& mTotalCount > mPushList.size() && mHasMore) {
			loadPushPage(++mStartIndex);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Stored for onScroll, which ignores scroll events reported while the list is idle.
		mScrollState = scrollState;
	}
	
	// Downloads the image into the app's folder under a time-stamped name, then offers it to a
	// specific image app or opens that app's store page when it is not installed.
	private class ImageSaveTask extends AsyncTask<String, Void, Void> {
		private String fileName;
		@Override
		protected Void doInBackground(String... params) {
			String value = getExternalFilesDir(null) + mSaveFolder;
			File file = new File(value);

			if( !file.exists() ) {  // 원하는 경로에 폴더가 있는지 확인
				file.mkdirs();
			}
			Date date = new Date();
			
			// The name follows yyyyMMdd_HHmmss, so two saves in the same second share one file
			// name and the later download replaces the earlier file.
			fileName = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.KOREA ).format(date);
			
			String str = params[0];
			
			new File(value + "/" + fileName).exists();
			
			value = value+"/"+fileName+".jpg";
			
			URL myFileUrl = null;
			try {
				myFileUrl = new URL(str);//URL객체를 생성하면서 웹 문서의 주소를 설정한다
				HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();//openConnection() 메서드를 이용해서 웹 문서에 접속한다

				int len = conn.getContentLength();//Content의 길이를 byte 단위로 얻어온다
				// 길이를 알 수 없으면 기본 크기의 버퍼를 사용
				byte[] tmpByte = new byte[len > 0 ? len : 8192];

				InputStream is = conn.getInputStream();//웹 서버로 부터 받은 데이터(문서)를 바이트 단위로 읽기 위한 객체를 생성
				file = new File(value);
				FileOutputStream fos = new FileOutputStream(file);//웹 서버로 부터 받은 데이터(문서)를 바이트 단위로 저장하기 위한 객체를 생성
								
					
					int read;//읽어들인 데이터양을 담을 변수
					// Copies until read returns -1 at the end of the stream.
					while( (read = is.read(tmpByte)) > 0 ){ //더 읽을 데이터가 없을 때까지 반복한다.
						//웹서버로 부터 받은 데이터를 파일에 쓴다.
						fos.write(tmpByte, 0, read);
					}

					is.close();//닫는다.
					fos.close();
					conn.disconnect();

			} catch (Exception e) {
				e.printStackTrace();
				// A null name tells onPostExecute that the download failed, so nothing is shared.
				fileName = null;
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (fileName == null) return;
			String value = getExternalFilesDir(null) + mSaveFolder;
			
			File imgFile = new  File(value+"/"+fileName+".jpg");

			// Asks the media scanner to index the new file so gallery apps can see it.
			PushHistoryActivity.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.fromFile(imgFile)));

			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/*");
			// The authority, package name plus ".fileprovider", must match the provider declared
			// for the app; the read flag lets the receiving app open the content URI.
			share.putExtra(Intent.EXTRA_STREAM,  FileProvider.getUriForFile(PushHistoryActivity.this, getPackageName() + ".fileprovider", imgFile));
			share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			  
			// The intent is limited to one package, and the first resolved activity from that
			// package is chosen explicitly.
			share.setPackage("com.instagram.android");
			
			PackageManager pm = getPackageManager();
			List<ResolveInfo> resInfo = pm.queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);

			boolean isInsta = false;
			for (ResolveInfo info : resInfo) {

				if (info.activityInfo.packageName.startsWith("com.instagram.android")) {

					
					share.setClassName(info.activityInfo.packageName, info.activityInfo.name);
					isInsta = true;
					break;
				}
			}
			
			if (isInsta) {
				 startActivity(share);
			} else {
				// If no matching activity is found, the store page for that package opens instead.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.instagram.android")));
				return;
			}
		}
	}

	// Results returned by the evaluated share scripts are ignored.
	private ValueCallback<String> scriptCallback = new ValueCallback<String>() {

		@Override
		public void onReceiveValue(String value) {

		}
	};
	
	
}
