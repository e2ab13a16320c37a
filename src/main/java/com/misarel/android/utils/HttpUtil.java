/*
 * Static HTTP helpers: blocking GET, form and raw-byte POST and file download share one lazily
 * built pooled client, while asyncGet and asyncPost run on a cached thread pool and hand results
 * back through MainActivityHolder.ACTIVITY.runOnGLThread. The proxy lives in the JVM system
 * properties http.proxyHost and http.proxyPort. The shared client reads them once, when first
 * built, so setProxy must run before the first request to affect it. downloadApk resumes into a
 * .tmp file with a Range header, reports throttled progress to its callback and a system
 * notification, follows redirects, and renames the file into place only after it passes a check.
 */
package com.misarel.android.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpHost;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.HttpVersion;
import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.conn.params.ConnRoutePNames;
import ch.boye.httpclientandroidlib.entity.ByteArrayEntity;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.impl.conn.PoolingClientConnectionManager;
import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.params.HttpParams;
import ch.boye.httpclientandroidlib.params.HttpProtocolParams;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.misarel.android.BaseActivity;
import com.misarel.android.MainActivityHolder;
import com.misarel.android.R;
import com.misarel.android.ZipExtractor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public class HttpUtil {
	/**
	 * Volatile so the double-checked locking in getHttpClient publishes a fully built client to
	 * other threads; null until the first request needs it.
	 */
	private static volatile HttpClient client;
	/**
	 * Unbounded cached pool: each asyncGet or asyncPost call gets a thread, new or reused, so many
	 * requests at once run in parallel.
	 */
	private static final ExecutorService tpool = Executors.newCachedThreadPool();

	/**
	 * Builds the shared client on first use with HTTP/1.1, UTF-8, a 30 s connect timeout and a 60
	 * s read timeout. The second null check inside the lock stops two racing threads from each
	 * building one.
	 */
	private static HttpClient getHttpClient() {
		if (client == null) {
			synchronized (HttpUtil.class) {
				if (client == null) {
					HttpParams params = new BasicHttpParams();
					// 设置连接超时和 Socket 超时
					HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
					HttpProtocolParams.setContentCharset(params, "UTF-8");
					HttpConnectionParams.setConnectionTimeout(params, 30000);
					HttpConnectionParams.setSoTimeout(params, 60000);
					// The proxy is captured only here, so later setProxy calls don't reach this
					// client; they reach only clients built afterwards, such as the one in
					// asyncPost.
					HttpHost proxy = getProxy();
					if (proxy != null) {
						params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
					}

					// The pooling manager lets the one client serve many threads at once. Each
					// response must be fully read or consumed to give its connection back, which
					// is why the error paths below call EntityUtils.consume.
					PoolingClientConnectionManager cm = new PoolingClientConnectionManager();
					// Max total connections: 100
					cm.setMaxTotal(100);
					// Default max connections per route: 20
					cm.setDefaultMaxPerRoute(20);

					client = new DefaultHttpClient(cm, params);
				}
			}
		}

		return client;
	}

	private static final String HTTP_PROXY_HOST = "http.proxyHost";
	private static final String HTTP_PROXY_PORT = "http.proxyPort";

	/**
	 * Returns a proxy only when the host is non-empty and the port is non-zero. For example, a
	 * host set with no port property gives port 0 and so no proxy.
	 */
	private static HttpHost getProxy() {
		String host = getProxyHost();
		int port = getProxyPort();
		if (host.length() > 0 && port != 0) {
			return new HttpHost(host, port);
		} else {
			return null;
		}
	}

	private static String getProxyHost() {
		String host = System.getProperty(HTTP_PROXY_HOST);
		return host == null ? "" : host;
	}

	private static int getProxyPort() {
		String portStr = System.getProperty(HTTP_PROXY_PORT);
		if (portStr == null || portStr.length() <= 0)
			return 0;
		// A non-numeric port value throws NumberFormatException out of getProxy, and so out of the
		// first request that builds the client.
		return Integer.parseInt(portStr);
	}

	public static void setProxy(String hostname, int port) {
		System.setProperty(HTTP_PROXY_HOST, hostname);
		System.setProperty(HTTP_PROXY_PORT, String.valueOf(port));
	}

	/**
	 * Parses "host:port": "proxy:8080" splits into ["proxy","8080"] and sets both properties.
	 * Null, a string without a colon or a blank host clears both, so getProxy then returns null.
	 * Text after a second colon is ignored.
	 */
	public static void setProxy(String proxy) {
		String[] hostAndPort = null;
		if (proxy != null) {
			hostAndPort = proxy.split(":");
		}
		if (hostAndPort != null && hostAndPort.length >= 2 && hostAndPort[0].trim().length() != 0) {
			HttpUtil.setProxy(hostAndPort[0], Integer.parseInt(hostAndPort[1]));
		} else {
			System.clearProperty(HTTP_PROXY_HOST);
			System.clearProperty(HTTP_PROXY_PORT);
		}
		Log.d("HttpUtil","Java proxy set to " + System.getProperty(HTTP_PROXY_HOST) + ":"
				+ System.getProperty(HTTP_PROXY_PORT));
	}

	/**
	 * Synchronous GET on the calling thread. A 204 yields "", any other 2xx yields the body
	 * decoded as UTF-8, and anything else releases the connection and throws IOException carrying
	 * the code.
	 */
	public static String get(String url) throws ClientProtocolException, IOException {
		HttpClient client = HttpUtil.getHttpClient();

		HttpGet get = new HttpGet(url);
		HttpResponse response = client.execute(get);
		int status = response.getStatusLine().getStatusCode();

		String res;
		if (status == 204) {
			res = "";
		} else if (status >= 200 && status < 300) {
			res = EntityUtils.toString(response.getEntity(), "UTF-8");
		} else {
			EntityUtils.consume(response.getEntity());
			throw new IOException("response code is " + status);
		}
		return res;
	}

	/**
	 * Sends params as a UTF-8 url-encoded form body; the status handling is the same as in get.
	 */
	public static String post(String url, NameValuePair... params) throws ClientProtocolException, IOException {
		HttpClient client = getHttpClient();

		// This sets the charset on the shared client's own params, so it stays set for every later
		// request made through that client.
		client.getParams().setParameter("http.protocol.content-charset", "UTF-8");

		HttpPost httpRequest = new HttpPost(url);
		httpRequest.setEntity(new UrlEncodedFormEntity(Arrays.asList(params), "UTF-8"));

		HttpResponse response = client.execute(httpRequest);
		int status = response.getStatusLine().getStatusCode();

		String res;
		if (status == 204) {
			res = "";
		} else if (status >= 200 && status < 300) {
			res = EntityUtils.toString(response.getEntity(), "UTF-8");
			return res;
		} else {
			EntityUtils.consume(response.getEntity());
			throw new IOException("response code is " + status);
		}

		return res;
	}
	
	/**
	 * Sends data as the raw body, with no content type set here; the status handling is the same
	 * as in get.
	 */
	public static String post(String url, byte[] data) throws ClientProtocolException, IOException {
		HttpClient client = getHttpClient();

		client.getParams().setParameter("http.protocol.content-charset", "UTF-8");

		HttpPost httpRequest = new HttpPost(url);
		httpRequest.setEntity(new ByteArrayEntity(data));

		HttpResponse response = client.execute(httpRequest);
		int status = response.getStatusLine().getStatusCode();

		String res;
		if (status == 204) {
			res = "";
		} else if (status >= 200 && status < 300) {
			res = EntityUtils.toString(response.getEntity(), "UTF-8");
			return res;
		} else {
			EntityUtils.consume(response.getEntity());
			throw new IOException("response code is " + status);
		}

		return res;
	}

	/**
	 * Streams the response into filePath, replacing any existing content. With useGzip the server
	 * is asked for gzip, and the body is inflated only if the server answers Content-Encoding
	 * gzip. The listener gets updates only in the plain branch. Returns the entity's
	 * Content-Length, which is the compressed size in the gzip case and -1 when the server sends
	 * none.
	 */
	public static long download(String url, String filePath, boolean useGzip, ProgressListener listener) throws IOException {
		HttpClient client = getHttpClient();

		/* 建立HTTP Get对象 */
		HttpGet httpRequest = new HttpGet(url);
		// 如果指定url为gzip压缩文件可以通过这个设置加速下载
		if (useGzip) {
			httpRequest.addHeader("Accept-Encoding", "gzip");
		}

		/* 发送请求并等待响应 */
		HttpResponse httpResponse = client.execute(httpRequest);

		int status = httpResponse.getStatusLine().getStatusCode();
		// This check runs before the file is opened, so a failed status leaves any existing file
		// at filePath untouched.
		if (status < 200 || status >= 300) {
			EntityUtils.consume(httpResponse.getEntity());
			throw new IOException("Response status is " + status + ", not correct");
		}

		FileOutputStream os = new FileOutputStream(filePath);

		HttpEntity entity = httpResponse.getEntity();
		Header header = null;
		if (useGzip && (header = httpResponse.getFirstHeader("Content-Encoding")) != null
				&& header.getValue().equalsIgnoreCase("gzip")) {

			InputStream inputStream = entity.getContent();
			// The gzip stream wraps the raw entity stream, so only inflated bytes reach the file.
			GZIPInputStream gzin = new GZIPInputStream(inputStream);
			byte[] content = new byte[4096];
			int r;
			while ((r = gzin.read(content)) > 0) {
				os.write(content, 0, r);
			}
			gzin.close();
			inputStream.close();
		} else {
			InputStream is = httpResponse.getEntity().getContent();
			int n;
			long sumCount = 0;
			byte[] buffer = new byte[4096];
			while ((n = is.read(buffer)) != -1) {
				os.write(buffer, 0, n);
				if (listener != null) {
					sumCount = sumCount + n;
					// Example: Content-Length 10000 and reads of 4096, 4096 and 1808 bytes give
					// update(4096,10000), then (8192,10000), then (10000,10000).
					listener.update(sumCount, entity.getContentLength());
				}
			}
			is.close();
		}
		// Forces the written bytes to the storage device before close, so the file is complete
		// once this method returns.
		os.getFD().sync();
		os.close();
		return httpResponse.getEntity().getContentLength();
	}

	public static long download(String url, String filePath) throws IOException {
		return download(url, filePath, false, null);
	}

	public static long download(String url, String filePath, ProgressListener listener) throws IOException {
		return download(url, filePath, false, listener);
	}

	public static long download(String url, String filePath, boolean useGzip) throws IOException {
		return download(url, filePath, useGzip, null);
	}

	/**
	 * Runs a GET on the pool and reports on the GL thread. A 2xx calls onSuccess with the body
	 * (empty for 204); other codes call onError(code, message, body). An exception gives onError
	 * with the status reached so far (0 if no response came), its message or "no msg", and the
	 * full stack trace.
	 */
	public static void asyncGet(final HttpCallback callback, final String url) {
		tpool.execute(new Runnable() {

			@Override
			public void run() {
				HttpClient client = HttpUtil.getHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				int status = 0;
				String res;
				try {
					response = client.execute(get);
					status = response.getStatusLine().getStatusCode();
					if (status == 204) {
						res = "";
					} else {
						res = EntityUtils.toString(response.getEntity(), "UTF-8");
					}
					final int code = status;
					final String content = res;
					// The values were copied into finals above because this runnable executes
					// later on the activity's GL thread.
					MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {

						@Override
						public void run() {
							if (code >= 200 && code < 300) {
								callback.onSuccess(content);
							} else {
								callback.onError(code, "status code is " + code, content);
							}
						}
					});
				} catch (final Exception e) {
					final int code = status;
					MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							String err = e.getMessage();
							if (err == null) {
								err = "no msg";
							}
							callback.onError(code, err, exceptionDetail(e));
						}
					});
				}
			}
		});
	}

	public static void asyncPost(final HttpCallback callback, final String url, final List<NameValuePair> postParamList) {
		tpool.execute(new Runnable() {

			@Override
			public void run() {
				// Each call gets a fresh client rather than the shared pool, with the proxy read
				// from the system properties now, so setProxy takes effect here at once.
				HttpClient client = new DefaultHttpClient();
				client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, getProxy());
				client.getParams().setParameter("http.protocol.content-charset", "UTF-8");

				HttpPost httpRequest = new HttpPost(url);
				HttpResponse response;
				int status = 0;
				String res;
				try {
					httpRequest.setEntity(new UrlEncodedFormEntity(postParamList, "UTF-8"));
					response = client.execute(httpRequest);
					status = response.getStatusLine().getStatusCode();
					if (status == 204) {
						res = "";
					} else {
						res = EntityUtils.toString(response.getEntity(), "UTF-8");
					}
					final int code = status;
					final String content = res;
					MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {

						@Override
						public void run() {
							if (code >= 200 && code < 300) {
								callback.onSuccess(content);
							} else {
								callback.onError(code, "status code is " + code, content);
							}
						}
					});
				} catch (final Exception e) {
					final int code = status;
					MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							// Unlike asyncGet, the exception message is passed on as it is, so it
							// can be null.
							callback.onError(code, e.getMessage(), exceptionDetail(e));
						}
					});
				}
			}
		});
	}

	/**
	 * Varargs form; Arrays.asList wraps the array as a fixed-size list for the form entity.
	 */
	public static void asyncPost(final HttpCallback callback, final String url, final NameValuePair... params) {
		asyncPost(callback, url, Arrays.asList(params));
	}

	/**
	 * Renders the whole stack trace of error into a string for the error callbacks.
	 */
	private static String exceptionDetail(Throwable error) {
		StringWriter sWriter = new StringWriter();
		PrintWriter pWriter = new PrintWriter(sWriter);

		error.printStackTrace(pWriter);

		return sWriter.toString();
	}

	/**
	 * Starts an ACTION_VIEW activity only if one resolves for the URI, and returns false without
	 * launching anything otherwise.
	 */
	public static boolean openUri(String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		PackageManager pm = MainActivityHolder.ACTIVITY.getPackageManager();
		if (pm.resolveActivity(intent, PackageManager.GET_RESOLVED_FILTER) != null) {
			MainActivityHolder.ACTIVITY.startActivity(intent);
			return true;
		}
		return false;
	}

	/*
	 * Check whether the specified url is available to open.
	 */
	public static boolean canOpenUrl(String url) {
		// Only queries, starting nothing; true when at least one activity handles ACTION_VIEW for
		// the URL.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		PackageManager packageManager = MainActivityHolder.ACTIVITY.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
		return list.size() > 0;
	}

	/**
	 * Collects query parameters in a HashMap, so a repeated key keeps its last value and the
	 * parameter order in the output is not fixed.
	 */
	public static class URLBuilder {
		private String baseUrl;
		private Map<String, String> params;

		public URLBuilder(String baseUrl) {
			this.baseUrl = baseUrl;
			params = new HashMap<String, String>();
		}

		public URLBuilder put(Map<String, String> params) {
			this.params.putAll(params);
			return this;
		}

		public URLBuilder put(String key, String value) {
			this.params.put(key, value);
			return this;
		}

		@Override
		public String toString() {
			// Builds "base?k1=v1&k2=v2" with values URL-encoded as UTF-8 and keys appended as they
			// are. A null value still leaves "key=", so {a:null, b:"x y"} gives "base?a=&b=x+y" in
			// some order. With no params the base comes back without a "?".
			StringBuilder builder = new StringBuilder();
			for (Map.Entry<String, String> pair : params.entrySet()) {
				if (builder.length() > 0) {
					builder.append('&');
				}
				builder.append(pair.getKey()).append('=');
				String value = pair.getValue();
				if (value == null) {
					Log.d("URLBuilder","Key " + pair.getKey() + " in URLBuilder is null");
					continue;
				}
				try {
					builder.append(URLEncoder.encode(value, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
				}
			}
			if (builder.length() > 0) {
				return baseUrl + "?" + builder.toString();
			} else {
				return baseUrl;
			}
		}
	}

	/**
	 * Receives the bytes written so far and the total Content-Length from download; the total is
	 * -1 when the server sends none.
	 */
	public static interface ProgressListener {
		public void update(long sumCount, long length);
	}

	// 更新下载apk的notification显示
	private static void updateDownloadApkNotification(int progress) {
		// The title comes from the app-name string, and the body text is the progress as a
		// percentage.
		String title = BaseActivity.getContext().getString(R.string.animal_app_name);

		NotificationManager nm = (NotificationManager)MainActivityHolder.ACTIVITY.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent appIntent = new Intent();
		appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		appIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		appIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		appIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		appIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent pi = PendingIntent.getActivity(MainActivityHolder.ACTIVITY, 0, appIntent, 0);

		Notification notify = new Notification.Builder(MainActivityHolder.ACTIVITY).setContentTitle(title)
				.setContentText(progress + "%").setContentIntent(pi)
				.setLargeIcon(BitmapFactory.decodeResource(MainActivityHolder.ACTIVITY.getResources(), android.R.drawable.stat_sys_download))
				.setSmallIcon(android.R.drawable.stat_sys_download).build();
		// The fixed id makes each call replace the same notification instead of adding a new one.
		nm.notify(9988, notify);
	}

	// 下载动物园消消apk的http请求
	// 其中filePath指定要下载到本地的路径，它是从本地读取apk的时候的路径
	public static void downloadApk(final String url, final String filePath, final boolean isPatch, final DownloadApkCallback callback) {
		// An existing final file counts as done: onSuccess runs at once on the calling thread, not
		// the GL thread, and nothing is fetched.
		if (FileUtils.isExist(filePath)) {
			callback.onSuccess();
			return;
		}

		// Partial data lives in filePath.tmp, so an interrupted download never appears as the
		// final file and the next call resumes from it.
		final String tmpFilePath = filePath + ".tmp";
		Thread t = new Thread(new Runnable() {
			public void run() {
				try (RandomAccessFile tmpFile = new RandomAccessFile(tmpFilePath, "rw")) {
					long start = tmpFile.length();
					Log.d("HttpUtils","HttpUtils length:" + start);

					HttpClient client = HttpUtil.getHttpClient();

					HttpGet httpRequest = new HttpGet(url);
					// Asks only for the bytes after those already in the temp file: a 1000-byte
					// leftover sends bytes=1000-, and an empty file sends bytes=0-, the whole
					// file.
					httpRequest.addHeader("RANGE", "bytes=" + start + "-");

					HttpResponse httpResponse = client.execute(httpRequest);

					final int status = httpResponse.getStatusLine().getStatusCode();

					// 对照辨别一下成功的状态码
					if (status >= 200 && status < 300) {
						if (status != 206) {
							// The server sent the whole file, not the requested rest: write it from the start.
							start = 0;
							tmpFile.setLength(0);
						}
						// Places writes after the kept bytes when resuming, or at 0 after
						// truncation.
						tmpFile.seek(start);

						HttpEntity entity = httpResponse.getEntity();
						Header header = httpResponse.getFirstHeader("Content-Range");
						if (header != null) {
							Log.d("HttpUtils","HttpUtils Content-Range:" + header.getValue());
						}
						InputStream is = entity.getContent();

						int n;
						long sumCount = start;
						byte[] buffer = new byte[4096];
						long lastTime = new Date().getTime();
						// Content-Length covers only the part being sent, so the kept bytes are
						// added to get the full size. For example, start 1000 and Content-Length
						// 4000 give 5000, and at sumCount 2500 the progress is 50%.
						long sumLength = entity.getContentLength() + start;
						int lastPress = -1;
						while ((n = is.read(buffer)) != -1) {
							tmpFile.write(buffer, 0, n);
							sumCount = sumCount + n;
							long currTime = new Date().getTime();
							if (currTime - lastTime > 250) {
								// 下载速度保护，只隔250毫秒才更新显示
								Log.i("HttpUtils", String.valueOf(sumCount) + " " + String.valueOf(sumLength));
								// Copied into finals because onProcess runs later on the GL thread
								// while sumCount keeps growing.
								final long finalSum = sumCount;
								final long finalLen = sumLength;
								MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
									@Override
									public void run() {
										callback.onProcess(finalSum, finalLen);
									}
								});

								// Rounded percent; the notification is redrawn only when this
								// changes, so 49.6% and 50.4% both show 50 and cost a single
								// update.
								int presentProgress = Math.round(sumCount * 100.0F / sumLength);
								if (presentProgress != lastPress) {
									// 只有当显示百分论变化时才更新notification显示
									updateDownloadApkNotification(presentProgress);
									lastPress = presentProgress;
								}

								lastTime = currTime;
							}
						}
						is.close();
						tmpFile.close();

						// Patches are renamed into place with no content check; a failed rename
						// reports onError(0).
						if (isPatch) {
							if (FileUtils.renameFile(tmpFilePath, filePath)) {
								MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
									@Override
									public void run() {
										callback.onSuccess();
									}
								});
							} else {
								MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
									@Override
									public void run() {
										callback.onError(0);
									}
								});
							}
						} else {
							// 通过临时文件是否存在已经zip中是否存在clover.misarel.com.sign来判断是否下载到一个完整的apk。
							ZipExtractor extracter = new ZipExtractor(tmpFilePath);
							// A missing marker entry reports onError(1000) and leaves the .tmp
							// file, so the next call requests a range starting at its end.
							if (extracter.exists("assets/clover.misarel.com.sign")) {
								if (FileUtils.renameFile(tmpFilePath, filePath)) {
									MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
										@Override
										public void run() {
											callback.onSuccess();
										}
									});
								} else {
									//failed to rename
									MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
										@Override
										public void run() {
											callback.onError(0);
										}
									});
								}
							} else {
								// failed to download or received package is not complete
								MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
									@Override
									public void run() {
										callback.onError(1000);
									}
								});
							}
							extracter.close();
						}
					} else if (status == 302 || status == 301 || status == 303 || status == 307) {
						// For 301, 302, 303 and 307 the body is consumed to free the connection;
						// the header lookup ignores case.
						EntityUtils.consume(httpResponse.getEntity());
						Header header = httpResponse.getFirstHeader("location");
						if (header != null) {
							tmpFile.close();
							// Starts the whole process again on a new thread for the Location URL,
							// reusing the same .tmp, so its bytes are requested as a range from
							// the new address.
							downloadApk(header.getValue(), filePath, isPatch, callback);
							return;
						}
						// A redirect without a Location header reports its status code as the
						// error.
						tmpFile.close();
						MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
							@Override
							public void run() {
								callback.onError(status);
							}
						});
					} else {
						// Any other status is reported as-is through onError after the connection
						// is released.
						EntityUtils.consume(httpResponse.getEntity());
						tmpFile.close();
						MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
							@Override
							public void run() {
								callback.onError(status);
							}
						});
					}

				} catch (Exception e) {
					// Any network, file or zip failure reports onError(0) on the GL thread; the
					// .tmp file keeps what was written, for a later resume.
					e.printStackTrace();
					MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							callback.onError(0);
						}
					});
				}
			}
		});
		// As a daemon, the download thread does not hold up JVM exit.
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Full-package form: the downloaded file must contain the marker entry before it is renamed
	 * into place.
	 */
	public static void downloadApk(final String url, final String filePath, final DownloadApkCallback callback) {
		downloadApk(url, filePath, false, callback);
	}
}
