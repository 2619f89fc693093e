/*
 * Loads the settings' Android intro image and every URL in the stored PREF_INTRO_RANDOM_IMGARRAY
 * JSON array through the shared ImageLoader on a background thread. When all have been tried, it
 * sends message 0 to the given MessageHandler on the main thread.
 */
package app.common;

import android.app.Activity;
import android.os.AsyncTask;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavalio.powerapp.softener.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * After a new update_date has cleared the image caches (SettingsLoadTask), loads the settings' intro
 * images into the caches again, then sends the handler message 0.
 */
public class ImageSyncTask extends AsyncTask<Void, Void, Void> {
	private Activity activity;
	private MainActivity.MessageHandler messageHandler;

	public ImageSyncTask(Activity activity, MainActivity.MessageHandler messageHandler) {
		this.activity = activity;
		this.messageHandler = messageHandler;
	}

	@Override
	protected Void doInBackground(Void... params) {
		List<String> urls = new ArrayList<String>();
		// The intro URL goes first; a missing settings key adds null, which the loop below skips.
		urls.add(AppConfig.settings.get(AppConfig.keyIntroAndroid));

		String json = new PrefStore(activity).get("PREF_INTRO_RANDOM_IMGARRAY", null);

		if(json != null) {
			try {
				JSONArray objs = new JSONArray(json);

				for(int i = 0;i < objs.length();i++) {
					urls.add(objs.getString(i));
				}
			} catch(JSONException e) {
				// A bad array keeps the URLs read before the failing entry, so the loading still
				// goes on.
				e.printStackTrace();
			}
		}

		for(String url : urls) {
			if(url != null && url.length() > 0) {
				// loadImageSync blocks until the image is in hand, which is why it runs in
				// doInBackground; the returned bitmap is not kept.
				ImageLoader.getInstance().loadImageSync(url, AppUtils.imageOptions());
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		messageHandler.sendEmptyMessage(0);
	}
}
