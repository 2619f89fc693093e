package app.common;

import android.content.Context;

/** Shows the stored badge count (PREF_BADGE_COUNT) on the launcher icon again. */
public class BadgeHelper {

	public static void refresh(Context context) {
		// A count that was never stored is shown as 0.
		AppUtils.setBadgeCount(context, new PrefStore(context).getInt("PREF_BADGE_COUNT", 0));
	}
}
