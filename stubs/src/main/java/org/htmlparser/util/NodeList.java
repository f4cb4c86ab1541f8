// Stand-in for the org.htmlparser variant the chapter extractors call (not served by any registry),
// built on jsoup: the nodes a selector matched, in page order.
package org.htmlparser.util;

import org.htmlparser.Node;

import java.util.ArrayList;
import java.util.List;

public class NodeList {
	private final List<Node> nodes = new ArrayList<Node>();

	public void add(Node node) {
		nodes.add(node);
	}

	public int size() {
		return nodes.size();
	}

	public Node elementAt(int i) {
		return nodes.get(i);
	}
}
