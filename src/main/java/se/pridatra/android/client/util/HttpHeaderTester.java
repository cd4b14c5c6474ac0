/*
 * Diagnostic thread that requests a headers page from the configured server over plain HTTP, logs
 * each response header, then turns the page's line and paragraph tags into newlines and logs the
 * text. launch starts it, and run catches and logs any exception, so a failure only ends the
 * thread.
 */
package se.pridatra.android.client.util;

import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import se.pridatra.core.AppCore;
import se.pridatra.request.Request;

public class HttpHeaderTester extends Thread {

	public static void launch() {
		HttpHeaderTester tester = new HttpHeaderTester();
		tester.start();
	}

	@Override
	public void run() {

		try {
			String str = Request.currentHost() + "/" + AppCore.getInstance().settings.getString("configServerContext") + "/ota/headers.jsp";
			str = "http://" + str;

			Log.d("HttpHeaderTester", "Opening " + str);
			HttpURLConnection u = (HttpURLConnection) new URL(str).openConnection();

			// Instance setting that affects only this connection, not every HttpURLConnection
			// created later.
			u.setInstanceFollowRedirects(false);
			// defaults to GET
			InputStream in = u.getInputStream();
			StringBuffer out = new StringBuffer();

			int c = 0;
			// Each byte read becomes one char, with no charset decoding.
			while ((c = in.read()) != -1) {
				out.append((char) c);
			}

			Map<String, List<String>> headers = u.getHeaderFields();
			// HttpURLConnection reports the status line under a null key, which is logged as null.
			for (String key : headers.keySet()) {
				Log.d("HttpHeaderTester", key + ": " + headers.get(key));
			}

			in.close();
			u.disconnect();

			str = out.toString();

			int start = -1;

			// Each loop replaces the first remaining tag until none is left, and 5, 3 and 4 are
			// the tag lengths; for example, a<br/>b becomes a, a newline, then b.
			while ((start = str.indexOf("<br/>")) != -1) {
				System.out.println("before=" + str);
				str = str.substring(0, start) + '\n' + str.substring(start + 5);
				System.out.println("After=" + str);
			}

			while ((start = str.indexOf("<p>")) != -1) {
				str = str.substring(0, start) + '\n' + str.substring(start + 3);
			}

			while ((start = str.indexOf("</p>")) != -1) {
				str = str.substring(0, start) + '\n' + str.substring(start + 4);
			}

			Log.w("HttpHeaderTester", "HTTP Header" + str);

		} catch (Exception e) {
			Log.w("HttpHeaderTester", e);
		}
	}
}
