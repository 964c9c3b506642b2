/*
 * Keeps a cookie store, the request method and the last answer's bytes across calls. goTo and
 * submitForm both go through request, which opens a connection, attaches stored cookies, writes
 * any form body, records the answer's cookies and reads the whole body into contents. The method
 * is shared state, so callers set it before each request. getContents and getContentsAsString
 * return the last answer until the next request replaces it.
 */
package org.ralsalor.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An HTTP client on HttpURLConnection, so the JVM's proxy setting applies. It sends back the
 * cookies the site sets, so a session lasts across requests. An answer of 4xx or 5xx throws
 * IOException.
 */
public class WebClient {

	/**
	 * The default CookieManager policy accepts cookies only from the server that sent the answer.
	 */
	private CookieManager cookies = new CookieManager();
	private String requestMethod = "GET";
	private byte[] contents;

	public void setRequestMethod(String requestMethod) {
		this.requestMethod = requestMethod;
	}

	public void goTo(String url) throws IOException {
		request(url, null);
	}

	public void submitForm(String url, Map<String, String> inputs) throws IOException {
		StringBuilder body = new StringBuilder();
		// Pairs are written in the map's iteration order, which a HashMap does not fix. Each key
		// and value is form-encoded, so "a & b" becomes "a+%26+b". A null value throws
		// NullPointerException.
		for (Map.Entry<String, String> input : inputs.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(input.getKey(), StandardCharsets.UTF_8));
			body.append('=');
			body.append(URLEncoder.encode(input.getValue(), StandardCharsets.UTF_8));
		}
		request(url, body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void request(String url, byte[] body) throws IOException {
		URI uri = URI.create(url);
		HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
		connection.setRequestMethod(requestMethod);
		// The Cookie list is empty when no stored cookie matches the URI, and then no header is
		// sent.
		List<String> cookie = cookies.get(uri, new HashMap<String, List<String>>()).get("Cookie");
		if (!cookie.isEmpty()) {
			connection.setRequestProperty("Cookie", String.join("; ", cookie));
		}
		if (body != null) {
			// Writing the body sends the request, so the method and headers have to be set before
			// this point.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
		}
		// Cookies are recorded before getInputStream, which throws on a 4xx or 5xx status. A
		// failed answer's cookies are therefore kept, while contents still holds the previous
		// answer.
		cookies.put(uri, connection.getHeaderFields());
		InputStream in = connection.getInputStream();
		contents = in.readAllBytes();
		in.close();
	}

	public byte[] getContents() {
		return contents;
	}

	public String getContentsAsString() {
		// Always decoded as UTF-8, whatever charset the answer declares. Before the first request,
		// contents is null and this throws NullPointerException.
		return new String(contents, StandardCharsets.UTF_8);
	}

}
