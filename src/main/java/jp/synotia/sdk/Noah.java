/*
 * Lazily creates one random game user ID per process; synchronization stops concurrent first
 * callers from getting different IDs.
 */
package jp.synotia.sdk;

import java.util.UUID;

public class Noah {
	private static String sGameUserId = null;

	// ゲームユーザーID: 初回に作成し、以後同じものを返す
	public static synchronized String getGameUserId() {
		if (sGameUserId == null) {
			sGameUserId = UUID.randomUUID().toString();
		}
		return sGameUserId;
	}
}
