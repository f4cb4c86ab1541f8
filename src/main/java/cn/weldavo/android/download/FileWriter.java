/*
 * Writes downloaded bytes into one file opened for reading and writing. Downloader uses the offset
 * form for ranged parts and the plain form otherwise; both lock the writer, so one thread's seek
 * and write never interleave with another's.
 */
package cn.weldavo.android.download;

import java.io.IOException;
import java.io.RandomAccessFile;

public class FileWriter {

	private String filePath;

	private RandomAccessFile mRandomAccessFile;

	public FileWriter(String filePath) throws Exception {
		this.filePath = filePath;
		mRandomAccessFile = new RandomAccessFile(filePath, "rw");
	}

	public synchronized void write(byte[] buf, int len, long offset)
			throws Exception {
		// Seek and write must share one lock, since the file pointer is shared by every caller.
		mRandomAccessFile.seek(offset);
		mRandomAccessFile.write(buf, 0, len);
	}

	public synchronized void write(byte[] buf, int len) throws Exception {
		// Continues from wherever the last write left the file pointer, which is zero for a new
		// writer.
		mRandomAccessFile.write(buf, 0, len);
	}

	public void close() throws IOException {
		mRandomAccessFile.close();
	}

	public String getFilePath(){
		return filePath;
	}

	/**
	 * Truncates the file to zero length.
	 */
	public void deleteFile() throws IOException {
		mRandomAccessFile.setLength(0);
	}
}
