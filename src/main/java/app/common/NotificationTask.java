/*
 * Posts a GET_PUSH_BENEFIT form with the shop id, the Base64 user id and the push key given to
 * execute, then reads the boolean "result" of the JSON reply. Only a true result sends what=0,
 * arg1=id, arg2=position to the handler. setResultHandler must be called before a true result
 * arrives.
 */
package app.common;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the shop's server for the benefit of one saved push (execute(pushKey)); when it is granted,
 * sends the result handler what=0, arg1=the push's database id, arg2=its list position.
 */
public class NotificationTask extends AsyncTask<String, Void, Boolean> {
	private Context context;
	private int id;
	private int position;
	private Handler handler;

	public NotificationTask(Context context, int id, int position) {
		this.context = context;
		this.id = id;
		this.position = position;
	}

	public void setResultHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		String userId = new PrefStore(context).getString("PREF_USER_ID", "");

		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("admin_id", AppConfig.shopId));
		param.add(new BasicNameValuePair("type", "GET_PUSH_BENEFIT"));
		// Example: a stored user id "abc" is sent as "YWJj"; NO_WRAP keeps the value on a single
		// line.
		param.add(new BasicNameValuePair("user_id", Base64.encodeToString(userId.getBytes(), Base64.NO_WRAP)));
		param.add(new BasicNameValuePair("push_id", params[0]));

		String rst = new ApiClient().post(AppConfig.baseUrl + "/list/API/powerapp_info.html", 2, param);
		// A null body means the request failed; it counts as not granted.
		if (rst == null) return false;
		try {
			// A reply that is not JSON, or has no boolean "result", throws JSONException and is
			// also treated as not granted.
			return new JSONObject(rst).getBoolean("result");
		} catch (JSONException e) {
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean granted) {
		if (granted) {
			// obtainMessage packs the two ints as arg1 and arg2, so the receiver needs no extra
			// object.
			handler.sendMessage(handler.obtainMessage(0, id, position));
		}
	}
}
