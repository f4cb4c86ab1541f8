// Stand-in for the org.htmlparser variant the chapter extractors call (not served by any registry),
// built on jsoup: an <a> node.
package org.htmlparser.tags;

import org.htmlparser.Node;
import org.jsoup.nodes.Element;

public class LinkTag extends Node {
	public LinkTag(Element element) {
		super(element);
	}

	/** The href as the page gives it (entities decoded, not resolved against a base). */
	public String getLink() {
		return element.attr("href");
	}

	public String getLinkText() {
		return element.text();
	}
}
