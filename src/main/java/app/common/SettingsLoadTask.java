/*
 * Loads the shop's app settings from the server on a background thread and publishes them into the
 * static AppConfig.settings map. Then, on the UI thread, it decides whether the app may go on: it
 * checks the service end date, prompts for a required update, shows the intro image and refreshes
 * the image cache. doInBackground does real work only when the task's state string equals
 * AppConfig.domainStatus; otherwise it returns false, and onPostExecute reads state to decide what
 * to report. When the settings request returns nothing or can't be parsed, resolveDomain asks a
 * domain-check endpoint for a replacement base URL, saves it under PREF_NEW_DOMAIN and sets state
 * to "403", so onPostExecute starts a fresh task. Results reach MainActivity as empty handler
 * messages: 1 and 0 on the normal path, 9999 for failure and 8888 for an auth code mismatch.
 */
package app.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.quavalio.powerapp.softener.MainActivity;
import com.quavalio.powerapp.softener.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsLoadTask extends AsyncTask<String, Void, Boolean>{
	private LoadingDialog progressDialog;			//프로그레스 다이얼로그
	private Activity activity;						//현재 액티비티
	private ImageView introImage;					//인트로 이미지 뷰어
	private MainActivity.MessageHandler messageHandler;	
	/**
	 * Set by doInBackground and resolveDomain; doInBackground returns it, so it becomes the result
	 * that onPostExecute receives.
	 */
	private Boolean success;						//성공여부
	/**
	 * Compared with AppConfig.domainStatus in both doInBackground and onPostExecute.
	 * doInBackground and resolveDomain overwrite it with "403", "9999" or "8888" so onPostExecute
	 * can tell which outcome occurred.
	 */
	private String state = "";						//무슨쓰레드인지 구분
	/**
	 * Static, so every task instance shares it; only the auth code mismatch branch sets it, to
	 * "9999".
	 */
	private static String resultCode = "0";			//결과 코드
	
	/**
	 * Set to true in onPostExecute once settings arrive with a true result. It is cleared when an
	 * update is required or loading fails, and read through isBlocked.
	 */
	private boolean blocked;
	/**
	 * JSON array text of intro image URLs taken from the response's shop list. It stays null for
	 * free shops or when the list is missing or unparsable, which makes loadIntroImage fall back
	 * to the single configured intro image.
	 */
	private String imageListJson = null;
	
	/**
	 * 생성자<br>
	 * @param activity : 현재 액티비티
	 * @param introImage : 인트로 이미지 뷰어
	 * @param messageHandler : 핸들러
	 * @param state : 무슨쓰레드인지 구분
	 */
	public SettingsLoadTask(Activity activity, ImageView introImage, MainActivity.MessageHandler messageHandler, String state){
		// The handler and image view are kept so onPostExecute, on the UI thread, can post results
		// and show the intro image. state decides whether doInBackground sends the settings
		// request at all.
		this.activity = activity;
		this.introImage = introImage;
		this.messageHandler = messageHandler;
		this.state = state;
	}
	
	//캐시 데이터 삭제
	private void deleteDir(File dir) {
		// A null argument stands for the app's cache directory, which is how onPostExecute calls
		// this method.
		if(dir == null) {
			dir = activity.getCacheDir();
		}
		
		if(dir == null) {
			return;
		}
		
		String[] children;
		File file;

		try {
			file = dir;
			// File.list returns null when the path isn't a readable directory. The
			// NullPointerException the loop then throws is swallowed by the empty catch, as is any
			// other failure, so this method never throws.
			children = file.list();
			for (int i = 0; i < children.length; i++) {
				// Subdirectories are emptied recursively but not removed; only plain files are
				// deleted, so the directory tree itself stays in place.
				if (new File(file, children[i]).isDirectory()) {
					deleteDir(new File(file, children[i]));
					AppUtils.log(AppUtils.LogLevel.INFO, "children :"+new File(file, children[i]));
				} else {
					AppUtils.log(AppUtils.LogLevel.INFO, "children :"+new File(file, children[i]));
					(new File(file, children[i])).delete();
				}
			}
		} catch(Exception e) { }
	}
	
	/**
	 * Asks the domain-check endpoint, by shop id, for a replacement host and makes it the new base
	 * URL when the answer passes the checks below. On success, state becomes "403" and success
	 * true, which onPostExecute treats as the signal to run a new task against the new domain. On
	 * rejection, state becomes "9999" and success false.
	 */
	private void resolveDomain(ApiClient api, String domainCheckHTML, PrefStore pref) {
		api = new ApiClient();
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("id", AppConfig.shopId));	//아이디값 입력.
		String newDomain = api.post(AppConfig.domainCheckUrl, 2, parameters);
		
		// Any of these counts as no usable answer: a null or empty body, text containing an HTML
		// tag, or text that Patterns.WEB_URL does not accept as a whole.
		if(newDomain != null && newDomain.length() != 0 && !(newDomain.contains("<html")) && Patterns.WEB_URL.matcher(newDomain).matches()) {
			success = true;
			state = "403";
			
			AppConfig.baseUrl = "http://" + newDomain;
			
			if(!AppConfig.baseUrl.endsWith("/")) {
				AppConfig.baseUrl = AppConfig.baseUrl + "/";
			}
			
			// Persisted so the next doInBackground run reads it from PREF_NEW_DOMAIN and uses it
			// as baseUrl before building the settings URL.
			pref.put("PREF_NEW_DOMAIN", AppConfig.baseUrl);
		} else {
			state = "9999";
			success = false;
		}
	}
	
	/**
	 * Shows the intro image and runs on the UI thread, called from onPostExecute. It relies on
	 * AppConfig.settings and imageListJson, which doInBackground has already filled, and uses
	 * PREF_INTRO_RANDOM_IMGARRAY and PREF_INTRO_RANDOM_IMG to remember the list and the chosen
	 * URL.
	 */
	private void loadIntroImage(PrefStore cache) {
		String value = cache.get("PREF_INTRO_TIME", null);
		
		// A stored intro time of exactly "0" disables the intro: no image, no lastEventTime update
		// and no goNext call from this method. PREF_INTRO_TIME is written only when a response
		// carries an intro time, so an older stored value stays in effect otherwise.
		if(value != null && value.equals("0")) {
			//0일경우 인트로화면 노출 안함.
		} else {
			MainActivity.lastEventTime = System.currentTimeMillis();
			
			if(imageListJson != null) {
				try {
					final JSONArray objs = new JSONArray(imageListJson);
					final int count = objs.length();
					
					// An empty list clears the remembered random choice, shows the single intro
					// image from the settings map and moves on with goNext.
					if(count == 0) {
						cache.put("PREF_INTRO_RANDOM_IMG", null);
						ImageLoader.getInstance().displayImage(AppConfig.settings.get(AppConfig.keyIntroAndroid), introImage, AppUtils.imageOptions());
						AppUtils.goNext(activity);
					} else {
						// The stored array is replaced only when none exists or the new list is
						// longer. Example: 2 stored URLs and 3 received saves the 3; 3 stored and
						// 2 received keeps the stored 3.
						String json = cache.get("PREF_INTRO_RANDOM_IMGARRAY", null);
						
						if(json != null) {
							final JSONArray tmpObjs = new JSONArray(json);
							
							if(tmpObjs.length() < count) {
								cache.put("PREF_INTRO_RANDOM_IMGARRAY", objs.toString());
							}
						} else {
							cache.put("PREF_INTRO_RANDOM_IMGARRAY", objs.toString());
						}
						
						// nextInt(count) yields 0 to count - 1, so with 3 URLs one of indexes 0, 1
						// or 2 is picked uniformly and saved in PREF_INTRO_RANDOM_IMG before
						// display.
						final int index = (new Random()).nextInt(count);
						final String[] urls = new String[count];
						
						for(int i = 0;i < count;i++) {
							urls[i] = objs.getString(i);
						}
						
						try {
							cache.put("PREF_INTRO_RANDOM_IMG", urls[index]);
							// On this path goNext is not called by this method, unlike the
							// empty-list and fallback paths.
							ImageLoader.getInstance().displayImage(urls[index], introImage, AppUtils.imageOptions());
						} catch(IndexOutOfBoundsException e) {
							e.printStackTrace();
							
							cache.put("PREF_INTRO_RANDOM_IMG", null);
							ImageLoader.getInstance().displayImage(AppConfig.settings.get(AppConfig.keyIntroAndroid), introImage, AppUtils.imageOptions());
							AppUtils.goNext(activity);
						}
					}
					// Returning here leaves the code below for the cases where imageListJson is
					// null or a JSONException was thrown while reading it.
					return;
				} catch(JSONException e) {
					e.printStackTrace();
				}
			}
			
			// Fallback when no usable list exists: clears the remembered URL, shows the configured
			// intro image and calls goNext.
			cache.put("PREF_INTRO_RANDOM_IMG", null);
			ImageLoader.getInstance().displayImage(AppConfig.settings.get(AppConfig.keyIntroAndroid), introImage, AppUtils.imageOptions());
			AppUtils.goNext(activity);
		}	
	}
	
	/**
	 * Runs off the UI thread. Unless state matches AppConfig.domainStatus, it returns false at
	 * once and the task only carries its state to onPostExecute. Otherwise it posts the settings
	 * request with shop id, type and the Base64 user id, reads the data object, and replaces
	 * AppConfig.settings with a map built from it. It also writes PrefStore values and fills
	 * CustomMenuManager and PathIndexStore. Any exception while parsing reaches the catch at the
	 * end, which may switch domains.
	 */
	@Override
	protected Boolean doInBackground(String... uri) {
		success = false;
		
		//멤버 정보 조회
		if(state.equals(AppConfig.domainStatus)) {
			ApiClient api = new ApiClient();
			AppUtils.prepareSettings(activity);
			List<NameValuePair> parameters;											//서버 파라미터
			
			PrefStore cache = new PrefStore(activity);
			String tmpDomainURL = cache.get("PREF_NEW_DOMAIN", null);
			// A saved domain containing an HTML tag is discarded and cleared from the prefs rather
			// than used as a base URL.
			if(tmpDomainURL != null && tmpDomainURL.contains("<html")) {
				tmpDomainURL = null;
				cache.put("PREF_NEW_DOMAIN", null);
			}
			// A stored domain overrides AppConfig.baseUrl only when URLUtil accepts it. An invalid
			// one still counts as stored for the newDomain flag below.
			if(tmpDomainURL != null && URLUtil.isValidUrl(tmpDomainURL)) {
				AppConfig.baseUrl = tmpDomainURL;
			}
			// 저장된 도메인이 있으면 실패 시 도메인을 다시 조회하지 않고 초기화한다.
			boolean newDomain = tmpDomainURL != null;
			
			// Built from baseUrl as it stands after the override above, so a domain saved by
			// resolveDomain takes effect on the next run.
			final String apiURL = AppConfig.baseUrl + "/list/API/powerapp_info.html";
			String userId = "";
			
			AppUtils.log(AppUtils.LogLevel.ERROR, ">>>> url <<<<<<" + apiURL);
			parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("admin_id", AppConfig.shopId));	//아이디값 입력.
			parameters.add(new BasicNameValuePair("type", "get_setting_data"));

			cache = new PrefStore(activity);
			userId = cache.get("PREF_USER_ID", "");
			
			// A missing user id is sent as an empty string; Base64 of zero bytes is itself empty,
			// so the server gets an empty user_id.
			if(userId == null || userId.length() == 0) {
				userId = "";
			}
			
			// NO_WRAP keeps the encoded id on a single line with no trailing newline; getBytes
			// uses the platform default charset.
			parameters.add(new BasicNameValuePair("user_id", Base64.encodeToString(userId.getBytes(), Base64.NO_WRAP)));
			
			String result = api.post(apiURL, 2, parameters);
			AppUtils.log(AppUtils.LogLevel.ERROR, ">>>> member <<<<<<" + result);
			
			if(result != null) {
				try {
					JSONObject jObj = new JSONObject(result);			//서버 결과값 총정보
					// Boolean.valueOf treats "true" in any letter case as true and every other
					// string as false. A missing "result" key throws and goes to the catch below.
					success = Boolean.valueOf(jObj.getString("result"));
					
					// api json 데이터 받기.
					JSONObject sObj = jObj.getJSONObject("data");		//서버 결과값 데이터 정보.

					if(sObj != null) {
						// The quotes make indexOf match the key as it appears in the raw JSON
						// text, not the bare word inside some value.
						String[] path = {
								"\"back_path\"",
								"\"forward_path\"",
								"\"delivery_path\"",
								"\"invite_path\"",
								"\"review_path\"",
								"\"push_path\"",
								"\"menu_path\"",
								"\"home_path\"",
								"\"mypage_path\"",
								"\"basket_path\"",
								"\"refresh_path\"",
								"\"custom_menu_1_path\"",
								"\"custom_menu_2_path\"",
								"\"custom_menu_3_path\"",
								"\"custom_menu_4_path\"",
								"\"custom_menu_5_path\"",
								"\"custom_menu_6_path\"",
								"\"custom_menu_7_path\"",
								"\"custom_menu_8_path\"",
								"\"custom_menu_9_path\"",
								"\"custom_menu_10_path\"",
								"\"category_path\"",
								"\"scrap_path\""
						};
						
						// 응답 문자열에서 각 path 키가 나타나는 위치
						final Map<String, Integer> infos = new HashMap<String, Integer>();
						
						// Records where each quoted key first occurs in the raw response. If the
						// quoted home_path key starts at character 120, infos maps it to 120; keys
						// absent from the text get no entry.
						for(int i = 0;i < path.length;i++) {
							final int j = result.indexOf(path[i]);
							
							if(j > -1) {
								infos.put(path[i], j);
							}
						}
						
						PathIndexStore.getInstance().setPathIndexes(infos);
						
						// Each getString in this run of reads is mandatory. If any key is missing,
						// JSONException goes to the catch before AppConfig.settings is replaced.
						// getString also turns numbers and booleans into their text.
						String baroption = sObj.getString("use_barcode");
						String reviewoption = sObj.getString("use_simple_review");
						String pushColor = sObj.getString("push_color");
						String introAndroid = sObj.getString("intro_android");
						String push_benefit = sObj.getString("push_benefit");
						String push_receive_day = sObj.getString("push_receive_day");
						String invitationBenefit = sObj.getString("invitation_benefit");
						String usePopup = sObj.getString("use_popup");
						String popupImage = sObj.getString("popup_image");
						String popupLink = sObj.getString("popup_link");
						String isInvitation = sObj.getString("is_invitation");
						String server = sObj.getString("server");
						String isJoin = sObj.getString("is_join");
						String back_path = sObj.getString("back_path");
						String forward_path = sObj.getString("forward_path");
						String delivery_path = sObj.getString("delivery_path");
						String invite_path = sObj.getString("invite_path");
						String review_path = sObj.getString("review_path");
						String push_path = sObj.getString("push_path");
						String menu_path = sObj.getString("menu_path");
						String password_rule = sObj.getString("password_rule");
						String update_date = sObj.getString("update_date");
						String home_path = sObj.getString("home_path");
						String category_path = sObj.getString("category_path");
						String mypage_path = sObj.getString("mypage_path");
						String basket_path = sObj.getString("basket_path");
						String use_back_btn = sObj.getString("use_back_btn");
						String use_forward_btn = sObj.getString("use_forward_btn");
						String use_home_btn = sObj.getString("use_home_btn");
						String use_category_btn = sObj.getString("use_category_btn");
						String use_mypage_btn = sObj.getString("use_mypage_btn");
						String use_basket_btn = sObj.getString("use_basket_btn");
						String use_delivery_btn = sObj.getString("use_delivery_btn");
						String use_invite_btn = sObj.getString("use_invite_btn");
						String use_review_btn = sObj.getString("use_review_btn");
						String use_push_btn = sObj.getString("use_push_btn");
						String use_menu_btn = sObj.getString("use_menu_btn");
						String endDate = sObj.getString("enddate");
						String authType = sObj.getString("auth_type");
						String menuColor = sObj.getString("menu_color");
						String shopName = sObj.getString("shopname");
						// Stored inverted: an absent key leaves effectSlide true, and a true value
						// makes it false. getBoolean also accepts the strings "true" and "false".
						boolean hasOption = sObj.has("not_effect_slide");
						boolean effectSlide = true;
						
						if(hasOption) {
							effectSlide = !sObj.getBoolean("not_effect_slide");
						}
						
						String useLimitNoImg = "N";
						
						if(sObj.has("use_limit_noimg")) {
							useLimitNoImg = sObj.getString("use_limit_noimg");
						}

						String useScrapBtn = null;
						String scrapPath = null;

						if(!sObj.isNull(AppConfig.keyScrapButton)) {
							useScrapBtn = sObj.getString("use_scrap_btn");
						}

						if(!sObj.isNull(AppConfig.keyScrapPath)) {
							scrapPath = sObj.getString("scrap_path");
						}

						// isNull is true both for an absent key and for JSON null, so either case
						// takes the default after the colon.
						String shopNotice = !sObj.isNull(AppConfig.keyShopNotice)? sObj.getString(AppConfig.keyShopNotice) : "";
						String extraInfo = !sObj.isNull(AppConfig.keyExtraInfo)? sObj.getString(AppConfig.keyExtraInfo) : "";
						
						String android_version = !sObj.isNull("android_version") ? sObj.getString("android_version") : "1.0.0";
						
						String freeShop = !sObj.isNull("free_shop") ? sObj.getString("free_shop") : "false";
						boolean isIntroEnabled = !sObj.isNull(AppConfig.keyIntroEnabled)? sObj.getBoolean(AppConfig.keyIntroEnabled) : true;
						String useInvitation = !sObj.isNull("use_invitation") ? sObj.getString("use_invitation"):"";
						String introMode = !sObj.isNull(AppConfig.keyIntroMode) ? sObj.getString(AppConfig.keyIntroMode):"YES";
						String adminYn = !sObj.isNull(AppConfig.keyAdminYn) ? sObj.getString(AppConfig.keyAdminYn):"Y";
						String menuTitle = !sObj.isNull(AppConfig.keyMenuTitle) ? sObj.getString(AppConfig.keyMenuTitle):"false";
						String hasFooter = !sObj.isNull(AppConfig.keyHasFooter)? sObj.getString(AppConfig.keyHasFooter) : "false";
						String couponUse = !sObj.isNull(AppConfig.keyCouponUse)? sObj.getString(AppConfig.keyCouponUse) : "false";
						String eventUse = !sObj.isNull(AppConfig.keyEventUse)? sObj.getString(AppConfig.keyEventUse) : "false";
						String memberMenu = !sObj.isNull(AppConfig.keyMemberMenu)? sObj.getString(AppConfig.keyMemberMenu) : "false";
						String loginUse = !sObj.isNull(AppConfig.keyLoginUse)? sObj.getString(AppConfig.keyLoginUse) : "false";
						String pointUse = !sObj.isNull(AppConfig.keyPointUse)? sObj.getString(AppConfig.keyPointUse) : "false";
						String benefitUse = !sObj.isNull(AppConfig.keyBenefitUse)? sObj.getString(AppConfig.keyBenefitUse) : "false";
						String newsUse = !sObj.isNull(AppConfig.keyNewsUse)? sObj.getString(AppConfig.keyNewsUse) : "false";
						String reviewUse = !sObj.isNull(AppConfig.keyReviewUse)? sObj.getString(AppConfig.keyReviewUse) : "false";
						String quickMenu = !sObj.isNull(AppConfig.keyQuickMenu)? sObj.getString(AppConfig.keyQuickMenu) : "false";
						
						JSONObject iObj = null;
						
						if(!sObj.isNull(AppConfig.keyExtraJson)) {
							iObj = sObj.getJSONObject(AppConfig.keyExtraJson);
						}

						String bottomDisplay = "Y";

						if(!sObj.isNull(AppConfig.keyBottomDisplay)) {
							bottomDisplay = sObj.getString(AppConfig.keyBottomDisplay);
						}
						
						String locationUse = "false";
						
						if(!sObj.isNull(AppConfig.keyLocationUse)) {
							locationUse = sObj.getString(AppConfig.keyLocationUse);
						}
						
						String introTime = "2";
						
						// The default "2" goes only into the settings map. The pref is written
						// only when the server sends a value, so a value cached by an earlier run
						// survives an absent field, and loadIntroImage checks that pref for "0".
						if(sObj.isNull(AppConfig.keyIntroTime)) {
							introTime = "2";
						} else {
							introTime = sObj.getString(AppConfig.keyIntroTime);
							cache.put("PREF_INTRO_TIME", introTime);
						}
						
						String disappearMode = "DISAPPEAR";
						
						if(!sObj.isNull(AppConfig.keyDisappearMode)) {
							disappearMode = sObj.getString(AppConfig.keyDisappearMode);
						}
						
						JSONObject toolObj = !sObj.isNull(AppConfig.keyTooltipJson)? sObj.getJSONObject(AppConfig.keyTooltipJson) : null;
						
						// Must run before PREF_BOTTOM_DISPLAY is overwritten on the next line:
						// when the bottom display value differs from the stored one (default "Y"),
						// PREF_TOOLTIP is reset to false.
						if(!(cache.get("PREF_BOTTOM_DISPLAY", "Y").equals(bottomDisplay))) {
							cache.putBoolean("PREF_TOOLTIP", false);
						}
						
						cache.put("PREF_BOTTOM_DISPLAY", bottomDisplay);
						
						// Slots 0 to 9 of the shared CustomMenuManager are written only when the
						// extra JSON object is present, and each slot only when its flag string is
						// exactly "true".
						CustomMenuManager cm = CustomMenuManager.getInstance();								//커스텀 메뉴 등록.
						CustomMenuManager.ButtonItem ci = cm.newItem();
						
						if(iObj != null) {
							// 앞 항목에서 읽은 값은 다음 항목의 기본값으로 이어진다.
							String imgBtn = null;
							String linkBtn = null;
							String nameBtn = null;
							
							// The slot is written whenever its flag is "true", even without an
							// image. The item then keeps whatever newItem gave it, so a bare item
							// replaces the slot.
							if(hasFooter.equals("true"))
							{
								if(!iObj.isNull(AppConfig.keyBarcodeImage))
									imgBtn = iObj.getString(AppConfig.keyBarcodeImage);
								if(!iObj.isNull(AppConfig.keyBarcodeText))
									nameBtn = iObj.getString(AppConfig.keyBarcodeText);
								// Button links are read from the top-level data object, while
								// images and texts come from the extra JSON object.
								if(!sObj.isNull(AppConfig.keyBarcodeLink))
									linkBtn = sObj.getString(AppConfig.keyBarcodeLink);

								if(imgBtn != null && imgBtn.length() > 0)
								{
									ci.image = imgBtn;
									ci.text = nameBtn;
									ci.link = linkBtn;
								}

								cm.setItem(0, ci);
							}

							// A fresh item is made before each flag test, so no item object is
							// shared between slots. Slots whose flag isn't "true" are left as they
							// were.
							ci = cm.newItem();
							// Each remaining slot repeats the slot-0 pattern with its own flag
							// string and key constants, and uses its item index as the slot
							// number.
							if(couponUse.equals("true"))
							{
								if(!iObj.isNull(AppConfig.keyEventImage))
									imgBtn = iObj.getString(AppConfig.keyEventImage);
								if(!iObj.isNull(AppConfig.keyEventText))
									nameBtn = iObj.getString(AppConfig.keyEventText);
								if(!sObj.isNull(AppConfig.keyEventLink))
									linkBtn = sObj.getString(AppConfig.keyEventLink);

								if(imgBtn != null && imgBtn.length() > 0)
								{
									ci.image = imgBtn;
									ci.text = nameBtn;
									ci.link = linkBtn;
								}

								cm.setItem(1, ci);
							}

							ci = cm.newItem();
							if(eventUse.equals("true"))
							{
								if(!iObj.isNull(AppConfig.keyReserveImage))
									imgBtn = iObj.getString(AppConfig.keyReserveImage);
								if(!iObj.isNull(AppConfig.keyReserveText))
									nameBtn = iObj.getString(AppConfig.keyReserveText);
								if(!sObj.isNull(AppConfig.keyReserveLink))
									linkBtn = sObj.getString(AppConfig.keyReserveLink);

								if(imgBtn != null && imgBtn.length() > 0)
								{
									ci.image = imgBtn;
									ci.text = nameBtn;
									ci.link = linkBtn;
								}

								cm.setItem(2, ci);
							}

							ci = cm.newItem();
							if(memberMenu.equals("true"))
							{
								if(!iObj.isNull(AppConfig.keyPointImage))
									imgBtn = iObj.getString(AppConfig.keyPointImage);
								if(!iObj.isNull(AppConfig.keyPointText))
									nameBtn = iObj.getString(AppConfig.keyPointText);
								if(!sObj.isNull(AppConfig.keyPointLink))
									linkBtn = sObj.getString(AppConfig.keyPointLink);

								if(imgBtn != null && imgBtn.length() > 0)
								{
									ci.image = imgBtn;
									ci.text = nameBtn;
									ci.link = linkBtn;
								}

								cm.setItem(3, ci);
							}

							ci = cm.newItem();
							if(loginUse.equals("true"))
							{
								if(!iObj.isNull(AppConfig.keyCouponImage))
									imgBtn = iObj.getString(AppConfig.keyCouponImage);
								if(!iObj.isNull(AppConfig.keyCouponText))
									nameBtn = iObj.getString(AppConfig.keyCouponText);
								if(!sObj.isNull(AppConfig.keyCouponLink))
									linkBtn = sObj.getString(AppConfig.keyCouponLink);

								if(imgBtn != null && imgBtn.length() > 0)
								{
									ci.image = imgBtn;
									ci.text = nameBtn;
									ci.link = linkBtn;
								}

								cm.setItem(4, ci);
							}

							ci = cm.newItem();
							if(pointUse.equals("true"))
							{
								if(!iObj.isNull(AppConfig.keyEmoneyImage))
									imgBtn = iObj.getString(AppConfig.keyEmoneyImage);
								if(!iObj.isNull(AppConfig.keyEmoneyText))
									nameBtn = iObj.getString(AppConfig.keyEmoneyText);
								if(!sObj.isNull(AppConfig.keyEmoneyLink))
									linkBtn = sObj.getString(AppConfig.keyEmoneyLink);

								if(imgBtn != null && imgBtn.length() > 0)
								{
									ci.image = imgBtn;
									ci.text = nameBtn;
									ci.link = linkBtn;
								}

								cm.setItem(5, ci);
							}

							ci = cm.newItem();
							if(benefitUse.equals("true"))
							{
								if(!iObj.isNull(AppConfig.keyBenefitImage))
									imgBtn = iObj.getString(AppConfig.keyBenefitImage);
								if(!iObj.isNull(AppConfig.keyBenefitText))
									nameBtn = iObj.getString(AppConfig.keyBenefitText);
								if(!sObj.isNull(AppConfig.keyBenefitLink))
									linkBtn = sObj.getString(AppConfig.keyBenefitLink);

								if(imgBtn != null && imgBtn.length() > 0)
								{
									ci.image = imgBtn;
									ci.text = nameBtn;
									ci.link = linkBtn;
								}

								cm.setItem(6, ci);
							}

							ci = cm.newItem();
							if(newsUse.equals("true"))
							{
								if(!iObj.isNull(AppConfig.keyChildLoginImage))
									imgBtn = iObj.getString(AppConfig.keyChildLoginImage);
								if(!iObj.isNull(AppConfig.keyChildLoginText))
									nameBtn = iObj.getString(AppConfig.keyChildLoginText);
								if(!sObj.isNull(AppConfig.keyChildLoginLink))
									linkBtn = sObj.getString(AppConfig.keyChildLoginLink);

								if(imgBtn != null && imgBtn.length() > 0)
								{
									ci.image = imgBtn;
									ci.text = nameBtn;
									ci.link = linkBtn;
								}

								cm.setItem(7, ci);
							}

							ci = cm.newItem();
							if(reviewUse.equals("true"))
							{
								if(!iObj.isNull(AppConfig.keyInviteImage))
									imgBtn = iObj.getString(AppConfig.keyInviteImage);
								if(!iObj.isNull(AppConfig.keyInviteText))
									nameBtn = iObj.getString(AppConfig.keyInviteText);
								if(!sObj.isNull(AppConfig.keyInviteLink))
									linkBtn = sObj.getString(AppConfig.keyInviteLink);

								if(imgBtn != null && imgBtn.length() > 0)
								{
									ci.image = imgBtn;
									ci.text = nameBtn;
									ci.link = linkBtn;
								}

								cm.setItem(8, ci);
							}

							ci = cm.newItem();
							if(quickMenu.equals("true"))
							{
								if(!iObj.isNull(AppConfig.keyJoinImage))
									imgBtn = iObj.getString(AppConfig.keyJoinImage);
								if(!iObj.isNull(AppConfig.keyJoinText))
									nameBtn = iObj.getString(AppConfig.keyJoinText);
								if(!sObj.isNull(AppConfig.keyJoinLink))
									linkBtn = sObj.getString(AppConfig.keyJoinLink);

								if(imgBtn != null && imgBtn.length() > 0)
								{
									ci.image = imgBtn;
									ci.text = nameBtn;
									ci.link = linkBtn;
								}

								cm.setItem(9, ci);
							}
						}

						// When the response leaves them out or null, buttons 1 to 3 default to "N"
						// and button 4 to an empty string.
						String tmpBar1 = "N";
						String tmpBar2 = "N";
						String tmpBar3 = "N";
						String tmpBar4 = "";

						if (!sObj.isNull(AppConfig.keyBottomButton1)) {
							tmpBar1 = sObj.getString(AppConfig.keyBottomButton1);
						}

						if (!sObj.isNull(AppConfig.keyBottomButton2)) {
							tmpBar2 = sObj.getString(AppConfig.keyBottomButton2);
						}

						if (!sObj.isNull(AppConfig.keyBottomButton3)) {
							tmpBar3 = sObj.getString(AppConfig.keyBottomButton3);
						}

						if (!sObj.isNull(AppConfig.keyBottomButton4)) {
							tmpBar4 = sObj.getString(AppConfig.keyBottomButton4);
						}

						String alimStep = "false";
						if (!sObj.isNull(AppConfig.keyAlimStep)) {
							alimStep = sObj.getString(AppConfig.keyAlimStep);
						}

						String alimCouponFlag = "false";
						if (!sObj.isNull(AppConfig.keyAlimCouponFlag)) {
							alimCouponFlag = sObj.getString(AppConfig.keyAlimCouponFlag);
						}

						String alimEventFlag = "false";
						if (!sObj.isNull(AppConfig.keyAlimEventFlag)) {
							alimEventFlag = sObj.getString(AppConfig.keyAlimEventFlag);
						}

						String alimLocationFlag = "false";
						if (!sObj.isNull(AppConfig.keyAlimLocation)) {
							alimLocationFlag = sObj.getString(AppConfig.keyAlimLocation);
						}
						String alimMemberFlag = "false";
						if (!sObj.isNull(AppConfig.keyAlimMember)) {
							alimMemberFlag = sObj.getString(AppConfig.keyAlimMember);
						}
						String alimThemeFlag = "N";
						if (!sObj.isNull(AppConfig.keyAlimTheme)) {
							alimThemeFlag = sObj.getString(AppConfig.keyAlimTheme);
						}

						// Without a log URL in the response, the listed sample shop ids get
						// "logapp1" and every other shop id keeps null, which is still stored in
						// the map.
						String logUrl = null;
						if (!sObj.isNull(AppConfig.keyLogUrl)) {
							logUrl = sObj.getString(AppConfig.keyLogUrl);
						} else {
							if (AppConfig.shopId.equals("sampleshop01") || AppConfig.shopId.equals("sampleshop02")
									|| AppConfig.shopId.equals("sampleshop03")
									|| AppConfig.shopId.equals("sampleshop04")
									|| AppConfig.shopId.equals("sampleshop05") || AppConfig.shopId.equals("sampleshop06")
									|| AppConfig.shopId.equals("sampleshop07")
									|| AppConfig.shopId.equals("sampleshop08")
									|| AppConfig.shopId.equals("sampleshop09")
									|| AppConfig.shopId.equals("sampleshop10")
									|| AppConfig.shopId.equals("sampleshop11")) {
								logUrl = "logapp1";
							}
						}

						String loginType = "DEFAULT";
						if (!sObj.isNull(AppConfig.keyLoginType)) {
							loginType = sObj.getString(AppConfig.keyLoginType);
						}
						
						String animationType = "Y";
						if (!sObj.isNull(AppConfig.keyAnimationType)) {
							animationType = sObj.getString(AppConfig.keyAnimationType);
						}

						String transitionType = "HALF";
						if (!sObj.isNull(AppConfig.keyTransitionType)) {
							transitionType = sObj.getString(AppConfig.keyTransitionType);
						}

						String categoryType = "shop_category";
						if (!sObj.isNull(AppConfig.keyCategoryType)) {
							categoryType = sObj.getString(AppConfig.keyCategoryType);
						}
						
						// 인증번호 사용여부
						String authRequired = "N";
						if(!sObj.isNull(AppConfig.keyAuthRequired)) {
							authRequired = sObj.getString(AppConfig.keyAuthRequired);
						}
						
						// 인증번호
						String authCode = "";
						// An empty auth code here makes the comparison with the stored code
						// further down skip itself.
						if(!sObj.isNull(AppConfig.keyAuthCode)) { 
							authCode = sObj.getString(AppConfig.keyAuthCode);
						}
						
						String customUrl1 = null, customUrl2 = null, customUrl3 = null, customUrl4 = null, customUrl5 = null;
						
						if(!sObj.isNull(AppConfig.keyCustomUrl1)) {
							customUrl1 = sObj.getString(AppConfig.keyCustomUrl1);
						}
						
						if(!sObj.isNull(AppConfig.keyCustomUrl2)) {
							customUrl2 = sObj.getString(AppConfig.keyCustomUrl2);
						}
						
						if(!sObj.isNull(AppConfig.keyCustomUrl3)) {
							customUrl3 = sObj.getString(AppConfig.keyCustomUrl3);
						}
						
						if(!sObj.isNull(AppConfig.keyCustomUrl4)) {
							customUrl4 = sObj.getString(AppConfig.keyCustomUrl4);
						}
						
						if(!sObj.isNull(AppConfig.keyCustomUrl5)) {
							customUrl5 = sObj.getString(AppConfig.keyCustomUrl5);
						}
						
						String homeUrl = null;
						
						if(!sObj.isNull(AppConfig.keyHomeUrl)) {
							homeUrl = sObj.getString(AppConfig.keyHomeUrl);
						}
						
						JSONObject homeExtra = null;
						
						if(!sObj.isNull(AppConfig.keyHomeExtra)) {
							homeExtra = sObj.getJSONObject(AppConfig.keyHomeExtra);
						}
						
						String noticeUrl = null, noticeTitle = null, noticeText = null;
						
						if(!sObj.isNull(AppConfig.keyNoticeUrl)) {
							noticeUrl = sObj.getString(AppConfig.keyNoticeUrl);
						}
						
						if(!sObj.isNull(AppConfig.keyNoticeTitle)) {
							noticeTitle = sObj.getString(AppConfig.keyNoticeTitle);
						}
						
						if(!sObj.isNull(AppConfig.keyNoticeText)) {
							noticeText = sObj.getString(AppConfig.keyNoticeText);
						}
						
						JSONArray noticeList = null;
						
						if(!sObj.isNull(AppConfig.keyNoticeList)) {
							noticeList = sObj.getJSONArray(AppConfig.keyNoticeList);
						}
						
						String pushUrl = null, pushTitle = null;
						
						if(!sObj.isNull(AppConfig.keyPushUrl)) {
							pushUrl = sObj.getString(AppConfig.keyPushUrl);
						}
						
						if(!sObj.isNull(AppConfig.keyPushTitle)) {
							pushTitle = sObj.getString(AppConfig.keyPushTitle);
						}
						
						String smsAuthType = null;
						
						if(!sObj.isNull(AppConfig.keySmsAuthType)) {
							smsAuthType = sObj.getString(AppConfig.keySmsAuthType);
						}
						
						String country = !sObj.isNull(AppConfig.keyCountry)? sObj.getString(AppConfig.keyCountry) : null;
						String language = !sObj.isNull(AppConfig.keyLanguage)? sObj.getString(AppConfig.keyLanguage) : "kr";
						
						// A new map replaces the old one instead of being cleared, so code still
						// holding the previous map keeps the old values. Keys with null values are
						// inserted too, since HashMap accepts nulls.
						AppConfig.settings = new HashMap<String, String>();
						AppConfig.settings.put(AppConfig.keyUseBarcode, baroption);
						AppConfig.settings.put(AppConfig.keyUseSimpleReview, reviewoption);
						AppConfig.settings.put(AppConfig.keyPushColor, pushColor);
						AppConfig.settings.put(AppConfig.keyPushReceiveDay, String.valueOf(push_receive_day));
						AppConfig.settings.put(AppConfig.keyUsePopup, String.valueOf(usePopup));
						AppConfig.settings.put(AppConfig.keyPopupImage, String.valueOf(popupImage));
						AppConfig.settings.put(AppConfig.keyPopupLink, String.valueOf(popupLink));
						AppConfig.settings.put(AppConfig.keyIntroAndroid, String.valueOf(introAndroid));
						AppConfig.settings.put(AppConfig.keyPushBenefit, String.valueOf(push_benefit));
						AppConfig.settings.put(AppConfig.keyInvitationBenefit, String.valueOf(invitationBenefit));
						AppConfig.settings.put(AppConfig.keyIsInvitation, isInvitation);
						AppConfig.settings.put(AppConfig.keyServer, server);
						AppConfig.settings.put(AppConfig.keyIsJoin, isJoin);
						AppConfig.settings.put(AppConfig.keyBackPath, back_path);
						AppConfig.settings.put(AppConfig.keyForwardPath, forward_path);
						AppConfig.settings.put(AppConfig.keyDeliveryPath, delivery_path);
						AppConfig.settings.put(AppConfig.keyInvitePath, invite_path);
						AppConfig.settings.put(AppConfig.keyReviewPath, review_path);
						AppConfig.settings.put(AppConfig.keyPushPath, push_path);
						AppConfig.settings.put(AppConfig.keyMenuPath, menu_path);
						AppConfig.settings.put(AppConfig.keyPasswordRule, password_rule);
						AppConfig.settings.put(AppConfig.keyUpdateDate, update_date); 		// 이미지 업데이트 날짜.
						AppConfig.settings.put(AppConfig.keyHomePath, home_path);
						AppConfig.settings.put(AppConfig.keyCategoryPath, category_path);
						AppConfig.settings.put(AppConfig.keyMypagePath, mypage_path);
						AppConfig.settings.put(AppConfig.keyBasketPath, basket_path);
						AppConfig.settings.put(AppConfig.keyUseBackBtn, use_back_btn);
						AppConfig.settings.put(AppConfig.keyUseForwardBtn, use_forward_btn);
						AppConfig.settings.put(AppConfig.keyUseHomeBtn, use_home_btn);
						AppConfig.settings.put(AppConfig.keyUseCategoryBtn, use_category_btn);
						AppConfig.settings.put(AppConfig.keyUseMypageBtn, use_mypage_btn);
						AppConfig.settings.put(AppConfig.keyUseBasketBtn, use_basket_btn);
						AppConfig.settings.put(AppConfig.keyUseDeliveryBtn, use_delivery_btn);
						AppConfig.settings.put(AppConfig.keyUseInviteBtn, use_invite_btn);
						AppConfig.settings.put(AppConfig.keyUseReviewBtn, use_review_btn);
						AppConfig.settings.put(AppConfig.keyUsePushBtn, use_push_btn);
						AppConfig.settings.put(AppConfig.keyUseMenuBtn, use_menu_btn);
						AppConfig.settings.put(AppConfig.keyEndDate, endDate);
						AppConfig.settings.put(AppConfig.keyAuthType, authType);
						AppConfig.settings.put(AppConfig.keyMenuColor, menuColor);
						AppConfig.settings.put(AppConfig.keyShopName, shopName);
						AppConfig.settings.put(AppConfig.keyAndroidVersion, android_version);
						AppConfig.settings.put(AppConfig.keyFreeShop, freeShop);
						AppConfig.settings.put(AppConfig.keyIntroEnabled, String.valueOf(isIntroEnabled));
						AppConfig.settings.put(AppConfig.keyUseInvitation, useInvitation);
						AppConfig.settings.put(AppConfig.keyAdminYn, adminYn);
						AppConfig.settings.put(AppConfig.keyIntroMode, introMode);
						AppConfig.settings.put(AppConfig.keyMenuTitle, menuTitle);
						AppConfig.settings.put(AppConfig.keyShopNotice, shopNotice);
						AppConfig.settings.put(AppConfig.keyExtraInfo, extraInfo);
						AppConfig.settings.put(AppConfig.keyBottomButton1, tmpBar1);
						AppConfig.settings.put(AppConfig.keyBottomButton2, tmpBar2);
						AppConfig.settings.put(AppConfig.keyBottomButton3, tmpBar3);
						AppConfig.settings.put(AppConfig.keyBottomDisplay, bottomDisplay);
						AppConfig.settings.put(AppConfig.keyScrapButton, useScrapBtn);
						AppConfig.settings.put(AppConfig.keyScrapPath, scrapPath);
						AppConfig.settings.put(AppConfig.keyBottomButton4, tmpBar4);
						AppConfig.settings.put(AppConfig.keyAlimStep, alimStep);
						AppConfig.settings.put(AppConfig.keyAlimCouponFlag, alimCouponFlag);
						AppConfig.settings.put(AppConfig.keyAlimEventFlag, alimEventFlag);
						AppConfig.settings.put(AppConfig.keyAlimLocation, alimLocationFlag);
						AppConfig.settings.put(AppConfig.keyAlimMember, alimMemberFlag);
						AppConfig.settings.put(AppConfig.keyAlimTheme, alimThemeFlag);
						AppConfig.settings.put(AppConfig.keyLogUrl, logUrl);
						AppConfig.settings.put(AppConfig.keyLoginType, loginType);
						AppConfig.settings.put(AppConfig.keyAnimationType, animationType);
						AppConfig.settings.put(AppConfig.keyTransitionType, transitionType);
						AppConfig.settings.put(AppConfig.keyCategoryType, categoryType);
						AppConfig.settings.put(AppConfig.keyAuthRequired, authRequired);	// 인증번호 사용여부
						AppConfig.settings.put(AppConfig.keyAuthCode, authCode); // 인증번호
						AppConfig.settings.put(AppConfig.keyUseLimitNoImg, useLimitNoImg);
						AppConfig.settings.put(AppConfig.keyLocationUse, locationUse);
						AppConfig.settings.put(AppConfig.keyIntroTime, introTime);
						AppConfig.settings.put(AppConfig.keyDisappearMode, disappearMode);

						AppConfig.settings.put(AppConfig.keyCustomUrl1, customUrl1);
						// The first custom URL is also copied into the ALIM_ON_USEYN pref, null
						// included.
						cache.put("ALIM_ON_USEYN", customUrl1);
						AppConfig.settings.put(AppConfig.keyCustomUrl2, customUrl2);
						AppConfig.settings.put(AppConfig.keyCustomUrl3, customUrl3);
						AppConfig.settings.put(AppConfig.keyCustomUrl4, customUrl4);
						AppConfig.settings.put(AppConfig.keyCustomUrl5, customUrl5);

						// Stored as the text "true" or "false" and holds effectSlide, the inverse
						// of the received not_effect_slide.
						AppConfig.settings.put(AppConfig.keyNotEffectSlide, Boolean.toString(effectSlide));

						// Only when free_shop is "false" is the shop list read. getString returns
						// an array value as its JSON text, which is parsed again and re-serialized
						// into imageListJson for loadIntroImage. A parse failure only prints the
						// trace and leaves imageListJson as it was.
						if(freeShop.equals("false")) {
							if(!sObj.isNull(AppConfig.keyShopList)) {
								String shopListString = sObj.getString(AppConfig.keyShopList);
								
								if(shopListString != null) {
									try {
										JSONArray shopListArray = new JSONArray(shopListString);
										imageListJson = shopListArray.toString();
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						}
						
						// Tooltip, home extra and notice list keys are added only when present.
						// homeUrl, notice and push values are put even when null, so those keys
						// always exist after a successful parse.
						if(toolObj != null) {
							AppConfig.settings.put(AppConfig.keyTooltipJson, toolObj.toString());
						}
						
						AppConfig.settings.put(AppConfig.keyHomeUrl, homeUrl);
						
						if(homeExtra != null) {
							AppConfig.settings.put(AppConfig.keyHomeExtra, homeExtra.toString());
						}
						
						AppConfig.settings.put(AppConfig.keyNoticeUrl, noticeUrl);
						AppConfig.settings.put(AppConfig.keyNoticeTitle, noticeTitle);
						AppConfig.settings.put(AppConfig.keyNoticeText, noticeText);
						
						if(noticeList != null) {
							AppConfig.settings.put(AppConfig.keyNoticeList, noticeList.toString());
						}
						
						AppConfig.settings.put(AppConfig.keyPushUrl, pushUrl);
						AppConfig.settings.put(AppConfig.keyPushTitle, pushTitle);
						
						//*****************************************************************************************************************************
						//무료몰인경우 basic으로 처리.
						//*****************************************************************************************************************************
						if(freeShop.equals("false")) 
						{
							// A free_shop value other than "false" forces the SMS auth type to
							// "basic"; otherwise the response value, possibly null, is stored.
							AppConfig.settings.put(AppConfig.keySmsAuthType, smsAuthType);
						} 
						else 
						{
							AppConfig.settings.put(AppConfig.keySmsAuthType, "basic");
						}
						
						// Free shops get country "N" with the response language. A paid shop with
						// country "N" has its language forced to "kr". Otherwise both come from
						// the response, so country may be null, and language defaults to "kr" when
						// absent.
						if(!freeShop.equals("false")) {
							AppConfig.settings.put(AppConfig.keyCountry, "N");
							AppConfig.settings.put(AppConfig.keyLanguage, language);
						} else if(country != null && country.equals("N")) {
							AppConfig.settings.put(AppConfig.keyCountry, country);
							AppConfig.settings.put(AppConfig.keyLanguage, "kr");
						} else {
							AppConfig.settings.put(AppConfig.keyCountry, country);
							AppConfig.settings.put(AppConfig.keyLanguage, language);
						}

						String mGetAuthCode = AppUtils.getAuthCode(activity);
						// Both log lines print only "null" or "****", never the codes themselves.
						AppUtils.log(AppUtils.LogLevel.ERROR, "mGetAuthCode : " + (mGetAuthCode == null ? "null" : "****"));
						AppUtils.log(AppUtils.LogLevel.ERROR, "AppConfig.CHECKAUTHCODE : " + (AppConfig.settings.get(AppConfig.keyAuthCode) == null ? "null" : "****"));

						// No stored code, or an empty code from the server, skips the comparison
						// and loading continues normally.
						if(mGetAuthCode != null)
						{
							// 인증번호 사용유무 확인 (Y,N)
							if(!authCode.isEmpty()) {									
								/* 저장되어 있는 authCode 값과 API 를 통하여 넘어오는 authCode 값 비교. */
								if(mGetAuthCode.equals(AppConfig.settings.get(AppConfig.keyAuthCode))) {
									AppUtils.log(AppUtils.LogLevel.ERROR, "인증키와 동일함.");
								} else {
									// 인증번호에 문제가 있을 경우의 처리.
									AppUtils.log(AppUtils.LogLevel.ERROR, "인증키에 문제가 있음!");
									// On a mismatch, domainStatus becomes "403" and state "8888".
									// Since they now differ, onPostExecute takes its outer else
									// branch and, matching "403" with "8888", sends message 8888.
									// The saved domain is cleared so the next run doesn't reuse
									// it.
									AppConfig.domainStatus = "403";
									state = "8888";
									success = false;
									resultCode = "9999";
									cache.put("PREF_NEW_DOMAIN", null);
									return success;
								}									
							} else {
								AppUtils.log(AppUtils.LogLevel.ERROR, "인증키가 비어있음.");
							}
						}
					}
				} catch (Exception e) {
					// With a stored domain, a parse failure clears it and sets state "9999" with
					// domainStatus "403". resolveDomain still runs on the next line and may
					// overwrite state and success.
					if(newDomain) {
						state = "9999";
						AppConfig.domainStatus = "403";
						success = false;
						cache.put("PREF_NEW_DOMAIN", null);
					}
					
					e.printStackTrace();
					// Runs for every parse failure, so any response that isn't the expected JSON,
					// such as an HTML page, leads to a domain lookup.
					resolveDomain(api, result, cache);
				}
			} else {
				// A body run with state "403" means domainStatus is also "403". A null response
				// then ends with state "9999", so onPostExecute's else branch sends 9999 without
				// another domain lookup.
				if(state.equals("403")) {
					state = "9999";
					return success;
				} else {
					// A stored domain that yields no response is cleared and reported as failure
					// (domainStatus "403", state "9999", then message 9999). With no stored
					// domain, resolveDomain is tried instead.
					if(newDomain) {
						AppConfig.domainStatus = "403";
						state = "9999";
						success = false;
						cache.put("PREF_NEW_DOMAIN", null);
					} else {
						resolveDomain(api, result, cache);
					}
					
					return success;
				}
			}
		}
		return success;
	}

	public boolean isBlocked() {
		return blocked;
	}
	
	/**
	 * Runs on the UI thread with doInBackground's return value, after dismissing the dialog shown
	 * in onPreExecute.
	 */
	@Override
	protected void onPostExecute(Boolean result) {//UI쓰레드에서 작동. doInBackground에서 사용하지 못함.
		//프로그레스 다이얼로그 없애주기
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		
		if(state.equals(AppConfig.domainStatus)) {
			// Both a true result and a non-null settings map are needed; either missing leads to
			// the retry-or-fail branch below.
			if(AppConfig.settings != null && result) {
				blocked = true;
				
				Calendar cal = Calendar.getInstance();

				int year = cal.get(Calendar.YEAR);
				int month = cal.get(Calendar.MONTH);
				int day = cal.get(Calendar.DAY_OF_MONTH);

				// Calendar.MONTH counts from 0, so the increment turns index 2 into month 3, which
				// padding makes "03". Days below 10 are padded the same way, giving an eight-digit
				// year, month, day string.
				month++;
				String monthStr;

				if(month < 10) {
					monthStr = "0" + String.valueOf(month);
				} else {
					monthStr = String.valueOf(month);
				}

				String dayStr;
				if(day < 10) {
					dayStr = "0" + String.valueOf(day);
				} else {
					dayStr = String.valueOf(day);
				}

				String curdate = String.valueOf(year) + monthStr + dayStr;
				String enddate = AppConfig.settings.get(AppConfig.keyEndDate);
				// Removing the hyphens puts the end date in the same eight-digit form as curdate
				// before comparing.
				enddate = enddate.replace("-", "");

				// 현재 날짜와 app 종료 날짜 비교.
				boolean isfull = true;
				long comparedate = AppUtils.compareDate(curdate, enddate);

				// A negative compareDate result shows a dialog whose OK button finishes the
				// activity; blocked stays true on this path.
				if(comparedate < 0)
					isfull = false;

				if(!isfull) {

					View.OnClickListener listener = new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							switch(v.getId()) {
								case R.id.commonAlertDialog_okLayout:
									AppUtils.dismissDialog();
									activity.finish();
									break;
							}
						}
					};

					Dialog alert = AppUtils.createAlertDialog(activity, "어플 서비스 이용에 제한이 있습니다.\n쇼핑몰 고객센터로 문의 주세요.", listener, true);
					alert.show();
				} else {
					String version = "";
					
					try {
						PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
						version = pInfo.versionName;
						// The installed versionName is saved to AppConfig.appVersion and checked
						// against android_version from the response, which defaults to "1.0.0"
						// when absent.
						AppConfig.appVersion = version;

						// app 설정 info에서 가져온 버전과 현재 버전 비교.
						boolean updateNeeded = AppUtils.needsUpdate(version, AppConfig.settings.get(AppConfig.keyAndroidVersion));
						
						if(updateNeeded) { // 업데이트가 필요하면 구글마켓으로 이동.
							// When an update is needed, OK opens this package's store page through
							// a market: URI and then finishes the activity.
							blocked = false;

							View.OnClickListener listener = new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									switch(v.getId())
									{
										case R.id.commonAlertDialog_okLayout:
											AppUtils.dismissDialog();
											Intent intent = new Intent(Intent.ACTION_VIEW);
											intent.setData(Uri.parse("market://details?id="+activity.getPackageName()));
											activity.startActivity(intent);
											activity.finish();
											break;
									}
								}
							};
							String alertMessage = activity.getString(R.string.version_txt);
							Dialog alert = AppUtils.createAlertDialog(activity, alertMessage, listener, true);
							alert.show();
						} else {		//구글마켓 이동 X
							// Message 1 goes out before the intro work; message 0 is sent only on
							// the path where the image update date is unchanged.
							messageHandler.sendEmptyMessage(1);
							
							PrefStore cache = new PrefStore(activity);

							String localDate;
							String uploadDate;

							localDate = cache.get("PREF_IMGUPLOADDATE_VALUE", "");
							uploadDate = AppConfig.settings.get(AppConfig.keyUpdateDate);

							// A different stored date counts as changed, including the default ""
							// on first run or a null update date. The changed path evicts the
							// intro image from both image loader caches, deletes files under the
							// cache directory, saves the new date and starts ImageSyncTask with
							// the same handler.
							if(localDate.equals(uploadDate)) {
								loadIntroImage(cache);
								String autoLogin = cache.get("PREF_AUTOLOGIN_VALUE", "");
								AppUtils.log(AppUtils.LogLevel.ERROR, "mAutoLogin :" + autoLogin);
								
								messageHandler.sendEmptyMessage(0);
							} else {
								MemoryCacheUtils.removeFromCache(AppConfig.settings.get(AppConfig.keyIntroAndroid), ImageLoader.getInstance().getMemoryCache());
								DiskCacheUtils.removeFromCache(AppConfig.settings.get(AppConfig.keyIntroAndroid), ImageLoader.getInstance().getDiskCache());
								
								// goNext runs here before loadIntroImage, which may call it again
								// on its fallback paths.
								AppUtils.goNext(activity);
								loadIntroImage(cache);
								deleteDir(null);								// 캐시 데이터 삭제 하기.
								
								cache.put("PREF_IMGUPLOADDATE_VALUE", AppConfig.settings.get(AppConfig.keyUpdateDate));
								ImageSyncTask imageSyncTask = new ImageSyncTask(activity, messageHandler);
								imageSyncTask.execute();
							}
						}
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				}				
			} else {
				// With forbiddenCode 403, a new task is started with the current domainStatus so
				// its request runs again. Any other code clears blocked and sends 9999.
				if(AppConfig.forbiddenCode == 403) {
					SettingsLoadTask settingsLoadTask = new SettingsLoadTask(activity, introImage, messageHandler, AppConfig.domainStatus);
					settingsLoadTask.execute();
				} else {
					blocked = false;
					messageHandler.sendEmptyMessage(9999);
				}
			}
		} else {
			// After resolveDomain succeeds on a first attempt, domainStatus is still "0" while
			// state is "403". The new task therefore runs with state "0" and reads the domain just
			// saved in PREF_NEW_DOMAIN.
			if(AppConfig.domainStatus.equals("0") && state.equals("403")) {
				new SettingsLoadTask(activity, introImage, messageHandler, AppConfig.domainStatus).execute();
			}
			
			blocked = false;
			
			// Failure messages are sent only when domainStatus is "403". For other combinations,
			// such as domainStatus "0" with state "9999", this branch sends no message.
			if(AppConfig.domainStatus.equals("403") && state.equals("9999")) {
				messageHandler.sendEmptyMessage(9999);
			}
			
			if(AppConfig.domainStatus.equals("403") && state.equals("8888")) {
				messageHandler.sendEmptyMessage(8888);
			}
		}
		
		isBlocked();
	}

	@Override
	protected void onPreExecute() {
		//프로그레스 다이얼로그
		if (progressDialog != null) {
			// Dismisses a dialog still held by this task before creating another, so only one is
			// referenced through the field.
			progressDialog.dismiss();
		}
		
		// The dialog is shown before doInBackground starts and dismissed at the top of
		// onPostExecute; both of its text arguments are empty strings.
		progressDialog = LoadingDialog.show(activity,
				"",
				"",
				true,
				false,
				null);
	}
}
