package cn.weldavo.android.doc.mbk;

import cn.weldavo.android.utils.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

/**
 * 把 .mbk 书转为 TxtDocument 可读的文本文件 &lt;输出目录&gt;&lt;书名&gt;_&lt;bookId&gt;.tmbk。
 * .mbk 按 GZIP 压缩的文本读取，解压后的文本原样写出，编码由 TxtDocument 识别。
 */
public class Mbk2TxtFileTransformer {
	private String mbkFilePath;
	private String outDirPath;
	private TransformProgressListener listener;
	private int bookId;

	public Mbk2TxtFileTransformer(String mbkFilePath, String outDirPath, TransformProgressListener listener, int bookId) {
		this.mbkFilePath = mbkFilePath;
		this.outDirPath = outDirPath;
		this.listener = listener;
		this.bookId = bookId;
	}

	/**
	 * 在调用者的线程中转换，进度按已读的压缩字节计。
	 * 
	 * @return 1 表示成功
	 * @throws IOException 文件不可读或不是 GZIP 格式
	 */
	public int transform() throws IOException {
		String fileName = mbkFilePath.substring(mbkFilePath.lastIndexOf("/") + 1, mbkFilePath.lastIndexOf("."));
		File outFile = new File(outDirPath + fileName + "_" + bookId + ".tmbk");
		final long total = Math.max(1, new File(mbkFilePath).length());
		InputStream in = new GZIPInputStream(new FilterInputStream(new FileInputStream(mbkFilePath)) {
			private long read;
			private int percent = -1;

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				int n = super.read(b, off, len);
				if (n > 0) {
					read += n;
					int now = (int) (read * 100 / total);
					if (now != percent && listener != null) {
						percent = now;
						listener.onProgressUpdate(now);
					}
				}
				return n;
			}
		});
		try {
			OutputStream out = new FileOutputStream(outFile);
			try {
				IOUtil.copy(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		if (listener != null) {
			listener.onProgressUpdate(100);
		}
		return 1;
	}

	public interface TransformProgressListener {
		public void onProgressUpdate(int progress);
	}
}
