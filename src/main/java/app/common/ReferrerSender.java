/*
 * Runs as its own Thread, so the blocking post stays off the main thread. run() posts a
 * set_referrer form with the shop id, the referrer, its type and the device id, and only logs the
 * answer.
 */
package app.common;

import android.content.Context;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends an install referrer (Play's, "powerapp_" stripped) or a deep link's referrer ("referrer_"
 * stripped) to the shop's server, off the main thread.
 */
public class ReferrerSender extends Thread {
	private Context context;
	private String referrer;
	private boolean install;

	public ReferrerSender(Context context, String referrer, boolean install) {
		this.context = context;
		this.referrer = referrer;
		this.install = install;
	}

	@Override
	public void run() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("admin_id", AppConfig.shopId));
		params.add(new BasicNameValuePair("type", "set_referrer"));
		params.add(new BasicNameValuePair("referrer", referrer));
		// The install flag picks the type: true sends "install", false sends "deeplink".
		params.add(new BasicNameValuePair("referrer_type", install ? "install" : "deeplink"));
		params.add(new BasicNameValuePair("device_id", AppUtils.getDeviceId(context)));

		String result = new ApiClient().post(AppConfig.baseUrl + "list/API/powerapp_info.html", 2, params);
		// result is null when the request failed; nothing is retried.
		AppUtils.log(AppUtils.LogLevel.DEBUG, "referrer sent : " + result);
	}
}
