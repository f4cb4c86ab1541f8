package cn.weldavo.android.utils;

public enum Encoding {
	/**
	 * The string given to each constant is the charset name returned by getName.
	 */
	UTF8("UTF-8"), GBK("GBK");

	private final String name;

	private Encoding(String name) {
		this.name = name;
	}

	/**
	 * The charset name Java and Android accept.
	 */
	public String getName() {
		return name;
	}
}
