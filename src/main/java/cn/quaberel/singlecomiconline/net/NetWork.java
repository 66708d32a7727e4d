/*
 * Builds HTTP connections suited to the current network type and uses them to fetch text or open
 * file streams. Each request first calls getConn, which records the network type in
 * Config.currentNetWorkType and uses it to choose host rewriting, proxy and timeouts.
 * getServerString tags each URL with the duration of the last successful text fetch, held in
 * Config.lastLinkTime, and then stores its own duration there. downFile hands its open stream to
 * the caller.
 */
package cn.quaberel.singlecomiconline.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

import cn.quaberel.singlecomiconline.util.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

public class NetWork {
	/**
	 * Returns the active network's type name in lower case, such as "wifi"; for a mobile network
	 * it returns the network's extra info (on Android, the APN name, which getConn compares with
	 * cmwap and cmnet), and null when there is no active network.
	 */
	public static String getType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		String currentNetWorkType = null;
		if (cm.getActiveNetworkInfo() != null) {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			currentNetWorkType = ni.getTypeName().toLowerCase();
			if (currentNetWorkType.equals("mobile"))
				currentNetWorkType = ni.getExtraInfo();
		}

		return currentNetWorkType;
	}

	public static String getServerString(Context context, String httpUrl) {
		String result = null;

		try {
			String url;
			// Adds the timing parameter with & or ? depending on whether a query exists, e.g.
			// "a.aspx?cmd=x" becomes "a.aspx?cmd=x&lastlinktime=250".
			if (httpUrl.contains("?"))
				url = httpUrl + "&lastlinktime=" + Config.lastLinkTime;
			else
				url = httpUrl + "?lastlinktime=" + Config.lastLinkTime;

			// Timing starts before connecting, so the stored duration covers connection setup and
			// the full read, in milliseconds.
			long linkTime = System.currentTimeMillis();

			HttpURLConnection connection = getConn(context, url);
			connection.connect();
			InputStream inputStream = connection.getInputStream();
			ByteArrayOutputStream output = new ByteArrayOutputStream(1024);
			try {
				if (inputStream != null) {
					int temp = 0;
					byte[] buffer = new byte[1024];
					while ((temp = inputStream.read(buffer)) != -1)
						output.write(buffer, 0, temp);
				}
			} finally {
				// Runs even when a read fails, so the stream and connection are released before
				// the outer catch returns null.
				inputStream.close();
				connection.disconnect();
			}

			// Reached only after a full read, so a failed request leaves the previous duration in
			// place for the next URL.
			Config.lastLinkTime = System.currentTimeMillis() - linkTime;
			// An empty body gives null, the same result as a failure; the bytes are decoded with
			// the platform default charset.
			if (output.size() > 0)
				result = output.toString();

		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Unlike getServerString, this method lets errors propagate and never disconnects; the caller
	 * owns the returned stream and must close it.
	 */
	public static InputStream downFile(Context context, String httpUrl) throws Exception {
		HttpURLConnection connection = getConn(context, httpUrl);
		connection.connect();
		return connection.getInputStream();
	}

	/**
	 * Every call also overwrites Config.currentNetWorkType, so that value always reflects the
	 * network at the latest request.
	 */
	private static HttpURLConnection getConn(Context context, String url) throws Exception {
		HttpURLConnection conn;
		Config.currentNetWorkType = NetWork.getType(context);

		if ("cmwap".equals(Config.currentNetWorkType)) {
			// cmwap goes through the carrier proxy, the real host is passed in X-Online-Host
			String proxy = Proxy.getHost(context);

			// Only URLs that contain this exact API endpoint are pointed at the alternate host;
			// every other URL passes through unchanged.
			String httpUrl = url.replace("http://comic.api.comicapp.example/android30.aspx", "http://comic.api.comicapp1.example/android30.aspx");
			URL oldUrl = new URL(httpUrl);
			// Swaps the target host for the carrier proxy host by plain text replacement, so every
			// occurrence of the host text in the URL is replaced.
			httpUrl = httpUrl.replace(oldUrl.getHost(), proxy);
			conn = (HttpURLConnection) new URL(httpUrl).openConnection();
			conn.setRequestProperty("X-Online-Host", oldUrl.getHost());
			// This proxied route gets the longest timeouts, 8 s to connect and 16 s to read.
			conn.setConnectTimeout(8000);
			conn.setReadTimeout(16000);
		} else if ("cmnet".equals(Config.currentNetWorkType)) {
			String httpUrl = url.replace("http://comic.api.comicapp.example/android30.aspx", "http://comic.api.comicapp1.example/android30.aspx");
			conn = (HttpURLConnection) new URL(httpUrl).openConnection();
			conn.setConnectTimeout(6000);
			conn.setReadTimeout(12000);
		} else if ("wifi".equals(Config.currentNetWorkType)) {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(6000);
			conn.setReadTimeout(12000);
		} else {
			// Other networks, and none or a mobile one without extra info (null), go through the
			// system default HTTP proxy when one is set.
			if (Proxy.getDefaultHost() != null) {
				// Routes the request through the system default HTTP proxy at its default host and
				// port.
				java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(Proxy.getDefaultHost(), Proxy.getDefaultPort()));
				conn = (HttpURLConnection) new URL(url).openConnection(proxy);
				conn.setConnectTimeout(6000);
				conn.setReadTimeout(12000);
			} else {
				conn = (HttpURLConnection) new URL(url).openConnection();
				// With no proxy at all, the shortest timeouts apply: 4 s to connect and 8 s to
				// read.
				conn.setConnectTimeout(4000);
				conn.setReadTimeout(8000);
			}
		}

		// Every branch reaches these lines, so each connection carries the same agent and
		// keep-alive headers and is set up for reading.
		conn.setRequestProperty("User-Agent", "ComicAppAndroid3.0");
		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.setDoInput(true);
		return conn;
	}
}
