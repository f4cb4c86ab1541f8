package cn.weldavo.android.doc.epub.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

/**
 * 一本 epub 书：打开的 zip 文件、书名、作者、封面和清单中的资源。
 */
public class EpubBook {
	private static final Pattern PARAGRAPH_PADDING = Pattern.compile("^[\\s\u3000\u00a0]+|[\\s\u3000\u00a0]+$");
	private ZipFile bookZipFile;
	private String name;
	private String author;
	private byte[] coverImgData;
	/* 清单中的资源，按 id */
	private Map<String, Resource> resourceMapping = new LinkedHashMap<String, Resource>();

	public EpubBook(String epubFilePath) throws Exception {
		bookZipFile = new ZipFile(epubFilePath);
	}

	public ZipFile getBookZipFile() {
		return bookZipFile;
	}

	public void closeBookZipFile() {
		try {
			bookZipFile.close();
		} catch (Exception e) {
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public byte[] getCoverImgData() {
		return coverImgData;
	}

	public void setCoverImgData(byte[] coverImgData) {
		this.coverImgData = coverImgData;
	}

	public Resource getResource(String id) {
		return resourceMapping.get(id);
	}

	public Map<String, Resource> getResourceMapping() {
		return resourceMapping;
	}

	public void addResource(Resource resource) {
		resourceMapping.put(resource.id, resource);
	}

	/**
	 * 把章节的 xhtml（或页面片段、纯文本）变为阅读用的文本：去掉标签、脚本和样式，块元素和换行变为分段，
	 * 每段以两个全角空格缩进，段间以"\n"分隔。content 为 null 时抛出异常，抽取器以此识别非章节页面。
	 */
	public static String processChapterContent(String content) {
		final StringBuilder text = new StringBuilder(content.length());
		if (content.indexOf('<') < 0) {
			text.append(org.jsoup.parser.Parser.unescapeEntities(content, false));
		} else {
			Element body = Jsoup.parse(content).body();
			body.select("script, style").remove();
			NodeTraversor.traverse(new NodeVisitor() {
				@Override
				public void head(Node node, int depth) {
					if (node instanceof TextNode) {
						text.append(((TextNode) node).text());
					} else if (node instanceof Element && (((Element) node).isBlock() || "br".equals(node.nodeName()))) {
						text.append('\n');
					}
				}

				@Override
				public void tail(Node node, int depth) {
					if (node instanceof Element && ((Element) node).isBlock()) {
						text.append('\n');
					}
				}
			}, body);
		}
		StringBuilder result = new StringBuilder(text.length());
		for (String paragraph : text.toString().split("\n")) {
			paragraph = PARAGRAPH_PADDING.matcher(paragraph).replaceAll("");
			if (paragraph.length() > 0) {
				result.append(result.length() > 0 ? "\n" : "").append("\u3000\u3000").append(paragraph);
			}
		}
		return result.toString();
	}

	public static class Resource {
		public String id;
		public String resPath;
		public MediaType mediaType;

		public Resource(String id, String resPath, MediaType mediaType) {
			this.id = id;
			this.resPath = resPath;
			this.mediaType = mediaType;
		}
	}
}
