// Stand-in for the org.htmlparser variant the chapter extractors call (not served by any registry),
// built on jsoup: holds a page already decoded to a string (the charset only names that decoding).
package org.htmlparser;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class Parser {
	final Document document;

	public Parser(String html, String charset) {
		document = Jsoup.parse(html);
	}
}
