/*
 * Posts a form-encoded body to a URL and returns the whole response as one string, with wrappers
 * that parse it into a JSON object or array. Parse failures are swallowed and yield null, while
 * network errors propagate to the caller.
 */
package game;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetUtil {
	public static JSONObject getJsonFromUrl(String _url, String rawData) throws Exception {
		JSONObject json = null;
		try {
			String stream = loadUrl(_url, rawData);
			json = new JSONObject(stream);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Returns null instead of throwing when the text is not a JSON array, so callers must handle
	 * null.
	 */
	public static JSONArray getJsonArrayFromUrl(String _url, String rawData) throws Exception {
		JSONArray json = null;
		try {
			String stream = loadUrl(_url, rawData);
			json = new JSONArray(stream);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Little-endian: bs[0] is the lowest byte, so {0x01, 0x02} gives 0x0201 = 513; null gives -1.
	 */
	private static int getInt(byte[] bs) {
		if (bs == null)
			return -1 ;
		int value = 0 ;
		for (int i = 0; i < bs.length; i++) {
			value += (bs[i] & 0xff) << (8*i);
		}
		return value ;
	}

	public static String loadUrl(String _url, String rawData) throws Exception {
        String result=null;
		HttpURLConnection conn = null;
		InputStreamReader in = null;
		System.out.println("loadUrl==>_url=" + _url);
		try {
			// A null body is sent as an empty POST.
			if (rawData == null)
				rawData = "";
			URL url = new URL(_url);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Charset", "utf-8");

			//读取网页内容
			StringBuffer buffstr=new StringBuffer("");
			//发送参数
			System.out.println("connect before");
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			// writeBytes keeps only the low byte of each char.
			out.writeBytes(rawData);
			System.out.println("connect after");
			out.flush();
			out.close();

			in = new InputStreamReader(conn.getInputStream());
			BufferedReader bufferedReader = new BufferedReader(in);
			String inputLine = null;
			// readLine strips line breaks, so the lines of a multi-line response are joined
			// without separators.
			while ((inputLine = bufferedReader.readLine()) != null) {
				buffstr.append(inputLine);
			}

			result = buffstr.toString();

		} finally {
			// Runs on failure too: the connection is released and the exception then propagates,
			// so result is only returned after a full read.
			if (conn != null){
				conn.disconnect();
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		System.out.println("loadUrl==>result=" + result);
		return result  ;
	}
}
