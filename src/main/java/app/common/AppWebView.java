package app.common;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/** The app's web view. */
public class AppWebView extends WebView {

	public AppWebView(Context context) {
		super(context);
	}

	public AppWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Goes back to the page before a link that was handed to another app or a download. */
	public void restorePreviousPage() {
		// With no history entry to go back to, the view simply stays on the current page.
		if (canGoBack()) {
			goBack();
		}
	}
}
