// Stand-in for the org.htmlparser variant the chapter extractors call (not served by any registry),
// built on jsoup: a node of the parsed page.
package org.htmlparser;

import org.jsoup.nodes.Element;

public class Node {
	protected final Element element;

	public Node(Element element) {
		this.element = element;
	}
}
