package app.common;

/**
 * Holds the callback type for an action handed back to its screen.
 */
public interface ActionHost {
	/**
	 * Takes nothing and returns nothing; the screen that supplies it decides what the action
	 * means.
	 */
	interface ActionListener {
		void onAction();
	}
}
