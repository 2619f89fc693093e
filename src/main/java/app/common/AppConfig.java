/*
 * Holds the app's shared configuration as static fields that other classes read and write
 * directly, with no locking or copying. AppUtils.checkConfig fills the shop fields from the
 * shipped properties after any shop.<key> system property has overridden them; settings is filled
 * from the server's answer. The string constants are the keys for both maps. Every field stays at
 * its default until filled, so readers must run after those steps. AppUtils.prepareSettings takes
 * a null baseUrl to mean the configuration has not been loaded yet.
 */
package app.common;

import java.util.HashMap;
import java.util.Map;

/**
 * The shop's configuration (filled from res/raw/shop_config.properties by AppUtils.checkConfig),
 * the server's settings (filled by SettingsLoadTask) and the keys both are read under.
 */
public final class AppConfig {
	// From the shipped configuration (keys = these field names)
	public static String shopId;
	/**
	 * Also serves as the loaded marker: prepareSettings loads the configuration only while this is
	 * null, and checkConfig sets it only after every check has passed.
	 */
	public static String baseUrl;
	/**
	 * Under the launcher, this and the next three addresses, like baseUrl, point at the local
	 * server through their shop.<key> system properties.
	 */
	public static String domainUrl;
	public static String domainUrlAlt;
	public static String siteUrl;
	public static String domainCheckUrl;
	/**
	 * Like every String field from shopId to userInfoUrl, checkConfig requires this to be present
	 * and non-empty, or it leaves all of AppConfig unchanged.
	 */
	public static String SENDER_ID;
	/**
	 * AppUtils.sendPushToken posts the token, the encrypted device id and the alert choice to this
	 * address.
	 */
	public static String pushTokenUrl;
	/**
	 * This field and the next three URLs are also required non-empty by checkConfig; the launcher
	 * points each at its own path on the local server.
	 */
	public static String pushStatsUrl;
	public static String pushStatsReceiverUrl;
	public static String pushHistoryEditUrl;
	public static String userInfoUrl;
	/**
	 * Parsed with Boolean.parseBoolean, so a missing key or any value other than "true" (case
	 * ignored) gives false.
	 */
	public static boolean isDemo;
	/** Every key of the shipped configuration (share/drawer flags, Kakao key, shop subdomain ...). */
	public static Map<String, String> configMap = new HashMap<String, String>();

	/** The server's settings (powerapp_info.html), under the key constants below. */
	public static Map<String, String> settings;

	public static String domainStatus = "0";
	public static int forbiddenCode;
	public static String appVersion;
	public static String userAgent;
	public static boolean INITVALUE;

	/**
	 * An intent action name; whatever sends it and whatever listens for it must use this exact
	 * string.
	 */
	public static final String NOTIFICATION_ACTION = "com.quavalio.powerapp.softener.noti.RECEIVED";

	// configMap keys
	public static final String DRAWER_ENABLED = "drawer_enabled";
	/**
	 * One of the eight configMap keys, with drawer_enabled and the ones that follow, that
	 * checkConfig requires to be present. Unlike the URL fields, they may be empty.
	 */
	public static final String KEY_KAKAO_APP_KEY = "kakao_app_key";
	public static final String KEY_SHOP_SUBDOMAIN = "shop_subdomain";
	/**
	 * The show_* values are kept as raw strings in configMap; checkConfig checks only that each
	 * one is present, not what it holds.
	 */
	public static final String KEY_SHOW_KAKAO = "show_kakao";
	public static final String KEY_SHOW_STORY = "show_story";
	public static final String KEY_SHOW_FACEBOOK = "show_facebook";
	public static final String KEY_SHOW_TWITTER = "show_twitter";
	public static final String KEY_SHOW_INSTA = "show_insta";

	// JSON fields of the settings answer / keys of settings
	public static final String keyAdminYn = "admin_yn";
	/**
	 * These constants are sorted by Java name; keep new ones in that order. The string, not the
	 * Java name, decides which JSON field and settings entry is read, so changing a string changes
	 * the lookup.
	 */
	public static final String keyAlimCouponFlag = "alim_coupon_flag";
	public static final String keyAlimEventFlag = "alim_event_flag";
	public static final String keyAlimLocation = "alim_location";
	public static final String keyAlimMember = "alim_member";
	public static final String keyAlimStep = "alim_step";
	public static final String keyAlimTheme = "alim_theme";
	public static final String keyAndroidVersion = "android_version";
	public static final String keyAnimationType = "animation_type";
	public static final String keyAuthCode = "auth_code";
	public static final String keyAuthRequired = "auth_required";
	public static final String keyAuthType = "auth_type";
	public static final String keyBackPath = "back_path";
	public static final String keyBarcodeImage = "barcode_image";
	public static final String keyBarcodeLink = "barcode_link";
	public static final String keyBarcodeText = "barcode_text";
	public static final String keyBasketPath = "basket_path";
	public static final String keyBenefitImage = "benefit_image";
	public static final String keyBenefitLink = "benefit_link";
	public static final String keyBenefitText = "benefit_text";
	public static final String keyBenefitUse = "benefit_use";
	/**
	 * The bottom buttons run from 1 to 4 and the custom URLs from 1 to 5; another slot would need
	 * a new constant.
	 */
	public static final String keyBottomButton1 = "bottom_button1";
	public static final String keyBottomButton2 = "bottom_button2";
	public static final String keyBottomButton3 = "bottom_button3";
	public static final String keyBottomButton4 = "bottom_button4";
	public static final String keyBottomDisplay = "bottom_display";
	public static final String keyCategoryPath = "category_path";
	public static final String keyCategoryType = "category_type";
	public static final String keyChildLoginImage = "child_login_image";
	public static final String keyChildLoginLink = "child_login_link";
	public static final String keyChildLoginText = "child_login_text";
	public static final String keyCountry = "country";
	public static final String keyCouponImage = "coupon_image";
	public static final String keyCouponLink = "coupon_link";
	public static final String keyCouponText = "coupon_text";
	public static final String keyCouponUse = "coupon_use";
	public static final String keyCustomUrl1 = "custom_url1";
	public static final String keyCustomUrl2 = "custom_url2";
	public static final String keyCustomUrl3 = "custom_url3";
	public static final String keyCustomUrl4 = "custom_url4";
	public static final String keyCustomUrl5 = "custom_url5";
	public static final String keyDeliveryPath = "delivery_path";
	public static final String keyDisappearMode = "disappear_mode";
	public static final String keyEmoneyImage = "emoney_image";
	public static final String keyEmoneyLink = "emoney_link";
	public static final String keyEmoneyText = "emoney_text";
	public static final String keyEndDate = "end_date";
	public static final String keyEventImage = "event_image";
	public static final String keyEventLink = "event_link";
	public static final String keyEventText = "event_text";
	public static final String keyEventUse = "event_use";
	public static final String keyExtraInfo = "extra_info";
	public static final String keyExtraJson = "extra_json";
	public static final String keyForwardPath = "forward_path";
	public static final String keyFreeShop = "free_shop";
	public static final String keyHasFooter = "has_footer";
	public static final String keyHomeExtra = "home_extra";
	public static final String keyHomePath = "home_path";
	public static final String keyHomeUrl = "home_url";
	public static final String keyIntroAndroid = "intro_android";
	public static final String keyIntroEnabled = "intro_enabled";
	public static final String keyIntroMode = "intro_mode";
	/**
	 * AppUtils.goNext reads this value as seconds, possibly fractional, and multiplies by 1000:
	 * "1.5" hides the intro after 1500 ms. A missing entry makes Double.parseDouble throw a
	 * NullPointerException.
	 */
	public static final String keyIntroTime = "intro_time";
	public static final String keyInvitationBenefit = "invitation_benefit";
	public static final String keyInviteImage = "invite_image";
	public static final String keyInviteLink = "invite_link";
	public static final String keyInvitePath = "invite_path";
	public static final String keyInviteText = "invite_text";
	public static final String keyIsInvitation = "is_invitation";
	public static final String keyIsJoin = "is_join";
	public static final String keyJoinImage = "join_image";
	public static final String keyJoinLink = "join_link";
	public static final String keyJoinText = "join_text";
	public static final String keyLanguage = "language";
	public static final String keyLocationUse = "location_use";
	public static final String keyLogUrl = "log_url";
	public static final String keyLoginType = "login_type";
	public static final String keyLoginUse = "login_use";
	public static final String keyMemberMenu = "member_menu";
	public static final String keyMenuColor = "menu_color";
	public static final String keyMenuPath = "menu_path";
	public static final String keyMenuTitle = "menu_title";
	public static final String keyMypagePath = "mypage_path";
	public static final String keyNewsUse = "news_use";
	public static final String keyNotEffectSlide = "not_effect_slide";
	public static final String keyNoticeList = "notice_list";
	public static final String keyNoticeText = "notice_text";
	public static final String keyNoticeTitle = "notice_title";
	public static final String keyNoticeUrl = "notice_url";
	public static final String keyPasswordRule = "password_rule";
	public static final String keyPointImage = "point_image";
	public static final String keyPointLink = "point_link";
	public static final String keyPointText = "point_text";
	public static final String keyPointUse = "point_use";
	public static final String keyPopupImage = "popup_image";
	public static final String keyPopupLink = "popup_link";
	public static final String keyPushBenefit = "push_benefit";
	public static final String keyPushColor = "push_color";
	public static final String keyPushPath = "push_path";
	public static final String keyPushReceiveDay = "push_receive_day";
	public static final String keyPushTitle = "push_title";
	public static final String keyPushUrl = "push_url";
	public static final String keyQuickMenu = "quick_menu";
	public static final String keyReserveImage = "reserve_image";
	public static final String keyReserveLink = "reserve_link";
	public static final String keyReserveText = "reserve_text";
	public static final String keyReviewPath = "review_path";
	public static final String keyReviewUse = "review_use";
	/**
	 * Its Java name breaks the keyUse... pattern of the other use_*_btn keys, so search by the
	 * string "use_scrap_btn" when tracing it.
	 */
	public static final String keyScrapButton = "use_scrap_btn";
	public static final String keyScrapPath = "scrap_path";
	public static final String keyServer = "server";
	public static final String keyShopList = "shop_list";
	public static final String keyShopName = "shop_name";
	public static final String keyShopNotice = "shop_notice";
	public static final String keySmsAuthType = "sms_auth_type";
	public static final String keyTooltipJson = "tooltip_json";
	public static final String keyTransitionType = "transition_type";
	public static final String keyUpdateDate = "update_date";
	public static final String keyUseBackBtn = "use_back_btn";
	public static final String keyUseBarcode = "use_barcode";
	public static final String keyUseBasketBtn = "use_basket_btn";
	public static final String keyUseCategoryBtn = "use_category_btn";
	public static final String keyUseDeliveryBtn = "use_delivery_btn";
	public static final String keyUseForwardBtn = "use_forward_btn";
	public static final String keyUseHomeBtn = "use_home_btn";
	public static final String keyUseInvitation = "use_invitation";
	public static final String keyUseInviteBtn = "use_invite_btn";
	public static final String keyUseLimitNoImg = "use_limit_no_img";
	public static final String keyUseMenuBtn = "use_menu_btn";
	public static final String keyUseMypageBtn = "use_mypage_btn";
	public static final String keyUsePopup = "use_popup";
	public static final String keyUsePushBtn = "use_push_btn";
	public static final String keyUseReviewBtn = "use_review_btn";
	/**
	 * The use_* keys here all sit together at the end because of the sort by Java name, not
	 * because of any grouping by screen.
	 */
	public static final String keyUseSimpleReview = "use_simple_review";
}
