/*
 * Exposes one process-wide cached thread pool, which creates threads on demand and reuses idle
 * ones.
 */
package jp.synotia.sdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class NoahThreadManager {
	// SDKのバックグラウンド処理で共有するスレッドプール
	private static final ExecutorService sThreadPool = Executors.newCachedThreadPool();

	static ExecutorService getThreadPool() {
		return sThreadPool;
	}
}
