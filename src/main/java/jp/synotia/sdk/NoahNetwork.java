/*
 * Sends video-finished and video-cancelled reports to a reward server as form posts signed with
 * HMAC-SHA256. The single instance reads the server URL and secret key from the app's string
 * resources on the first getInstance call, and the context passed to later calls is ignored.
 * getVideoFinish and getVideoCancel each collect their fields in a sorted map and hand it to post.
 * post builds the query, signs it, appends the signature, writes the body and waits for the
 * response code. It returns the connection still open, with the response ready for the caller to
 * read.
 */
package jp.synotia.sdk;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class NoahNetwork {
	private static final String HMAC_ALGORITHM = "HmacSHA256";
	private static NoahNetwork sInstance = null;

	private final String mServerUrl;
	private final String mSecretKey;

	private NoahNetwork(Context context) {
		mServerUrl = getSetting(context, "jp_synotia_sdk_server_url");
		mSecretKey = getSetting(context, "jp_synotia_sdk_secret_key");
	}

	/**
	 * Synchronized so that two threads calling at once cannot both build an instance.
	 */
	static synchronized NoahNetwork getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new NoahNetwork(context);
		}
		return sInstance;
	}

	/**
	 * getIdentifier returns 0 when no string of that name exists, and getString then throws
	 * Resources.NotFoundException.
	 */
	private static String getSetting(Context context, String name) {
		return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
	}

	// 動画の視聴完了を報酬サーバーに通知する
	HttpURLConnection getVideoFinish(String gameUserId, String videoId, String uid) throws InvalidKeyException, NoSuchAlgorithmException, IOException {
		// The TreeMap sorts the keys, which fixes the order of the signed query: game_user_id,
		// uid, video_id. For a cancel report the order is duration, game_user_id, playtime, uid,
		// video_id.
		Map<String, String> params = new TreeMap<String, String>();
		params.put("game_user_id", gameUserId);
		params.put("video_id", videoId);
		params.put("uid", uid);
		return post("/video/finish", params);
	}

	// 動画の視聴中断を再生時間と動画の長さとともに報酬サーバーに通知する
	HttpURLConnection getVideoCancel(String gameUserId, String videoId, String playtime, String duration, String uid) throws InvalidKeyException, NoSuchAlgorithmException, IOException {
		Map<String, String> params = new TreeMap<String, String>();
		params.put("game_user_id", gameUserId);
		params.put("video_id", videoId);
		params.put("playtime", playtime);
		params.put("duration", duration);
		params.put("uid", uid);
		return post("/video/cancel", params);
	}

	// パラメータをアプリの秘密鍵によるHMACで署名して送信し、応答を受けた接続を返す
	private HttpURLConnection post(String path, Map<String, String> params) throws InvalidKeyException, NoSuchAlgorithmException, IOException {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (query.length() > 0) {
				query.append('&');
			}
			// A null value is sent as an empty value. The keys are appended unencoded.
			query.append(param.getKey()).append('=').append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
		}
		Mac mac = Mac.getInstance(HMAC_ALGORITHM);
		mac.init(new SecretKeySpec(mSecretKey.getBytes("UTF-8"), HMAC_ALGORITHM));
		StringBuilder signature = new StringBuilder();
		// The MAC covers only the query built so far, before the signature field is added. Each
		// byte becomes two lowercase hex digits, so a byte of 0xFF gives "ff" and the signature is
		// 64 characters long.
		for (byte b : mac.doFinal(query.toString().getBytes("UTF-8"))) {
			signature.append(String.format("%02x", b));
		}
		query.append("&signature=").append(signature);

		HttpURLConnection connection = (HttpURLConnection) new URL(mServerUrl + path).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try {
			try (OutputStream out = connection.getOutputStream()) {
				out.write(query.toString().getBytes("UTF-8"));
			}
			// Reading the response code makes the request complete before the method returns. If
			// that step or the write fails, the connection is disconnected and the IOException is
			// passed on.
			connection.getResponseCode();
		} catch (IOException e) {
			connection.disconnect();
			throw e;
		}
		return connection;
	}
}
