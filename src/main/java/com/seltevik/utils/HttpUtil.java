/*
 * Posts a form to a url and returns the answer text. postUrl encodes the fields, sends them with
 * fixed-length streaming, and reads the body with readText only on HTTP 200. readText is also used
 * by ConfigCache to read its cache files back.
 */
package com.seltevik.utils;

import org.apache.http.client.ClientProtocolException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 提交表单到服务器: POST the fields form-encoded in UTF-8 and give back the answer text.
 */
public class HttpUtil {

	/**
	 * Returns the body (UTF-8) when the server answers 200, else null. A null value is sent as "".
	 */
	public static String postUrl(String url, Map<String, String> fields)
			throws ClientProtocolException, IOException {
		// Pairs follow the map's iteration order. For example, {a:"x y", b:null} becomes
		// "a=x+y&b=", because URLEncoder writes a space as "+" and a null value is sent empty.
		StringBuilder sb = new StringBuilder();
		if (fields != null) {
			for (Map.Entry<String, String> e : fields.entrySet()) {
				if (sb.length() > 0)
					sb.append('&');
				String v = e.getValue() == null ? "" : e.getValue();
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(v, "UTF-8"));
			}
		}
		// Encoded to bytes before connecting, because fixed-length streaming needs the exact byte
		// count, not the character count.
		byte[] body = sb.toString().getBytes("UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(20 * 1000);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=UTF-8");
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			// Any non-200 answer, including a redirect, gives null instead of an exception;
			// connection and I/O errors still throw.
			if (conn.getResponseCode() != 200)
				return null;
			return readText(conn.getInputStream());
		} finally {
			// Runs on every path, including the early null return and exceptions.
			conn.disconnect();
		}
	}

	/** Reads the stream to its end as UTF-8 text and closes it. */
	static String readText(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1)
			bos.write(buf, 0, n);
		// The stream is closed only after a full read; if read throws, the exception leaves the
		// method with the stream still open.
		in.close();
		return new String(bos.toByteArray(), "UTF-8");
	}
}
