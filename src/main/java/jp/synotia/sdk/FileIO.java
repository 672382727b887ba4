/*
 * Reads a whole stream into a UTF-8 string.
 */
package jp.synotia.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

class FileIO {
	// ストリームの内容をすべて文字列として返す
	static String streamToString(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = is.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		// Decoding once at the end keeps multi-byte characters whole even when they straddle two
		// buffer reads.
		return out.toString("UTF-8");
	}
}
