/*
 * Sends GET and POST requests through one lazily built, process-wide Apache HttpClient, retrying
 * on connection resets and routing through the system default proxy when the device is not on
 * Wi-Fi and such a proxy is set. Both execute overloads build the client on first use, then set or
 * clear the DEFAULT_PROXY parameter on the shared client's params before each attempt, so the
 * proxy choice of the latest call applies to the whole client. closeConnectionManager discards the
 * client, and the next execute builds a new one.
 */
package com.elvevik.fenvolin.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.text.TextUtils;

import com.elvevik.fenvolin.log.ILogger;
import com.elvevik.fenvolin.log.LoggerFactory;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class HttpManager {

	private static final ILogger logger = LoggerFactory.getLogger("request");

	/**
	 * Null until the first execute or after closeConnectionManager; rebuilt on demand by
	 * initHttpClient.
	 */
	private static DefaultHttpClient sHttpClient;

	private static final int DEFAULT_MAX_CONNECTIONS = 20;
	private static final int DEFAULT_SOCKET_TIMEOUT = 40 * 1000;
	private static final int DEFAULT_SOCKET_BUFFER_SIZE = 8192;

	private HttpManager() {
	}

	/**
	 * Synchronized, with a second null check inside, so concurrent first calls build only one
	 * client; the unsynchronized check in execute only avoids the lock once the client exists.
	 */
	private synchronized static void initHttpClient() {
		if (sHttpClient == null) {
			final HttpParams params = new BasicHttpParams();

			ConnManagerParams.setTimeout(params, DEFAULT_SOCKET_TIMEOUT);
			// Allows at most 10 pooled connections per host route and 20 across all routes.
			ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(10));
			ConnManagerParams.setMaxTotalConnections(params, DEFAULT_MAX_CONNECTIONS);
			// Sets the same connection-manager timeout as the earlier call, so this 2000 ms wait
			// for a pooled connection is the value that takes effect.
			ConnManagerParams.setTimeout(params, 2000);

			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
			HttpProtocolParams.setUserAgent(params, "Android client");

			HttpConnectionParams.setSoTimeout(params, DEFAULT_SOCKET_TIMEOUT);
			HttpConnectionParams.setConnectionTimeout(params, DEFAULT_SOCKET_TIMEOUT);
			HttpConnectionParams.setSocketBufferSize(params, DEFAULT_SOCKET_BUFFER_SIZE);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));

			try {
				KeyStore trustStore = KeyStore.getInstance(KeyStore
						.getDefaultType());
				// Loading with null input creates an empty key store, which only feeds the
				// superclass constructor; the factory's own SSLContext makes the trust decisions.
				trustStore.load(null, null);
				SSLSocketFactory sf = new DefaultTrustSSLSocketFactory(trustStore);
				sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
				registry.register(new Scheme("https", sf, 443));
			} catch (Exception e) {
				logger.e("process ssl error");
			}

			ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);
			sHttpClient = new DefaultHttpClient(manager, params);
		}
	}

	/**
	 * Tries up to 10 times. Only a SocketException whose message contains "reset by peer"
	 * (case-insensitive) is retried; any other SocketException or IOException propagates at once.
	 * If all 10 attempts hit a reset, null is returned.
	 */
	public static HttpResponse execute(Context context, HttpGet request) throws IOException {
		HttpResponse response = null;
		int count = 0;
		while (count < 10) {
			++count;

			try {
				if (sHttpClient == null) {
					initHttpClient();
				}
				// On a non-Wi-Fi network with a system proxy host, the request goes through that
				// proxy; otherwise any proxy left on the shared params by an earlier call is
				// cleared, because the parameter persists on the client.
				if (!isWifiAvailable(context) && isWapNetwork()) {
					setWapProxy();
					response = sHttpClient.execute(request);
				} else {
					HttpHost proxy = (HttpHost) sHttpClient.getParams().getParameter(ConnRoutePNames.DEFAULT_PROXY);
					if (proxy != null) {
						sHttpClient.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
					}
					response = sHttpClient.execute(request);
				}
				break;
			} catch (SocketException e) {
				String error = e.getMessage();
				if (!TextUtils.isEmpty(error) && error.toLowerCase().indexOf("reset by peer") != -1) {
					e.printStackTrace();
				} else {
					throw e;
				}
			}
		}
		return response;
	}

	/**
	 * Uses the same attempt limit, reset-only retry and proxy selection as the GET overload.
	 */
	public static HttpResponse execute(Context context, HttpPost request) throws IOException {
		HttpResponse response = null;
		int count = 0;
		while (count < 10) {
			++count;

			try {
				if (sHttpClient == null) {
					initHttpClient();
				}

				if (!isWifiAvailable(context) && isWapNetwork()) {
					setWapProxy();
					response = sHttpClient.execute(request);
				} else {
					HttpHost proxy = (HttpHost) sHttpClient.getParams().getParameter(ConnRoutePNames.DEFAULT_PROXY);
					if (proxy != null) {
						sHttpClient.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
					}
					response = sHttpClient.execute(request);
				}
				break;
			} catch (SocketException e) {
				String error = e.getMessage();
				if (!TextUtils.isEmpty(error) && error.toLowerCase().indexOf("reset by peer") != -1) {
					e.printStackTrace();
				} else {
					throw e;
				}
			}
		}

		return response;
	}

	/**
	 * Shuts down the pool, closing its connections, and drops the client so the next execute calls
	 * initHttpClient again.
	 */
	public static void closeConnectionManager() {
		if (sHttpClient != null) {
			sHttpClient.getConnectionManager().shutdown();
			sHttpClient = null;
		}
	}

	/**
	 * True when the platform reports a non-empty default proxy host.
	 */
	private static boolean isWapNetwork() {
		String host = Proxy.getDefaultHost();
		return !TextUtils.isEmpty(host);
	}

	/**
	 * Reads host and port again instead of relying on isWapNetwork, and leaves params unchanged if
	 * the host is now empty.
	 */
	private static void setWapProxy() {
		String proxyHost = Proxy.getDefaultHost();
		int proxyPort = Proxy.getDefaultPort();
		if (!TextUtils.isEmpty(proxyHost)) {
			HttpHost proxy = new HttpHost(proxyHost, proxyPort);
			sHttpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}
	}

	/**
	 * False when there is no active network. True when the active network is Wi-Fi or when the
	 * lookup throws, so a failed lookup takes the no-proxy branch.
	 */
	private static boolean isWifiAvailable(Context context) {
		boolean ret = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info == null) {
				return ret;
			}
			int type = info.getType();
			if (type == ConnectivityManager.TYPE_WIFI) {
				ret = true;
			}
			return ret;
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * Keeps the Apache hostname-verification hook but creates sockets from a separate TLS
	 * SSLContext instead of the one the superclass builds from the given trust store.
	 */
	public static class DefaultTrustSSLSocketFactory extends SSLSocketFactory {
		SSLContext sslContext;

		public DefaultTrustSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
			super(truststore);
			sslContext = SSLContext.getInstance("TLS");

			// null trust managers: the platform's default certificate validation applies
			sslContext.init(null, null, null);
		}

		/**
		 * Layers TLS over an already connected socket. It then checks the host name against the
		 * peer certificate with the configured verifier, which throws an IOException on mismatch.
		 */
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
			SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
			getHostnameVerifier().verify(host, sslSocket);
			return sslSocket;
		}

		/**
		 * Returns an unconnected socket from the same context; the connection manager connects it
		 * afterwards.
		 */
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
	}

}
