package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the old GCM client library's GCMBaseIntentService (the library ships it obfuscated
 * as com.google.android.gcm.a_2; it is not served). Hands a GCM registration or message intent to
 * the subclass: h = onRegistered, f = onMessage, e = onUnregistered, i = onError, b = getSenderIds.
 */
public abstract class a_2 extends IntentService {

	protected a_2() {
		super("GCMIntentService");
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
			String registrationId = intent.getStringExtra("registration_id");
			String unregistered = intent.getStringExtra("unregistered");
			String error = intent.getStringExtra("error");
			if (registrationId != null) {
				h(context, registrationId);
			} else if (unregistered != null) {
				e(context, unregistered);
			} else if (error != null) {
				i(context, error);
			}
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			f(context, intent);
		}
	}

	protected abstract void h(Context context, String registrationId);

	protected abstract void f(Context context, Intent intent);

	protected abstract void e(Context context, String registrationId);

	protected abstract void i(Context context, String errorId);

	protected abstract String[] b(Context context);
}
