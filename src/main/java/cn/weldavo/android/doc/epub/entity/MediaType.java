package cn.weldavo.android.doc.epub.entity;

/**
 * epub 清单中用到的资源类型。
 */
public enum MediaType {
	XHTML("application/xhtml+xml", ".xhtml"),
	HTML("text/html", ".html"),
	NCX("application/x-dtbncx+xml", ".ncx"),
	CSS("text/css", ".css"),
	JPG("image/jpeg", ".jpg"),
	PNG("image/png", ".png"),
	GIF("image/gif", ".gif");

	private final String name;
	private final String extension;

	MediaType(String name, String extension) {
		this.name = name;
		this.extension = extension;
	}

	/**
	 * 含点的扩展名，如".png"。
	 */
	public String getExtension() {
		return extension;
	}

	/**
	 * @return 未知的类型返回 null
	 */
	public static MediaType getMediaTypeByName(String mediaTypeName) {
		for (MediaType type : values()) {
			if (type.name.equalsIgnoreCase(mediaTypeName)) {
				return type;
			}
		}
		return null;
	}

	/**
	 * 按文件扩展名判断类型，未知的返回 null。
	 */
	public static MediaType determineMediaType(String fileName) {
		String lower = fileName.toLowerCase();
		if (lower.endsWith(".jpeg")) {
			return JPG;
		}
		if (lower.endsWith(".htm")) {
			return HTML;
		}
		for (MediaType type : values()) {
			if (lower.endsWith(type.extension)) {
				return type;
			}
		}
		return null;
	}

	public static boolean isImage(MediaType type) {
		return type == JPG || type == PNG || type == GIF;
	}
}
