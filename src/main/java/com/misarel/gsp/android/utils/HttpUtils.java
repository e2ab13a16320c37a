/*
 * Fetches text, bytes or files over HTTP with Apache HttpClient, and posts form fields or raw
 * bytes. The request helpers, apart from newStringFromUrl and stringFromUrlWithoutCheck, go
 * through execute and then checkStatus. execute picks a client from CustomerSocketFactory for URLs
 * starting with "https", and otherwise a plain client routed through the proxy named by the
 * http.proxyHost and http.proxyPort system properties. checkStatus rejects replies that are not
 * 2xx, replies without a Content-Length header, and bodies of 10 MiB or more. parseQuery turns a
 * URL query string into a decoded map.
 */
package com.misarel.gsp.android.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpUtils {
	/**
	 * downloadFromUrl calls this after each chunk it writes to the file, except on the
	 * gzip-decompressing path.
	 */
	public interface ProgressListener {
		void update(long transfered, long total);
	}

	
	public static HttpHost getProxy(String type) {
		final String host = getProxyHost();
		final int port = getProxyPort();

		// A proxy is used only when the host property is non-empty and the port property parses to
		// a non-zero value.
		if (host.length() > 0 && port != 0) {
			return new HttpHost(host, port, type);
		}
		return null;
	}

	public static DefaultHttpClient getHttpsClient() throws IOException {
		return getHttpsClient(false);
	}

	private static DefaultHttpClient getHttpsClient(Boolean ignoreCertCheck)
			throws IOException {
		// A null client from the factory becomes an IOException, so callers never receive null.
		DefaultHttpClient httpClient = CustomerSocketFactory
				.getHttpsClient(ignoreCertCheck);
		if (httpClient == null)
			throw new IOException("can't get https SocketFactory");
		return httpClient;
	}

	public static DefaultHttpClient getHttpClient() {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		final HttpHost proxy = getProxy("http");
		if (proxy != null) {
			// When the system properties name a proxy, every request from this client is routed
			// through it.
			httpClient.getParams().setParameter("http.route.default-proxy",
					proxy);
		}
		return httpClient;
	}

	private static HttpResponse execute(HttpUriRequest request, String url)
			throws IOException {
		DefaultHttpClient httpClient;
		if (url.startsWith("https")) {
			httpClient = getHttpsClient();
		} else {
			httpClient = getHttpClient();
		}
		return httpClient.execute(request);
	}

	private static void checkStatus(HttpResponse resp) throws IOException {
		int statusCode = resp.getStatusLine().getStatusCode();
		if (statusCode < 200 || statusCode >= 300) {
			throw new IOException("Response status is " + statusCode
					+ ", not correct");
		}
		// A 2xx reply is still rejected here if it has no Content-Length header.
		Header length = resp.getFirstHeader("Content-Length");
		if (length == null) {
			throw new IOException("Response Content-Length not exist!");
		}
		HttpEntity entity = resp.getEntity();
		// 10 * 1024 * 1024 = 10485760 bytes, and a body of exactly that size already fails. An
		// entity that reports -1 as its length passes this test.
		if (entity != null && entity.getContentLength() >= 10 * 1024 * 1024) {
			throw new IOException("Response Content-Length too long");
		}

	}

	private static HttpResponse respFromUrl(String url) throws IOException {
		HttpGet httpget = new HttpGet(url);
		HttpResponse resp = execute(httpget, url);
		checkStatus(resp);
		return resp;
	}

	public static String stringFromUrl(String url) throws IOException {
		HttpResponse resp = respFromUrl(url);
		HttpEntity entity = resp.getEntity();
		if (entity == null) {
			// A reply with no entity yields an empty string rather than null.
			return "";
		}
		return EntityUtils.toString(entity);
	}

	/**
	 * Uses URLConnection directly, so neither the status, length and proxy handling of this class
	 * nor the HTTPS client selection applies. The bytes are collected in 1024-byte reads and
	 * decoded by ByteArrayOutputStream.toString() with the platform default charset.
	 */
	public static String newStringFromUrl(String url) throws IOException {
		URL entireUrl = new URL(url);
		URLConnection connection = entireUrl.openConnection();
		connection.connect();

		InputStream is = connection.getInputStream();
		byte[] buffer = new byte[1024];
		int length = 0;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		while ((length = is.read(buffer)) != -1) {
			baos.write(buffer, 0, length);
		}
		is.close();

		return baos.toString();
	}

	public static String stringFromUrlWithoutCheck(String url)
			throws IOException {
		HttpGet httpget = new HttpGet(url);
		// Uses the plain client whatever the URL scheme, and skips the Content-Length header check
		// while still enforcing the 2xx status and the 10 MiB limit.
		HttpResponse resp = getHttpClient().execute(httpget);
		int statusCode = resp.getStatusLine().getStatusCode();
		if (statusCode < 200 || statusCode >= 300) {
			throw new IOException("Response status is " + statusCode
					+ ", not correct");
		}
		if (resp.getEntity() != null && resp.getEntity().getContentLength() >= 10 * 1024 * 1024) {
			throw new IOException("Response Content-Length too long");
		}

		HttpEntity entity = resp.getEntity();
		if (entity == null) {
			return "";
		}

		return EntityUtils.toString(entity);
	}

	public static byte[] bytesFromUrl(String url) throws IOException {
		HttpResponse resp = respFromUrl(url);
		HttpEntity entity = resp.getEntity();
		if (entity == null) {
			return new byte[0];
		}
		return EntityUtils.toByteArray(entity);
	}

	private static HttpResponse respFromPost(String url,
			Map<String, String> params) throws IOException {
		HttpPost httppost = new HttpPost(url);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>(params.size());
		for (Map.Entry<String, String> entry : params.entrySet()) {
			nvps.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		// Each map entry becomes one URL-encoded form field, and the User-Agent header is set to
		// "AHC".
		httppost.setEntity(new UrlEncodedFormEntity(nvps));
		httppost.setHeader("User-Agent", "AHC");

		HttpResponse resp = execute(httppost, url);
		checkStatus(resp);
		return resp;
	}

	public static byte[] bytesFromPost(String url, Map<String, String> params)
			throws IOException {
		HttpResponse resp = respFromPost(url, params);
		return EntityUtils.toByteArray(resp.getEntity());
	}

	public static String stringFromPost(String url, Map<String, String> params)
			throws IOException {
		HttpResponse resp = respFromPost(url, params);
		return EntityUtils.toString(resp.getEntity());
	}

	private static HttpResponse respFromPost(String url, byte[] params)
			throws IOException {
		HttpPost httppost = new HttpPost(url);
		httppost.setEntity(new ByteArrayEntity(params));

		HttpResponse resp = execute(httppost, url);
		checkStatus(resp);
		return resp;
	}

	public static String stringFromPost(String url, String params)
			throws IOException {
		// The string is converted by StringUtils.getUtf8Bytes and sent as the raw request body.
		return stringFromPost(url, StringUtils.getUtf8Bytes(params));
	}

	public static String stringFromPost(String url, byte[] params)
			throws IOException {
		HttpResponse resp = respFromPost(url, params);
		return EntityUtils.toString(resp.getEntity());
	}

	public static byte[] bytesFromPost(String url, byte[] params)
			throws IOException {
		HttpResponse resp = respFromPost(url, params);
		return EntityUtils.toByteArray(resp.getEntity());
	}

	public static long downloadFromUrl(String url, String localfile)
			throws IOException {
		// The shorter overloads pass acceptGzip = false and no listener.
		return downloadFromUrl(url, localfile, false, null);
	}

	public static long downloadFromUrl(String url, String localfile,
			ProgressListener listener) throws IOException {
		return downloadFromUrl(url, localfile, false, listener);
	}

	public static long downloadFromUrl(String url, String localfile, boolean acceptGzip)
			throws IOException {
		return downloadFromUrl(url, localfile, acceptGzip, null);
	}
	
	public static long downloadFromUrl(String url, String localfile,
			boolean acceptGzip, ProgressListener listener) throws IOException {
		HttpGet httpget = new HttpGet(url);
		if (acceptGzip) {
			// Asking for gzip changes handling only if the server answers with Content-Encoding
			// gzip; otherwise the body is copied as received.
			httpget.addHeader("Accept-Encoding", "gzip");
		}
		HttpResponse resp = execute(httpget, url);
		checkStatus(resp);
		// The file is created or truncated only after checkStatus passes, so a rejected response
		// leaves an existing file untouched.
		FileOutputStream fileOutputStream = new FileOutputStream(localfile);
		HttpEntity recvEntity = resp.getEntity();
		if (acceptGzip) {
			Header contentEncoding = resp
					.getFirstHeader("Content-Encoding");
			if (contentEncoding != null
					&& contentEncoding.getValue().equalsIgnoreCase("gzip")) {
				InputStream io = resp.getEntity().getContent();
				GZIPInputStream gis = new GZIPInputStream(io);
				byte body[] = new byte[4096];
				int length = 0;
				// The decompressed data is copied in 4096-byte chunks, and this path never calls
				// the listener.
				while ((length = gis.read(body)) > 0)
					fileOutputStream.write(body, 0, length);

				gis.close();
				io.close();
			} else {
				InputStream inputStream = recvEntity.getContent();
				byte[] buffer = new byte[4096];
				long total = 0;
				int received = 0;
				while ((received = inputStream.read(buffer)) != -1) {
					fileOutputStream.write(buffer, 0, received);
					total += received;
					if(listener != null){
						// total is cumulative: for a 10000-byte body the calls report 4096, 8192
						// and then 10000 if each read fills the buffer, each paired with the same
						// Content-Length.
						listener.update(total, recvEntity.getContentLength());
					}
				}
			}
		} else {
			InputStream inputStream = recvEntity.getContent();
			byte[] buffer = new byte[4096];
			long total = 0;
			int received = 0;
			while ((received = inputStream.read(buffer)) != -1) {
				fileOutputStream.write(buffer, 0, received);
				total += received;
				if(listener != null){
					listener.update(total, recvEntity.getContentLength());
				}
			}
		}
		fileOutputStream.close();
		// Returns the entity's Content-Length, not the number of bytes written; for a gzip reply
		// that is the compressed size.
		return resp.getEntity().getContentLength();
	}

	public static String getProxyHost() {
		String host = System.getProperty("http.proxyHost");
		return host == null ? "" : host;
	}

	public static int getProxyPort() {
		String port = System.getProperty("http.proxyPort");
		// A missing or empty property gives 0, and a non-numeric value makes Integer.parseInt
		// throw NumberFormatException.
		return (port == null || port.length() <= 0) ? 0 : Integer
				.parseInt(port);
	}

	public static Map<String, String> parseQuery(String query) {
		// A null query gives null, not an empty map.
		if (query == null)
			return null;
		// For example, "a=1&b&c=x=y" gives a -> "1", b -> "" and c -> "x=y", because the split
		// limit of 2 keeps any later '=' in the value. A repeated key keeps its last value, and
		// both keys and values pass through StringUtils.urlDecodeUtf8.
		String pairs[] = query.split("&");
		Map<String, String> ret = new HashMap<String, String>(pairs.length);
		for (String pair : pairs) {
			String[] splits = pair.split("=", 2);
			ret.put(
					StringUtils.urlDecodeUtf8(splits[0]),
					splits.length > 1 ? StringUtils.urlDecodeUtf8(splits[1])
							: "");
		}
		return ret;
	}
}
