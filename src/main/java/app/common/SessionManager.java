package app.common;

/** The app's session state: push history in front, login state, push on/off. */
public class SessionManager {
	private static final SessionManager instance = new SessionManager();

	private boolean foreground;
	private boolean loggedIn;
	private boolean loginRequested;

	public static SessionManager getInstance() {
		return instance;
	}

	/** Push on/off from the page: the PREF_ALIM_VALUE the push services read. */
	public void setPushEnabled(boolean enabled) {
		// The value is stored as the string Y or N, so reading this key with getBoolean would
		// throw. AppUtils.appContext must be set first.
		new PrefStore(AppUtils.appContext).putString("PREF_ALIM_VALUE", enabled ? "Y" : "N");
	}

	/** Whether the push history screen is in front. */
	public void setForeground(boolean foreground) {
		this.foreground = foreground;
	}

	public boolean isForeground() {
		return foreground;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public void setAutoLogin(boolean loggedIn) {
		// This is held only in memory, so the login state is false again whenever the process
		// restarts.
		this.loggedIn = loggedIn;
	}

	public boolean isLoginRequested() {
		return loginRequested;
	}

	public void setLoginRequested(boolean loginRequested) {
		this.loginRequested = loginRequested;
	}
}
