package cn.weldavo.android.download;

import cn.weldavo.android.utils.FileUtil;
import cn.weldavo.android.utils.MiscUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Downloads one byte range of a URI over a raw socket with a hand-written HTTP/1.1 GET, writing
 * into a shared FileWriter; retries up to 10 times and returns false only when all attempts fail.
 */
public class Downloader implements Callable<Boolean> {

	private URI uri;

	private FileWriter fileWriter;

	private volatile long beginOffset;

	private volatile long endOffset;

	private OnThreadUpdateProgressListener progressListener;

	private Future<Boolean> future;

	private boolean manuallyClosed;

	private boolean shouldSeek;

	public Downloader(URI uri, FileWriter fileWriter, long beginOffset, long endOffset, OnThreadUpdateProgressListener progressListener) {
		this.uri = uri;
		this.fileWriter = fileWriter;
		this.beginOffset = beginOffset;
		this.endOffset = endOffset;
		this.progressListener = progressListener;
		// An offset of -1 means no Range header and sequential writes from the writer's current
		// position.
		shouldSeek = beginOffset != -1;
	}

	@Override
	public synchronized Boolean call() {
		manuallyClosed = false;

		// number of attempt
		int nattempt = 10;
		while (--nattempt >= 0) {
			Socket socket = null;
			InputStream sockis = null;
			OutputStream socksos = null;
			// beginOffset advances as bytes arrive, so a retry resumes where the last attempt
			// stopped and a finished range returns at once; a download of unknown end (-1) is
			// finished only when its answer ends.
			if (endOffset != -1 && beginOffset > endOffset) {
				return true;
			}
			try {
				socket = MultiThreadDownloadManager.openSocket(uri);
				// check if the thread is interrupted
				if (Thread.currentThread().isInterrupted()) {
					return true;
				}
				socket.setSoTimeout(30 * 1000);
				sockis = socket.getInputStream();
				socksos = socket.getOutputStream();

				// send HTTP request
				StringBuilder sb = MiscUtil.getThreadSafeStringBuilder();
				sb.append("GET ").append(FileUtil.normalizeUrl(uri.getPath()));

				if (uri.getQuery() != null) {
					sb.append('?').append(uri.getQuery());
				}
				sb.append(" HTTP/1.1\r\nHost: ").append(uri.getHost());

				if (uri.getPort() != -1) {
					sb.append(':').append(uri.getPort());
				}
				sb.append("\r\nConnection:close\r\nAccept: */*\r\n");
				// Range end is inclusive, e.g. 0-99 asks for 100 bytes.
				boolean ranged = beginOffset != -1;
				if (beginOffset != -1)
					sb
							.append("Range: bytes=")
							.append(beginOffset)
							.append('-')
							.append(endOffset);
				else {
					// Only the first attempt sees -1; later retries then send a Range from the
					// bytes already written, though writes stay unseeked.
					beginOffset = 0;
				}
				sb.append("\r\n\r\n");

				socksos.write(sb.toString().getBytes("utf-8"));

				socksos.flush();

				// now read from socks
				// read the header first
				StringBuilder head = new StringBuilder();
				while (true) {
					// Skips the response headers up to the first blank line, keeping the status
					// line at their start.
					int ch = sockis.read();
					head.append((char) ch);
					if (ch == -1) {
						break;
					} else if (ch == '\r') {
						if (sockis.read() == '\n' && sockis.read() == '\r'
								&& sockis.read() == '\n') {
							break;
						}
					}
				}
				// Only 206 answers a Range and only 200 a plain request: an error body, or the whole
				// file sent for a range, is not this range's data, so the attempt fails.
				if (!head.toString().startsWith(ranged ? "206" : "200", "HTTP/1.1 ".length())) {
					throw new IOException("HTTP status " + head);
				}

				byte[] buf = FileUtil.getThreadSafeByteBuffer();
				while (true) {
					if (Thread.currentThread().isInterrupted()) {
						return true;
					}
					int len = sockis.read(buf);
					if (len != -1) {
						// Seeking is needed because several downloaders may share one file; write
						// is synchronized so seek and write stay paired.
						if (shouldSeek) {
							fileWriter.write(buf, len, beginOffset);
						} else {
							fileWriter.write(buf, len);
						}
						beginOffset += len;
						if (progressListener != null) {
							progressListener.onUpdateProgress(len);
						}
					} else {
						return true;
					}
				}

			} catch (Exception e) {
				// retry on the next attempt
			} finally {
				FileUtil.closeCloseable(socksos);
				FileUtil.closeCloseable(sockis);
				FileUtil.closeSocket(socket);
			}
			// if manually closed, just return true
			if (manuallyClosed) {
				return true;
			}
		}
		return false;
	}

	/**
	 * stop the downloading work
	 */
	public void stop() throws Exception {
		// Set before cancelling so the interrupted attempt sees it and does not retry.
		manuallyClosed = true;
		if (future != null) {
			// interrupt the running download thread
			future.cancel(true);
		}
	}

	/**
	 * wait for the downloading to be complete successfully or exceptionally
	 */
	public Boolean waitForItToComplete() throws InterruptedException, ExecutionException, CancellationException {
		// Throws if setFuture was never called.
		return future.get();
	}

	public void setFuture(Future<Boolean> future) {
		this.future = future;
	}

	public long getBeginOffset() {
		return beginOffset;
	}

	public long getEndOffset() {
		return endOffset;
	}

	public void setBeginOffset(long beginOffset) {
		this.beginOffset = beginOffset;
	}

	public void setEndOffset(long endOffset) {
		this.endOffset = endOffset;
	}

	public void setFileWriter(FileWriter fileWriter) {
		this.fileWriter = fileWriter;
	}

}
