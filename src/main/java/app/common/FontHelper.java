package app.common;

import android.content.Context;
import android.graphics.Typeface;

/** The app's fonts from its assets; TITLE_FONT is the icon font of the fontAwesome_* glyphs. */
public class FontHelper {
	public enum FontType { TITLE_FONT }

	private static Typeface titleFont;

	public static Typeface getTypeface(Context context, FontType type) {
		// The font is created once and shared, and type is ignored because TITLE_FONT is the only
		// font.
		if (titleFont == null) {
			titleFont = Typeface.createFromAsset(context.getAssets(), "fonts/fontawesome-webfont.ttf");
		}
		return titleFont;
	}
}
