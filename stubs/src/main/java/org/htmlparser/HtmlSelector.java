// Stand-in for the org.htmlparser variant the chapter extractors call (not served by any registry),
// built on jsoup. Selector language of the extractors: steps separated by spaces, each a tag name
// followed by conditions: attr='pattern' (whole attribute value), #'pattern' (text of the element),
// and :N (keep only the N-th match of the step, from 0). A pattern matches whole, '*' standing for
// any text. Each step looks among the descendants of the previous step's matches.
package org.htmlparser;

import org.htmlparser.tags.LinkTag;
import org.htmlparser.util.NodeList;
import org.jsoup.nodes.Element;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlSelector {
	private static final Pattern TOKEN = Pattern.compile("([\\w-]+)='([^']*)'|#'([^']*)'|:(\\d+)|([\\w-]+)");

	public static NodeList getNodeList(Parser parser, String selector) {
		List<Element> current = new ArrayList<Element>();
		current.add(parser.document);
		List<Element> matches = null;
		Matcher m = TOKEN.matcher(selector);
		while (m.find()) {
			if (m.group(5) != null) {
				if (matches != null) {
					current = matches;
				}
				Set<Element> next = new LinkedHashSet<Element>();
				for (Element e : current) {
					for (Element d : e.getElementsByTag(m.group(5))) {
						if (d != e) {
							next.add(d);
						}
					}
				}
				matches = new ArrayList<Element>(next);
			} else if (matches != null && m.group(4) != null) {
				int n = Integer.parseInt(m.group(4));
				List<Element> one = new ArrayList<Element>();
				if (n < matches.size()) {
					one.add(matches.get(n));
				}
				matches = one;
			} else if (matches != null) {
				Pattern p = wildcard(m.group(1) != null ? m.group(2) : m.group(3));
				List<Element> kept = new ArrayList<Element>();
				for (Element e : matches) {
					String value = m.group(1) != null ? (e.hasAttr(m.group(1)) ? e.attr(m.group(1)) : null) : e.text();
					if (value != null && p.matcher(value).matches()) {
						kept.add(e);
					}
				}
				matches = kept;
			}
		}
		NodeList list = new NodeList();
		if (matches != null) {
			for (Element e : matches) {
				list.add("a".equals(e.tagName()) ? new LinkTag(e) : new Node(e));
			}
		}
		return list;
	}

	/** First match, or null. */
	public static Node getNode(Parser parser, String selector) {
		NodeList list = getNodeList(parser, selector);
		return list.size() > 0 ? list.elementAt(0) : null;
	}

	/** HTML of the first match, or null when nothing matches. */
	public static String getHtml(Parser parser, String selector) {
		Node node = getNode(parser, selector);
		return node == null ? null : node.element.outerHtml();
	}

	private static Pattern wildcard(String pattern) {
		StringBuilder regex = new StringBuilder();
		String[] parts = pattern.split("\\*", -1);
		for (int i = 0; i < parts.length; i++) {
			regex.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
		}
		return Pattern.compile(regex.toString(), Pattern.DOTALL);
	}
}
