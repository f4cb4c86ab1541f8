package cn.weldavo.android.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtil {

	/**
	 * Reads the stream to its end; closing it is left to the caller.
	 */
	public static byte[] toByteArray(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return out.toByteArray();
	}

	/**
	 * Copies the stream to its end into out; closing both is left to the caller.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		// Each call allocates its own 8 KB buffer, so nested or concurrent copies never share one.
		byte[] buf = new byte[8192];
		int len;
		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
	}
}
