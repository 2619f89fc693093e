package app.common;

import org.apache.http.NameValuePair;

import java.util.List;

/** Posts form parameters with the web view's cookie; answers the body, or null when the request fails. */
public class CookieHttpClient {

	public CookieHttpClient() {
	}

	/** method is always 2 (POST); cookie may be null. */
	public String post(String url, int method, List<NameValuePair> params, String cookie) {
		// The method argument is ignored, so every call goes out as a form post.
		return ApiClient.postForm(url, params, cookie);
	}
}
