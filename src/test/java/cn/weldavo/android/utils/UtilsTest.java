package cn.weldavo.android.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Rules of the utilities that opening a book, importing files and downloading rest on.
 */
public class UtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readerTakesTheBookIdFromTheIntentActionOnlyWhenItIsOne() {
		assertEquals(12, StringUtil.getIntValue("12"));
		assertEquals(0, StringUtil.getIntValue("android.intent.action.VIEW"));
		assertEquals(0, StringUtil.getIntValue(null));
		assertEquals(0, StringUtil.getIntValue("1700000000000"));
	}

	@Test
	public void importRecognisesBookFilesWhateverTheCase() {
		assertTrue(FileUtil.isBook("a.txt"));
		assertTrue(FileUtil.isBook("B.EPUB"));
		assertTrue(FileUtil.isBook("c.Mbk"));
		assertFalse(FileUtil.isBook("d.txt.jpg"));
		assertFalse(FileUtil.isBook("txt"));
	}

	@Test
	public void downloadUrlWithChineseAndSpacesBecomesAUriAndTheGzipBookIsUnpacked() throws Exception {
		String url = "http://meta.reader.example:8881/files/三国 演义.txt.gz?no=1&name=%E4%B8%89";
		URI uri = new URI(FileUtil.normalizeUrl(url));
		assertEquals("/files/三国 演义.txt.gz", uri.getPath());
		assertEquals("no=1&name=%E4%B8%89", uri.getRawQuery());
		assertEquals("/", FileUtil.normalizeUrl(new URI("http://h:8881").getPath()));

		byte[] text = "第一章\n正文".getBytes(StandardCharsets.UTF_8);
		File gz = tmp.newFile("book.temp");
		try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
			out.write(text);
		}
		File txt = new File(tmp.getRoot(), "book.txt");
		FileUtil.untieGzip(gz.getPath(), txt.getPath());
		assertArrayEquals(text, Files.readAllBytes(txt.toPath()));
	}
}
