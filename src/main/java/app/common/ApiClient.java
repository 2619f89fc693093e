/*
 * Sends a URL-encoded form as an HTTP POST and returns the response body read as UTF-8 text. Any
 * exception, including a connect or read timeout or an error status that makes getInputStream
 * throw, is logged and answered as null. post is the entry without a cookie; postForm can also
 * send a Cookie header.
 */
package app.common;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/** Posts form parameters and answers the response body, or null when the request fails. */
public class ApiClient {

	public ApiClient() {
	}

	/** method is always 2 (POST). */
	public String post(String url, int method, List<NameValuePair> params) {
		// The method argument is not read; every call posts.
		return postForm(url, params, null);
	}

	static String postForm(String url, List<NameValuePair> params, String cookie) {
		HttpURLConnection connection = null;
		try {
			StringBuilder body = new StringBuilder();
			for (NameValuePair param : params) {
				// Pairs are joined with '&', and each name and value is encoded as UTF-8. A null
				// value is sent as an empty one, so q="a b" and x=null give "q=a+b&x=".
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
			}
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Allows 10 s to connect and 15 s for each read.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(15000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			if (cookie != null) {
				connection.setRequestProperty("Cookie", cookie);
			}
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.toString().getBytes("UTF-8"));
			}
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream result = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1; ) {
					result.write(buffer, 0, n);
				}
				return result.toString("UTF-8");
			}
		} catch (Exception e) {
			AppUtils.log(AppUtils.LogLevel.ERROR, "post " + url + ": " + e);
			return null;
		} finally {
			// disconnect runs on success and on failure alike, after the body has been read or the
			// error logged.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
