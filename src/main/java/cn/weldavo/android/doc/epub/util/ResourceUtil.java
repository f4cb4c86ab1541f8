package cn.weldavo.android.doc.epub.util;

import cn.weldavo.android.utils.IOUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jsoup.nodes.Entities;

/**
 * 读取 epub 压缩包中的资源。
 */
public class ResourceUtil {
	private static final Pattern DOCTYPE = Pattern.compile("<!DOCTYPE[^>\\[]*(\\[[^\\]]*\\])?[^>]*>", Pattern.CASE_INSENSITIVE);
	private static final Pattern NAMED_ENTITY = Pattern.compile("&([A-Za-z][A-Za-z0-9]*);");

	/**
	 * 资源的 UTF-8 文本，资源不存在时返回 null。
	 */
	public static String getResAsString(ZipFile zipFile, String entryPath) throws IOException {
		ZipEntry entry = zipFile.getEntry(entryPath);
		return entry == null ? null : new String(readEntry(zipFile, entry), "UTF-8");
	}

	/**
	 * 去掉 BOM 和 DOCTYPE，把 XML 未定义的实体（如&amp;nbsp;）换成字符引用，使 pull 解析器能够解析。
	 */
	public static String processXmlContent(String xml) {
		if (xml == null) {
			return null;
		}
		if (xml.startsWith("\uFEFF")) {
			xml = xml.substring(1);
		}
		xml = DOCTYPE.matcher(xml).replaceFirst("");
		Matcher m = NAMED_ENTITY.matcher(xml);
		StringBuffer sb = new StringBuffer(xml.length());
		while (m.find()) {
			String name = m.group(1);
			String replacement = m.group();
			if (!name.matches("amp|lt|gt|quot|apos")) {
				String value = Entities.getByName(name);
				replacement = value.length() == 0 ? "" : "&#" + value.codePointAt(0) + ";";
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * 资源的字节：先按路径查找，再找第一个 comparable 认可的条目；都没有时返回 null。
	 */
	public static byte[] getResAsBytes(ZipFile zipFile, String resPath, LookupComparable comparable) throws IOException {
		ZipEntry entry = zipFile.getEntry(resPath);
		if (entry == null) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry e = entries.nextElement();
				if (comparable.compare(e.getName(), resPath)) {
					entry = e;
					break;
				}
			}
		}
		return entry == null ? null : readEntry(zipFile, entry);
	}

	private static byte[] readEntry(ZipFile zipFile, ZipEntry entry) throws IOException {
		InputStream in = zipFile.getInputStream(entry);
		try {
			return IOUtil.toByteArray(in);
		} finally {
			in.close();
		}
	}

	public interface LookupComparable {
		boolean compare(String entryFileName, String resPath);
	}
}
