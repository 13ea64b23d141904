/*
 * Sends form-encoded POST requests to the server that Global.serverAddress names and returns the
 * response body as a UTF-8 string. getInstance is synchronized, so threads racing on the first
 * call still get a single shared instance. postData writes the encoded form, reads the body only
 * for status 200, and reports any other status, timeout or network failure as an IOException.
 */
package com.brivinex.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpConnector
{
	private static HttpConnector instance;

	public static synchronized HttpConnector getInstance()
	{
		if (instance == null)
		{
			instance = new HttpConnector();
		}
		return instance;
	}

	/** POSTs the values form-encoded to the server address + path and returns the body. */
	public String postData(String path, HashMap<String, String> postValues) throws IOException
	{
		// Pairs are joined in HashMap iteration order, which is unspecified; for example name=A B
		// and id=7 give name=A+B&id=7 or id=7&name=A+B.
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> entry : postValues.entrySet())
		{
			if (form.length() > 0)
			{
				form.append('&');
			}
			form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}

		HttpURLConnection con = (HttpURLConnection) new URL(Global.serverAddress + path).openConnection();
		try
		{
			con.setRequestMethod("POST");
			con.setConnectTimeout(15000);
			con.setReadTimeout(30000);
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = con.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();

			if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				throw new IOException("HTTP " + con.getResponseCode() + " from " + path);
			}

			InputStream in = con.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1)
			{
				body.write(buffer, 0, read);
			}
			in.close();
			return body.toString("UTF-8");
		}
		finally
		{
			// Runs on every path, including exceptions, so the connection is always released.
			con.disconnect();
		}
	}
}
