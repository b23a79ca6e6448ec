/*
 * Runs HTTP GET, HEAD and POST requests through a freshly built Apache HttpClient for each call,
 * and returns either the body text, the raw bytes or the response object. Every public request
 * method first checks network availability, builds a client with createHttpClient, overlays this
 * instance's proxy and user agent, executes, and then shuts the client's connection manager down.
 * The outcome of each call is left in the shared statusCode field, which holds either the HTTP
 * status or one of the negative STATUS_ constants, while lastStatusCode only ever takes real HTTP
 * statuses. getBodyStrWithRedirect turns off automatic redirects and follows 3xx Location headers
 * itself, using redirectChain to stop when a URL repeats.
 */
package cn.uc.gamesdk.i.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.URLUtil;

import cn.uc.gamesdk.core.GameContext;
import cn.uc.gamesdk.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpConnection {
	/**
	 * These sentinels are negative so they can never be mistaken for a real HTTP status.
	 * STATUS_NO_NETWORK shares the value -1 with lastStatusCode's starting value.
	 */
	public static final int STATUS_NO_NETWORK = -1;
	public static final int STATUS_NO_RESPONSE = -2;
	public static final int STATUS_UNKNOWN = -3;
	/**
	 * getTimeout picks between this 20 s value and the 40 s LONG_TIMEOUT, using the longer one
	 * whenever NetworkUtil reports that a proxy is in use.
	 */
	private static final int SHORT_TIMEOUT = 20 * 1000;

	private static final int LONG_TIMEOUT = 40 * 1000;
	protected static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
	protected static final String HEADER_CONTENT_TYPE = "content-type";
	protected static final String ENCODING_GZIP = "gzip";
	protected static final String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";

	private static final String CHARSET_UTF8 = "UTF-8";
	private static final String HEADER_LOCATION = "location";

	private static final String LOG_TAG = "HttpConnection";
	/**
	 * Each overload passes straight through to the library's browser-compatible verifier, so
	 * hostname checks behave exactly as that verifier does.
	 */
	private static X509HostnameVerifier hostnameVerifier = new X509HostnameVerifier() {
		public boolean verify(String host, SSLSession session) {
			return SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER
					.verify(host, session);
		}

		public void verify(String host, SSLSocket ssl) throws IOException {
			SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host,
					ssl);
		}

		public void verify(String host, X509Certificate cert)
				throws SSLException {
			SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host,
					cert);
		}

		public void verify(String host, String[] cns, String[] subjectAlts)
				throws SSLException {
			SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host,
					cns, subjectAlts);
		}
	};
	/**
	 * Only getBodyStrWithRedirect assigns this field, and it does so from a Location header. The
	 * local variable of the same name in getBodyStrByGet does not touch it, so the field stays
	 * non-null once any redirect has been seen.
	 */
	private String redirectUrl = null;
	/**
	 * Holds the URLs currently being followed along one manual redirect path. Each one is added
	 * before recursing and removed in a finally block, so the set is empty again once the
	 * outermost call returns.
	 */
	private final HashSet<String> redirectChain = new HashSet<String>();
	private int lastStatusCode = -1;
	protected String userAgent = "";
	protected HttpHost proxy = null;
	protected Context context = null;
	protected int statusCode;

	/**
	 * The context and proxy are read once here, so a later change to the proxy is not picked up by
	 * this instance.
	 */
	public HttpConnection() {
		context = GameContext.getContext();
		proxy = NetworkUtil.getProxy(context);
	}

	public HttpConnection(String userAgent) {
		this();
		this.userAgent = userAgent;
	}

	public static int getTimeout(Context context) {
		return NetworkUtil.useProxy(context) ? LONG_TIMEOUT : SHORT_TIMEOUT;
	}

	/**
	 * Builds a new client with a thread-safe connection manager, and the caller must shut that
	 * manager down. If the SSLSocketFactory constructor throws, the exception is only printed and
	 * https is left unregistered, so https requests from this client will then fail.
	 */
	protected static DefaultHttpClient createHttpClient(Context context,
			String userAgent) {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));

		try {
			SSLSocketFactory sf = new SSLSocketFactory((KeyStore) null);
			sf.setHostnameVerifier(hostnameVerifier);
			registry.register(new Scheme("https", sf, 443));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// OK let's create http params with thread safe manager:
		HttpParams params = new BasicHttpParams();

		ClientConnectionManager manager = new ThreadSafeClientConnManager(
				params, registry);

		// The params object is already shared with the manager, so setting it after the manager is
		// constructed still reaches the client built below.
		if (userAgent.length() > 0) {
			params.setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
		}

		// set timeout in milliseconds until a connection is established
		HttpConnectionParams.setConnectionTimeout(params,
				getTimeout(context));
		// set the socket timeout in milliseconds
		HttpConnectionParams.setSoTimeout(params, getTimeout(context));

		DefaultHttpClient client = new DefaultHttpClient(manager, params);

		// This sets a default proxy from NetworkUtil. The request methods then overwrite
		// DEFAULT_PROXY with the instance proxy whenever that is non-null, so the instance value
		// wins.
		applyProxy(client, context);

		// Adds gzip to Accept-Encoding only when the request does not already carry that header,
		// so an explicit setHeader made by a caller is kept as it is.
		client.addRequestInterceptor(new HttpRequestInterceptor() {
			public void process(HttpRequest request, HttpContext context) {
				if (!request.containsHeader(HEADER_ACCEPT_ENCODING)) {
					request.addHeader(HEADER_ACCEPT_ENCODING, ENCODING_GZIP);
				}
			}
		});
		// When any element of the entity's Content-Encoding is gzip (the comparison ignores case),
		// the entity is replaced by an InflatingEntity wrapper, and callers read the content
		// through it.
		client.addResponseInterceptor(new HttpResponseInterceptor() {
			public void process(final HttpResponse response,
					final HttpContext context) {
				final HttpEntity entity = response.getEntity();
				if (entity == null) {
					return;
				}
				final Header encoding = entity.getContentEncoding();
				if (encoding != null) {
					for (HeaderElement element : encoding.getElements()) {
						if (element.getName().equalsIgnoreCase(ENCODING_GZIP)) {
							response.setEntity(new InflatingEntity(
									response.getEntity()));
							break;
						}
					}
				}
			}
		});
		return client;
	}

	/**
	 * Nothing is set unless useProxy is true and a host is known. The port comes from NetworkUtil
	 * as it stands.
	 */
	private static void applyProxy(DefaultHttpClient client, Context context) {
		if (NetworkUtil.useProxy(context)) {
			String proxyHost = NetworkUtil.getProxyHost(context);
			if (proxyHost != null) {
				HttpHost proxy = new HttpHost(proxyHost,
						NetworkUtil.getProxyPort(context));
				client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
						proxy);
			}
		}
	}

	/**
	 * Returns "" with STATUS_NO_NETWORK when offline. Exceptions are logged and swallowed, so on
	 * failure the result is whatever was read so far and statusCode is STATUS_NO_RESPONSE if
	 * nothing came back.
	 */
	public String getBodyStrByGet(String urlAddr, HashMap moreParams) {
		if (!NetworkUtil.isNetworkAvailable(context)) {
			statusCode = STATUS_NO_NETWORK;
			return "";
		}

		String temp = "";
		String redirectUrl = "";
		StringBuilder buf = new StringBuilder();
		HttpClient client = null;
		BufferedReader br = null;
		String logInfo = null;
		HttpResponse response = null;

		String fullUrl = buildUrl(urlAddr, moreParams);
		Logger.debug(LOG_TAG, "getBodyStrByGet", fullUrl);
		logInfo = "Http Request Get UrlAddr:" + fullUrl + "\n";

		try {
			client = createHttpClient(context, userAgent);
			HttpParams clientParams = client.getParams();

			if (proxy != null) {
				clientParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
				Logger.debug(LOG_TAG, "getBodyStrByGet", proxy.getHostName() + ","
						+ proxy.getPort());
			} else {
				Logger.debug(LOG_TAG, "getBodyStrByGet", "proxy is null");
			}

			if (userAgent.length() > 0) {
				clientParams.setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
				Logger.debug(LOG_TAG, "getBodyStrByGet", "User-agent :"
						+ userAgent);
			} else {
				Logger.debug(LOG_TAG, "getBodyStrByGet", "User-agent null");
			}

			HttpGet reqGet = new HttpGet(fullUrl);
			reqGet.addHeader("Accept", "*/*");
			reqGet.setHeader(HEADER_ACCEPT_ENCODING, ENCODING_GZIP);
			response = client.execute(reqGet);

			HttpEntity resEntity = response.getEntity();
			br = new BufferedReader(new InputStreamReader(resEntity
					.getContent()), 1024);
			// readLine drops the original line terminators and each line is rejoined with CRLF, so
			// "a\nb" becomes "a\r\nb\r\n" and a non-empty body always ends with CRLF.
			while (null != (temp = br.readLine())) {
				buf.append(temp).append("\r\n");
			}

			// ResponseParser decides whether there is a next URL. A non-empty result makes the
			// method discard this body and fetch that URL instead.
			redirectUrl = ResponseParser.getNextUrl(buf.toString(),
					response, fullUrl);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Logger.debugWithDetail(LOG_TAG, "getBodyStrByGet", "specific interface network problem", logInfo + e.toString().split("\n|\r")[0]);
		} catch (IOException e) {
			Logger.debugWithDetail(LOG_TAG, "getBodyStrByGet", "specific interface network problem", logInfo + e.toString().split("\n|\r")[0]);
			e.printStackTrace();
		} catch (IllegalStateException e) {
			Logger.debugWithDetail(LOG_TAG, "getBodyStrByGet", "specific interface network problem", logInfo + e.toString().split("\n|\r")[0]);
			e.printStackTrace();
		} catch (Exception e) {
			Logger.debugWithDetail(LOG_TAG, "getBodyStrByGet", "specific interface network problem", logInfo + e.toString().split("\n|\r")[0]);
			e.printStackTrace();
		} finally {
			// Runs on both success and failure, so statusCode always reflects this attempt. When a
			// follow-up fetch happens, that later call overwrites it.
			if (response != null) {
				statusCode = response.getStatusLine().getStatusCode();
				lastStatusCode = statusCode;
			} else {
				statusCode = STATUS_NO_RESPONSE;
			}

			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}

		Logger.debug(LOG_TAG, "getBodyStrByGet", buf.toString());
		if (redirectUrl != null && redirectUrl.length() > 0) {
			// The follow-up request gets an empty parameter map because the next URL is used as
			// given. The client above has already been shut down in the finally block.
			return getBodyStrByGet(redirectUrl, new HashMap());
		}

		return buf.toString();
	}

	/**
	 * Unlike the GET methods this one lets IOException propagate, but statusCode is still set in
	 * the finally block. It returns null when offline, and the bytes are sent as a form-encoded
	 * entity.
	 */
	public byte[] postBytes(String url, byte[] bytes) throws IOException {
		if (!NetworkUtil.isNetworkAvailable(context)) {
			statusCode = STATUS_NO_NETWORK;
			return null;
		}

		byte[] result = null;
		HttpClient client = null;
		HttpResponse response = null;

		try {
			client = createHttpClient(context, userAgent);
			HttpPost post = new HttpPost(url);
			post.setHeader(HEADER_CONTENT_TYPE, CONTENT_TYPE_FORM);

			ByteArrayEntity entity = new ByteArrayEntity(bytes);
			post.setEntity(entity);

			response = client.execute(post);
			HttpEntity resEntity = response.getEntity();

			result = EntityUtils.toByteArray(resEntity);

		} finally {
			if (response != null) {
				statusCode = response.getStatusLine().getStatusCode();
				lastStatusCode = statusCode;
			} else {
				statusCode = STATUS_NO_RESPONSE;
			}
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}

		return result;
	}

	public int getStatusCode() {

		return statusCode;
	}

	/**
	 * Redirects are handled manually so that each hop is recorded in redirectUrl and checked
	 * against redirectChain. The client is not shut down in the finally block; the switch below
	 * does that on both of its branches.
	 */
	public String getBodyStrWithRedirect(String urlAddr, HashMap moreParams) {

		if (!NetworkUtil.isNetworkAvailable(context)) {
			statusCode = STATUS_NO_NETWORK;
			return "";
		}
		HttpClient client = null;
		StringBuilder buf = new StringBuilder();
		BufferedReader br = null;
		String xmlStr = "";
		String temp = "";
		HttpResponse response = null;
		String logInfo = null;
		String fullUrl = buildUrl(urlAddr, moreParams);
		Logger.debug(LOG_TAG, "getBodyStrWithRedirect", fullUrl);
		logInfo = "Http Request Get UrlAddr:" + fullUrl + "\n";
		try {
			client = createHttpClient(context, userAgent);
			HttpParams clientParams = client.getParams();
			HttpClientParams.setRedirecting(clientParams, false);

			if (proxy != null) {
				clientParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
				Logger.debug(LOG_TAG, "getBodyStrWithRedirect", proxy
						.getHostName()
						+ "," + proxy.getPort());
			} else {
				Logger.debug(LOG_TAG, "getBodyStrWithRedirect", "proxy is null");
			}

			if (userAgent.length() > 0) {
				clientParams.setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
				Logger.debug(LOG_TAG, "getBodyStrWithRedirect", "User-agent :"
						+ userAgent);
			} else {
				Logger.debug(LOG_TAG, "getBodyStrWithRedirect", "User-agent null");
			}

			HttpGet reqGet = new HttpGet(fullUrl);
			reqGet.addHeader("Accept", "*/*");

			reqGet.setHeader(HEADER_ACCEPT_ENCODING, ENCODING_GZIP);
			response = client.execute(reqGet);
			Logger.debug(LOG_TAG, "getBodyStrWithRedirect", "getStatusLine = "
					+ response.getStatusLine().toString());

			HttpEntity resEntity = response.getEntity();
			br = new BufferedReader(new InputStreamReader(resEntity
					.getContent()), 1024);
			while (null != (temp = br.readLine())) {
				buf.append(temp).append("\r\n");
			}

			xmlStr = ResponseParser.getNextUrl(buf.toString(),
					response, fullUrl);

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Logger.debugWithDetail(LOG_TAG, "getBodyStrWithRedirect", "specific interface network problem", logInfo + e.toString().split("\n|\r")[0]);
		} catch (IOException e) {
			Logger.debugWithDetail(LOG_TAG, "getBodyStrWithRedirect", "specific interface network problem", logInfo + e.toString().split("\n|\r")[0]);
			e.printStackTrace();
		} catch (IllegalStateException e) {
			Logger.debugWithDetail(LOG_TAG, "getBodyStrWithRedirect", "specific interface network problem", logInfo + e.toString().split("\n|\r")[0]);
			e.printStackTrace();
		} catch (Exception e) {
			Logger.debugWithDetail(LOG_TAG, "getBodyStrWithRedirect", "specific interface network problem", logInfo + e.toString().split("\n|\r")[0]);
			e.printStackTrace();
		} finally {
			if (response != null) {
				statusCode = response.getStatusLine().getStatusCode();
				lastStatusCode = statusCode;
			} else {
				statusCode = STATUS_NO_RESPONSE;
			}

			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

		Logger.debug(LOG_TAG, "getBodyStrWithRedirect", buf.toString());
		// statusCode was set in the finally block, and a negative sentinel never matches a 3xx
		// case, so reaching a redirect case implies response is non-null.
		switch (statusCode) {
		case HttpURLConnection.HTTP_MOVED_PERM:
		case HttpURLConnection.HTTP_MOVED_TEMP:
		case HttpURLConnection.HTTP_SEE_OTHER:
		case 307:
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
			Header[] headers = response
					.getHeaders(HEADER_LOCATION);
			String location = null;
			// When there are several Location headers, the last one is the one followed.
			for (Header h : headers) {
				redirectUrl = h.getValue();
				location = redirectUrl;
				Logger.debug(LOG_TAG, "getBodyStrWithRedirect", "redirectUrl = "
						+ redirectUrl);
			}
			// Stops when there is no Location or when fullUrl is already on the current path. For
			// A→B→A, A and B get added, then the second visit to A fails the add and returns that
			// response's body.
			if (location == null || !redirectChain.add(fullUrl)) {
				return buf.toString();
			}
			try {
				xmlStr = getBodyStrWithRedirect(location, new HashMap());
			} finally {
				redirectChain.remove(fullUrl);
			}
			return xmlStr;
		default:
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
			// A non-redirect response can still name a next URL through ResponseParser. That URL
			// is then fetched with an empty parameter map.
			if (xmlStr != null && xmlStr.length() > 0) {
				xmlStr = getBodyStrWithRedirect(xmlStr, new HashMap());
				return xmlStr;
			}
			break;
		}
		return buf.toString();
	}

	public int getLastStatusCode() {
		return lastStatusCode;
	}

	public String buildUrl(String strUrl, HashMap moreParams) {
		strUrl = normalizeUrl(strUrl);
		String postUrl = strUrl;
		StringBuilder postParam = new StringBuilder("");
		if (moreParams != null && moreParams.size() > 0) {
			for (Iterator iterator = moreParams.entrySet().iterator(); iterator
					.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();
				// A key or value that is not a String throws ClassCastException, which is caught
				// and logged, so that pair is skipped and the others are kept.
				try {
					postParam.append((String) entry.getKey());
					postParam.append("=");
					String value = (String) entry.getValue();
					if (entry.getValue() == null) {
						value = "";
					}
					postParam.append(URLEncoder.encode(value, CHARSET_UTF8));
					postParam.append("&");
				} catch (UnsupportedEncodingException e) {
					Logger.error(LOG_TAG, "encodeUrlWithParams",
							"", e);
				} catch (Exception e) {
					Logger.error(LOG_TAG, "encodeUrlWithParams",
							"", e);
				}
			}

			String str = postParam.toString();
			// Strips the trailing &. If every entry failed, str is empty and the result ends in a
			// bare "?".
			str = str.length() > 0 ? str.substring(0, postParam.length() - 1) : str;

			postUrl = strUrl + "?" + str;
		}

		return postUrl;
	}

	/**
	 * Returns the response even after the connection manager has been shut down, so only its
	 * status line and headers should be relied on. It returns null when offline or when the
	 * request fails.
	 */
	public HttpResponse getHeadResponse(String urlAddr) {

		if (!NetworkUtil.isNetworkAvailable(context)) {
			statusCode = STATUS_NO_NETWORK;
			return null;
		}

		String fullUrl = null;
		if (urlAddr != null) {
			fullUrl = normalizeUrl(urlAddr);
		}

		HttpClient client = null;
		StringBuilder buf = new StringBuilder();
		HttpResponse response = null;
		Logger.debug(LOG_TAG, "getResponseByHead", fullUrl);
		try {
			client = createHttpClient(context, userAgent);
			HttpParams clientParams = client.getParams();

			if (proxy != null) {
				clientParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
				Logger.debug(LOG_TAG, "getResponseByHead", proxy.getHostName()
						+ "," + proxy.getPort());
			} else {
				Logger.debug(LOG_TAG, "getResponseByHead", "proxy is null");
			}

			if (userAgent.length() > 0) {
				clientParams.setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
				Logger.debug(LOG_TAG, "getResponseByHead", "User-agent :"
						+ userAgent);
			} else {
				Logger.debug(LOG_TAG, "getResponseByHead", "User-agent null");
			}

			HttpHead reqHead = new HttpHead(fullUrl);
			reqHead.setHeader(HEADER_ACCEPT_ENCODING, ENCODING_GZIP);

			response = client.execute(reqHead);

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Logger.debugWithDetail(LOG_TAG, "getResponseByHead", "specific interface network problem", e.toString().split("\n|\r")[0]);
		} catch (IOException e) {
			Logger.debugWithDetail(LOG_TAG, "getResponseByHead", "specific interface network problem", e.toString().split("\n|\r")[0]);
			e.printStackTrace();
		} catch (IllegalStateException e) {
			Logger.debugWithDetail(LOG_TAG, "getResponseByHead", "specific interface network problem", e.toString().split("\n|\r")[0]);
			e.printStackTrace();
		} catch (Exception e) {
			Logger.debugWithDetail(LOG_TAG, "getResponseByHead", "specific interface network problem", e.toString().split("\n|\r")[0]);
			e.printStackTrace();
		} finally {
			if (response != null) {

				statusCode = response.getStatusLine().getStatusCode();
				lastStatusCode = statusCode;
			} else {
				statusCode = STATUS_NO_RESPONSE;
			}
			if (client != null) {
				client.getConnectionManager().shutdown();
			}

		}

		Logger.debug(LOG_TAG, "getResponseByHead", buf.toString());
		return response;
	}

	public String normalizeUrl(String srcUrl) {
		String fullUrl = srcUrl;

		if (URLUtil.isHttpsUrl(srcUrl)) {
			URL url;
			try {
				url = new URL(srcUrl);
				if (url.getPort() == -1) {
					String port = ":443";
					fullUrl = url.getProtocol() + "://" + url.getHost() + port
							+ url.getPath();
					if (url.getQuery() != null) {
						fullUrl += "?" + url.getQuery();
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		return fullUrl;
	}

	public boolean hasRedirectUrl() {
		return redirectUrl != null;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	/**
	 * Queries ConnectivityManager directly instead of NetworkUtil, and is true only when the
	 * active network is in the CONNECTED state.
	 */
	public boolean isNetworkConnected() {
		final ConnectivityManager mgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo active = mgr.getActiveNetworkInfo();
		return active != null && active.getState() == NetworkInfo.State.CONNECTED;
	}

	/**
	 * Returns a new client on each call, and the caller must shut down its connection manager.
	 */
	protected DefaultHttpClient createClient() {
		return createHttpClient(context, userAgent);

	}
}
