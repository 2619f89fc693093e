package app.common;

import java.util.Map;

/**
 * Keeps where each "xxx_path" key stands in the settings answer (SettingsLoadTask).
 */
public class PathIndexStore {
	private static final PathIndexStore instance = new PathIndexStore();

	private Map<String, Integer> pathIndexes;

	public static PathIndexStore getInstance() {
		return instance;
	}

	public void setPathIndexes(Map<String, Integer> pathIndexes) {
		// The map is kept by reference, not copied, and a later call replaces it.
		this.pathIndexes = pathIndexes;
	}
}
