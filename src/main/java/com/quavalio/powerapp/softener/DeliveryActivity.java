/*
 * Shows delivery records in a WebView: the page loads with the saved locale as a query parameter,
 * and each time a page finishes loading, a background task posts the user id, a date range and an
 * encrypted device key to the server. The response's "data" array is passed as JSON to the page's
 * insertData function. If no array is obtained, a native alert is shown instead. The page's
 * JavaScript alert and confirm calls appear as native dialogs, and the shared alert fields record
 * which alert is open.
 */
package com.quavalio.powerapp.softener;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.common.AesCipher;
import app.common.ApiClient;
import app.common.AppConfig;
import app.common.AppUtils;
import app.common.LoadingDialog;
import app.common.PrefStore;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryActivity extends Activity{
	
	private WebView webView;
	/**
	 * onCreate appends "?country=" and the locale before loading.
	 */
	private String deliveryUrl = "https://push.example/api/delivery/delivery.html";
	/**
	 * Text of the last received data array, set in onPostExecute and placed verbatim into the
	 * insertData call; while still null, string concatenation writes the literal null into that
	 * call.
	 */
	private String deliveryJson;
	
	/**
	 * Set true when an alert dialog is shown and back to false by its OK click, both for page
	 * alerts and for the no-data alert.
	 */
	private boolean alertShowing = false;
	private Dialog alertDialog = null;
	private String alertMessage = null;
	private JsResult pendingJsResult = null;
	private View.OnClickListener alertClickListener = null;
	
	/**
	 * Receives the result of each evaluated script and only logs it.
	 */
	private ValueCallback<String> jsLogCallback = new ValueCallback<String>() {
		@Override
		public void onReceiveValue(String param) {
			AppUtils.log(AppUtils.LogLevel.DEBUG, "mValueCallback onReceiveValue : " + param);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_blank);
		
		webView = (WebView)findViewById(R.id.mWebView);
		// JavaScript must be on for the page to run the insertData call made after loading.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(final WebView view, String url) {
				super.onPageFinished(view, url);
				// The task is created per finished page load and evaluates its script in the
				// WebView that reported the load.
				new DeliveryDataTask(DeliveryActivity.this, view).execute();
			}
		});
		
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				alertClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						switch (view.getId()) {
							case R.id.commonAlertDialog_okLayout:
								AppUtils.dismissDialog();

								result.confirm();
								alertShowing = false;
								break;

							default:
								break;
						}
					}
				};
				alertMessage = message;
				alertDialog = AppUtils.createAlertDialog(DeliveryActivity.this, alertMessage, alertClickListener, true);
				alertShowing = true;
				alertDialog.show();
				return true;
			};
			
			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				View.OnClickListener confirmCickListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						switch (view.getId()) {
							case R.id.commonConfirmDialog_okLayout:
								AppUtils.dismissDialog();
								result.confirm();
								break;
							case R.id.commonConfirmDialog_cancelLayout:
								AppUtils.dismissDialog();
								result.cancel();
								break;
							default:
								break;
						}
					}
				};
				AppUtils.createConfirmDialog(DeliveryActivity.this, message, confirmCickListener, true).show();
				return true;
			};
			
		});
		
		PrefStore pref = new PrefStore(this);
		String locale = pref.getString("PREF_SAVED_LOCALE", null);
		// With no saved locale the page is requested as "...delivery.html?country=kr".
		if(locale == null){
			locale = "kr";
		}
		
		deliveryUrl = deliveryUrl + "?country=" + locale;
		
		webView.loadUrl(deliveryUrl);
	}


	/**
	 * doInBackground fills the response fields off the UI thread, then onPostExecute reads them on
	 * the UI thread; the returned list is the empty resultList.
	 */
	private class DeliveryDataTask extends AsyncTask<Void, Void, ArrayList<String>> {
		
		private DeliveryActivity activity;
		private DeliveryActivity activityRef;
		private LoadingDialog progressDialog;
		private WebView webView;
		
		private Boolean resultFlag;
		private String resultMessage;
		private String dataString;
		private JSONArray dataArray;
		
		private ArrayList<String> resultList = new ArrayList<String>();
		
		public DeliveryDataTask(DeliveryActivity activity, WebView webView) {
			this.activity = activity;
			this.activityRef = activity;
			this.webView = webView;
		}
		
		@Override
		protected ArrayList<String> doInBackground(Void... params) {
			resultFlag = false;
			resultMessage = "";
			
			ApiClient apiClient = new ApiClient();
			
			// An unset user id becomes "", which encodes to an empty string.
			String encodedUserId = new PrefStore(activity).getString("PREF_USER_ID", "");
			byte[] data = encodedUserId.getBytes();
			// Base64.DEFAULT adds line breaks, so the non-demo branch strips "\n" before
			// sending; the demo branch sends the value as encoded.
			encodedUserId = Base64.encodeToString(data, Base64.DEFAULT);
			
			// The first three entries are joined into the start date below.
			ArrayList<String> arrRecentDates = AppUtils.getRecentDates(3);
			Calendar c = Calendar.getInstance();
			int ye = c.get(Calendar.YEAR);
			int mo = c.get(Calendar.MONTH);
			int da = c.get(Calendar.DATE);
			String strMo = "";
			String strDa = "";
			// Calendar.MONTH is zero-based
			if(String.valueOf(mo+1).length() == 1){
				strMo = "0" + String.valueOf(mo+1);
			}else{
				strMo = "" + String.valueOf(mo+1);
			}
			
			if(String.valueOf(da).length() == 1){
				strDa = "0" + String.valueOf(da);
			}else{
				strDa = "" + String.valueOf(da);
			}
			
			// If encryption throws, each handler only prints the trace, so key keeps the
			// unencrypted device id plus suffix.
			String key = AppUtils.getDeviceId(activityRef) + "|make_delivery";
			try {
				key = AesCipher.encrypt(key, "YOUR_AES_KEY");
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
			}
			
			// Today's date as yyyymmdd, matching the start date's format.
			String endDate = String.valueOf(ye) + strMo + strDa;
			String startDate = arrRecentDates.get(0) + arrRecentDates.get(1) + arrRecentDates.get(2);//yyyymmdd
			
			
			String requestUrl = AppConfig.baseUrl + "/list/API/powerapp_info.html";
			String responseBody;
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// The demo branch sends a fixed admin id, no m_key, and the user id with its line
			// breaks.
			if(AppConfig.isDemo){
				nameValuePairs.add(new BasicNameValuePair("admin_id", "demo_admin"));
				nameValuePairs.add(new BasicNameValuePair("type", "find_delivery"));
				nameValuePairs.add(new BasicNameValuePair("user_id", encodedUserId));
				nameValuePairs.add(new BasicNameValuePair("start_date", startDate));
				nameValuePairs.add(new BasicNameValuePair("end_date", endDate));
			}else {
				nameValuePairs.add(new BasicNameValuePair("admin_id", AppConfig.shopId));
				nameValuePairs.add(new BasicNameValuePair("type", "find_delivery"));
				nameValuePairs.add(new BasicNameValuePair("user_id", encodedUserId.replace("\n", "")));
				nameValuePairs.add(new BasicNameValuePair("start_date", startDate));
				nameValuePairs.add(new BasicNameValuePair("end_date", endDate));
				// The encrypted key's newlines are stripped the same way as the user id.
				nameValuePairs.add(new BasicNameValuePair("m_key", key.replace("\n", "")));
			}
			
			responseBody = apiClient.post(requestUrl, 2, nameValuePairs);
			// A null response leaves dataArray null, which sends onPostExecute down the no-data
			// path.
			if(responseBody != null){
				try {
					JSONObject jsonObj = new JSONObject(responseBody);
					// Boolean.valueOf yields true only for the text "true", ignoring case.
					resultFlag = Boolean.valueOf(jsonObj.getString("result"));
					resultMessage = jsonObj.getString("msg");
					// If "result", "msg" or "data" is missing, getString throws before dataArray
					// is assigned, so it stays null.
					dataString = jsonObj.getString("data");
					dataArray = (JSONArray) jsonObj.get("data");
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				resultFlag = false;
			}
			
			return resultList;
		}
		
		@Override
		protected void onPostExecute(ArrayList<String> result) {
			
			// Null here covers a null response, a parse failure or a missing field.
			if(dataArray == null){
				// 배송 정보 없음 처리
				String jsFunction = "javascript:insertData(" + deliveryJson + ")";
				AppUtils.evaluateScript(webView, jsFunction, jsLogCallback);
				alertClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						switch (view.getId()) {
							case R.id.commonAlertDialog_okLayout:
								AppUtils.dismissDialog();
								alertShowing = false;
								break;

							default:
								break;
						}
					}
				};
				// This alert's OK click only closes the dialog; there is no JsResult to confirm.
				alertDialog = AppUtils.createAlertDialog(DeliveryActivity.this, "배송 정보가 없습니다.", alertClickListener, true);
				alertShowing = true;
				alertDialog.show();
			}else{
				// Kept in the activity field so the JSON text outlives this task.
				deliveryJson = dataArray.toString();

				String jsFunction = "javascript:insertData(" + deliveryJson + ")";
				AppUtils.evaluateScript(webView, jsFunction, jsLogCallback);
				
			}
			
			// The loading dialog stays up until the script has been sent and any alert created.
			if(progressDialog != null){
				progressDialog.dismiss();
			}
		}
		
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the loading dialog covers the whole
			// request.
			if(progressDialog != null){
				progressDialog.dismiss();
			}
			progressDialog = LoadingDialog.show(activityRef, "", "", true, false, null);
		}
		

	}

}
