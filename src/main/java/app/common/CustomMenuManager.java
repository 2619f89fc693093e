package app.common;

/**
 * Keeps the shop's ten custom menu buttons that SettingsLoadTask reads from the settings.
 */
public class CustomMenuManager {
	private static final CustomMenuManager instance = new CustomMenuManager();

	/**
	 * There are ten fixed slots, one per custom button, and a slot that is never set stays null.
	 */
	private final ButtonItem[] items = new ButtonItem[10];

	public static CustomMenuManager getInstance() {
		return instance;
	}

	public ButtonItem newItem() {
		return new ButtonItem();
	}

	public void setItem(int index, ButtonItem item) {
		// index must be 0 to 9; any other value throws ArrayIndexOutOfBoundsException.
		items[index] = item;
	}

	public static class ButtonItem {
		public String image;
		public String text;
		public String link;
	}
}
