package cn.weldavo.android.utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

public class FileUtil {

	/**
	 * Each thread gets its own array, created on first use, so a thread never shares its buffer
	 * with another.
	 */
	private final static ThreadLocal<byte[]> threadSafeByteBuffer = new ThreadLocal<byte[]>();

	private final static char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * A null argument is ignored, and any exception thrown by close is swallowed.
	 */
	public static void closeCloseable(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
			}
		}
	}

	public static void closeSocket(Socket s) {
		if (s != null) {
			try {
				s.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Deletes the directory with everything in it.
	 */
	public static void deleteDirectory(File dir) {
		if (dir == null) {
			return;
		}
		// listFiles gives null when dir is not a directory or cannot be read, so in that case only
		// dir itself is deleted.
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					deleteDirectory(child);
				} else {
					child.delete();
				}
			}
		}
		dir.delete();
	}

	/**
	 * e.g. "512B", "12.3KB", "1.25MB".
	 */
	public static String getSizeStr(long size) {
		// For example, 1536 gives "1.5KB" and 1048576 gives "1.00MB". String.format uses the
		// default locale, so the decimal mark can differ.
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return String.format("%.1fKB", size / 1024f);
		}
		return String.format("%.2fMB", size / (1024f * 1024f));
	}

	/**
	 * One 8 KB buffer per thread, reused.
	 */
	public static byte[] getThreadSafeByteBuffer() {
		byte[] buf = threadSafeByteBuffer.get();
		if (buf == null) {
			buf = new byte[8192];
			threadSafeByteBuffer.set(buf);
		}
		return buf;
	}

	public static boolean isBook(String fileName) {
		return StringUtil.endsWithIgnoreCase(fileName, ".txt")
				|| StringUtil.endsWithIgnoreCase(fileName, ".epub")
				|| StringUtil.endsWithIgnoreCase(fileName, ".mbk");
	}

	public static boolean isFileExist(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * Makes a URL or a decoded path legal for java.net.URI and an HTTP request line: spaces,
	 * non-ASCII and the characters URI rejects are percent-encoded as UTF-8, everything else
	 * (reserved characters, existing %XX) stays. An empty path gives "/".
	 */
	public static String normalizeUrl(String url) {
		if (url == null || url.length() == 0) {
			return "/";
		}
		StringBuilder sb = new StringBuilder(url.length() + 16);
		for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
			// The mask turns the signed byte into 0..255, so every UTF-8 multibyte sequence is
			// escaped byte by byte. For example, 'é' becomes %C3%A9.
			int c = b & 0xff;
			// This escapes control characters, the space, DEL and all bytes above it, plus the
			// listed characters. '%' is not listed, so existing %XX escapes pass through
			// unchanged.
			if (c <= 0x20 || c >= 0x7f || "\"<>\\^`{|}".indexOf(c) >= 0) {
				sb.append('%').append(HEX[c >> 4]).append(HEX[c & 0xf]);
			} else {
				sb.append((char) c);
			}
		}
		return sb.toString();
	}

	/**
	 * 解压gzip文件; errors are only logged.
	 */
	public static void untieGzip(String gzPath, String outPath) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new GZIPInputStream(new FileInputStream(gzPath));
			// GZIPInputStream reads the header in its constructor, so an input that is not gzip
			// fails before outPath is created.
			out = new FileOutputStream(outPath);
			IOUtil.copy(in, out);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeCloseable(in);
			closeCloseable(out);
		}
	}

	/**
	 * Writes the stream to dir + fileName, making the directory first. Returns the file, or null on
	 * failure.
	 */
	public File write2SDFromInput(String dir, String fileName, InputStream in) {
		OutputStream out = null;
		try {
			// The result of mkdirs is not checked. If the directory is still missing,
			// FileOutputStream throws and null is returned.
			new File(dir).mkdirs();
			// dir must end with a separator, because fileName is appended as plain text.
			File file = new File(dir + fileName);
			out = new FileOutputStream(file);
			IOUtil.copy(in, out);
			out.flush();
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			closeCloseable(out);
		}
	}
}
