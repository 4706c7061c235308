/*
 * Handles the app's HTTP traffic with the exam server, whose host comes from CONSTANTS.server.
 * login and doPost post the credentials held in CONSTANTS, read the reply page, and on success
 * copy the run_id cookie into CONSTANTS.runid and save the credentials to preferences. postPaper
 * later sends that runid with the saved answer files, so a successful login must come first.
 * getPaperUrl, getPaperContent and getPaperJS fetch pages in GB-family charsets; getPaperContent
 * splits a paper page into one HTML string per question. Every network method returns false or
 * null on any exception instead of throwing.
 */
package com.cn.vellarex.onlineexam.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.cn.vellarex.onlineexam.CONSTANTS;
import com.cn.vellarex.onlineexam.R;
import com.cn.vellarex.onlineexam.utils.Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;

public class HandlerNet {
	/**
	 * Returns true only when an active network exists and reports itself available; a device with
	 * no active network yields null info and so false.
	 */
	public static Boolean CheckNet(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		if (network != null && network.isAvailable())
			return true;
		else
			return false;
	}

	public static boolean login(Context context) {
		boolean res = false;
		try {
			SharedPreferences sp = context.getSharedPreferences("userInfo",
					Context.MODE_PRIVATE);
			String uri = "http://" + CONSTANTS.server
					+ context.getResources().getString(R.string.loginUrl);
			res = doPost(context, uri, sp);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return res;
	}

	/**
	 * Succeeds only when the server answers 200 and the body shows a success marker before any
	 * login-failure marker. The client is shut down in finally, so every early return also
	 * releases its connections.
	 */
	public static boolean doPost(Context context, String httpUrl,
			SharedPreferences sp) {
		DefaultHttpClient httpclient = null;
		boolean res = false;
		try {
			// The form fields come only from CONSTANTS, so callers must fill in database, user and
			// passwd before calling; HashMap order means the fields may be sent in any order.
			Map<String, String> logininfo = new HashMap<String, String>();
			logininfo.put("database", CONSTANTS.database);
			logininfo.put("passwd", CONSTANTS.passwd);
			logininfo.put("user", CONSTANTS.user);
			httpclient = new DefaultHttpClient();
			HttpPost httpost = new HttpPost(httpUrl);
			ArrayList<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();

			Iterator<Entry<String, String>> it = logininfo.entrySet().iterator();
			Entry<String, String> entry;

			while (it.hasNext()) {
				entry = it.next();
				String key = entry.getKey();
				String value = entry.getValue();
				nvps.add(new BasicNameValuePair(key, value));
			}

			// The form is encoded as gb2312, while the reply below is decoded as gbk, a superset,
			// so Chinese text in either direction keeps its bytes.
			UrlEncodedFormEntity pe = new UrlEncodedFormEntity(nvps, "gb2312");
			httpost.setEntity(pe);
			// Waits up to 5 s to connect and up to 10 s between reads; a timeout throws and ends
			// in the catch, returning false.
			HttpConnectionParams.setConnectionTimeout(httpclient.getParams(),
					5 * 1000);
			HttpConnectionParams.setSoTimeout(httpclient.getParams(),
					10 * 1000);
			HttpResponse response = httpclient.execute(httpost);
			int retCode = response.getStatusLine().getStatusCode();
			if (retCode != HttpStatus.SC_OK) {
				return false;
			}
			HttpEntity entity = response.getEntity();
			String charset = "gbk";
			InputStream is = entity.getContent();
			InputStreamReader isr = new InputStreamReader(is, charset);
			BufferedReader reader = new BufferedReader(isr);
			String line = reader.readLine();
			// Lines are checked in order: the prompt text of the login page or the
			// wrong-credentials message means failure at once, and "完成" or "Loading" marks
			// success; a body with none of these leaves res false.
			while (line != null) {
				if (line.contains("请输入用户名及密码")) {
					return false;
				} else if (line.contains("用户名密码错误")) {
					return false;
				}
				if (line.contains("完成") || line.contains("Loading")) {
					res = true;
					break;
				}
				line = reader.readLine();
			}
			if (!res) {
				return res;
			}
			// res is already true here even if no run_id cookie arrives; in that case
			// CONSTANTS.runid keeps its old value and nothing is saved.
			List<Cookie> cookies = httpclient.getCookieStore().getCookies();
			for (Cookie ck : cookies) {
				if (ck.getName().trim().equals("run_id")) {
					CONSTANTS.runid = ck.getValue().trim();
					Editor editor = sp.edit();
					editor.putString("user", CONSTANTS.user);
					editor.putString("passwd", CONSTANTS.passwd);
					editor.putString("server", CONSTANTS.server);
					editor.putString("database", CONSTANTS.database);
					// commit writes synchronously, so the saved credentials are on disk before the
					// method returns.
					editor.commit();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (httpclient != null)
				httpclient.getConnectionManager().shutdown();
		}
		return res;
	}

	/**
	 * Returns a map that may hold "sid" and "url"; a key is absent when its markers are not found,
	 * and the whole result is null on any network error.
	 */
	public static HashMap<String, String> getPaperUrl(Context context,
			String dsturl) {
		StringBuilder content = new StringBuilder();
		HashMap<String, String> urlmap = null;

		try {
			URL url = new URL(dsturl);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setConnectTimeout(5 * 1000);
			connection.setReadTimeout(5 * 1000);
			connection.connect();
			InputStream in = connection.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(in, "gbk"));
			for (String read = br.readLine(); read != null; read = br.readLine())
				content.append(read + "\n");
			String line = content.toString();
			urlmap = new HashMap<String, String>();
			int start = 0, end = 0;
			if ((start = line.indexOf("<sid>")) != -1
					&& (end = line.indexOf("</sid>")) != -1) {
				// The offset 5 is the length of "<sid>", so only the text between the tags is
				// kept.
				urlmap.put("sid", line.substring(start + 5, end));
			}
			if ((start = line.indexOf("location=")) != -1
					&& (end = line.indexOf(";", start)) != -1) {
				// The offsets skip the 9 characters of "location=" plus one more and drop one
				// character before the ";", which strips quotes; for location='a.htm'; the value
				// is a.htm.
				urlmap.put("url", line.substring(start + 10, end - 1));
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return urlmap;
	}

	/**
	 * Downloads a paper page and returns its question chunks in page order, or null if the
	 * download fails.
	 */
	public static ArrayList<String> getPaperContent(Context context,
			String dsturl) {
		ArrayList<String> questions = new ArrayList<String>();
		StringBuilder content = new StringBuilder();

		try {
			URL url = new URL(dsturl);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setConnectTimeout(5 * 1000);
			connection.setReadTimeout(5 * 1000);
			connection.connect();
			InputStream in = connection.getInputStream();
			InputStreamReader inr = new InputStreamReader(in, "gb2312");
			BufferedReader br = new BufferedReader(inr);
			String line = br.readLine();
			while (line != null) {
				// Each line is also echoed to standard output as it is read.
				System.out.println(line);
				content.append(line + "\n");
				line = br.readLine();
			}
			in.close();
			inr.close();
			br.close();
			findNewQuestion(questions, content);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return questions;
	}

	/**
	 * Returns the whole response body with every line ending in "\n", or null on failure.
	 */
	public static String getPaperJS(Context context, String dsturl) {
		StringBuilder content = new StringBuilder();

		try {
			URL url = new URL(dsturl);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setConnectTimeout(5 * 1000);
			connection.setReadTimeout(5 * 1000);
			connection.connect();
			InputStream in = connection.getInputStream();
			InputStreamReader inr = new InputStreamReader(in, "gb2312");
			BufferedReader br = new BufferedReader(inr);
			String line = br.readLine();
			while (line != null) {
				content.append(line + "\n");
				line = br.readLine();
			}
			in.close();
			inr.close();
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return content.toString();
	}

	/**
	 * Each found "<!--NewQuestion" marker closes the chunk started by the one before it; the text
	 * from the last marker up to "</body>" becomes the final chunk. With markers at 100 and 400
	 * and "</body>" at 900, the chunks are [100,400) and [400,900). With no marker, last stays 0
	 * and the page up to "</body>" becomes a single chunk.
	 */
	private static void findNewQuestion(ArrayList<String> questions,
			StringBuilder content) {
		Pattern p = Pattern.compile("<!--NewQuestion");
		Matcher m = p.matcher(content.toString());
		int pre = 0;
		int last = 0;
		while (m.find()) {
			if (pre == 0) {
				pre = m.start();
			}
			last = m.start();
			if (last > pre) {
				// The leading slash is dropped from the script path so it resolves relative to
				// wherever the chunk is later loaded.
				questions.add(content.substring(pre, last).replace(
						"/exam/js/exampaper.js", "exam/js/exampaper.js"));
				pre = last;
			}
		}
		int endPattern = content.lastIndexOf("</body>");
		if (endPattern != -1 && endPattern > last) { // that is the last form
			questions.add(content.substring(last, endPattern).replace(
					"/exam/js/exampaper.js", "exam/js/exampaper.js"));
		}
	}

	/**
	 * Sends every saved answer as a multipart form and returns true only when the server answers
	 * 200 and a reply line contains "完成".
	 */
	public static boolean postPaper(Context context) {

		String pageUrl = "http://" + CONSTANTS.server
				+ context.getResources().getString(R.string.pageUrl);
		HttpURLConnection conn = null;
		// Answers are gathered before connecting; a null list sends only the uid, runid and
		// database parts.
		ArrayList<HashMap<String, Object>> list = getAnswers(context);
		try {
			URL url = new URL(pageUrl);
			conn = (HttpURLConnection) url.openConnection();
			// 允许输入输出流
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			//使用POST方法
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "gb2312");
			String boundary = "---------------------------7da2137580612";
			conn.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + boundary);

			// On API levels above HONEYCOMB_MR2 the Keep-Alive header set above is replaced by
			// Close, so each post uses a fresh connection.
			if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
				conn.setRequestProperty("Connection", "Close");
			}
			// 建立输入流，向指向的URL传入参数
			conn.connect();
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

			for (int i = 0; list != null && i < list.size(); i++) {
				HashMap<String, Object> map = list.get(i);
				// Each delimiter is two hyphens followed by the boundary declared in Content-Type;
				// the final one at the end adds a trailing "--" as multipart requires.
				dos.writeBytes("-----------------------------7da2137580612\r\n");
				dos.writeBytes("Content-Disposition: form-data; name=\"c1\"\r\n\r\n");
				dos.write(CONSTANTS.user.getBytes("gb2312"));
				dos.writeBytes("\r\n");

				dos.writeBytes("-----------------------------7da2137580612\r\n");
				dos.writeBytes("Content-Disposition: form-data; name=\"c2\"\r\n\r\n");
				dos.write(map.get("answer").toString().getBytes("gb2312"));
				dos.writeBytes("\r\n");

				dos.writeBytes("-----------------------------7da2137580612\r\n");
				dos.writeBytes("Content-Disposition: form-data; name=\"c3\"\r\n\r\n");
				dos.write(map.get("filename").toString().getBytes());
				dos.writeBytes("\r\n");
				// next_record is "true" for every answer but the last, so with three files the
				// sequence is true, true, false.
				if (i < list.size() - 1) {
					dos.writeBytes("-----------------------------7da2137580612\r\n");
					dos.writeBytes("Content-Disposition: form-data; name=\"next_record\"\r\n\r\n");
					dos.write("true".getBytes());
					dos.writeBytes("\r\n");
				} else {
					dos.writeBytes("-----------------------------7da2137580612\r\n");
					dos.writeBytes("Content-Disposition: form-data; name=\"next_record\"\r\n\r\n");
					dos.write("false".getBytes());
					dos.writeBytes("\r\n");
				}
			}

			dos.writeBytes("-----------------------------7da2137580612\r\n");
			dos.writeBytes("Content-Disposition: form-data; name=\"uid\"\r\n\r\n");
			dos.write(CONSTANTS.user.getBytes("gb2312"));
			dos.writeBytes("\r\n");

			dos.writeBytes("-----------------------------7da2137580612\r\n");
			dos.writeBytes("Content-Disposition: form-data; name=\"runid\"\r\n\r\n");
			// CONSTANTS.runid must have been set by a successful login, or this line fails and the
			// post returns false.
			dos.write(CONSTANTS.runid.getBytes());
			dos.writeBytes("\r\n");

			dos.writeBytes("-----------------------------7da2137580612\r\n");
			dos.writeBytes("Content-Disposition: form-data; name=\"database\"\r\n\r\n");
			dos.writeBytes(CONSTANTS.database);
			dos.writeBytes("\r\n");
			dos.writeBytes("-----------------------------7da2137580612--\r\n");
			
			dos.flush();

			dos.close();
			// Closing the output stream ends the request body; asking for the response code then
			// sends it and waits for the reply.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream is = conn.getInputStream();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "gb2312"));
				String line = reader.readLine();
				while (line != null) {
					if (line.indexOf("完成") != -1) {
						return true;
					}
					line = reader.readLine();
				}	
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * Reads each ".txt" file in the directory returned by Utils.genrateFile for -1, in whatever
	 * order listFiles gives. It returns null when the directory is missing or empty, and an empty
	 * list when it holds no ".txt" files.
	 */
	private static ArrayList<HashMap<String, Object>> getAnswers(Context context) {
		ArrayList<HashMap<String, Object>> result = null;
		File dir = Utils.genrateFile(context, -1);

		if (!dir.exists() || !dir.isDirectory())
			return null;

		File files[] = dir.listFiles();

		if (files == null || files.length < 1)
			return null;

		result = new ArrayList<HashMap<String, Object>>();
		for (File f : files) {
			try {
				if (f.getName().endsWith("txt")) {
					// Files are read in the platform default charset, and each line is stored with
					// a trailing "\n".
					FileInputStream stream = new FileInputStream(f);
					BufferedReader bufferedReader = new BufferedReader(
							new InputStreamReader(stream));
					StringBuilder sb = new StringBuilder();
					String line = bufferedReader.readLine();
					while (line != null) {
						sb.append(line + "\n");
						line = bufferedReader.readLine();
					}
					stream.close();
					bufferedReader.close();
					HashMap<String, Object> data = new HashMap<String, Object>();
					// The StringBuilder itself is stored; postPaper turns it into text with
					// toString.
					data.put("answer", sb);
					// The name is cut at its first dot, so "12.txt" gives "12" and "a.b.txt" gives
					// "a".
					data.put("filename",
							f.getName().substring(0, f.getName().indexOf(".")));
					result.add(data);
				}
			} catch (Exception e) {
				// A file that fails to read is skipped and the loop goes on with the rest.
				e.printStackTrace();
			}
		}

		return result;
	}
}
