package api.amfs.content.util;

import com.liferay.portal.kernel.theme.ThemeDisplay;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** Stand-in for the maker's web content helper: a field of an article's structured content. */
public class ContentUtil {

	/** The text of the n-th (1-based) dynamic element of that name, or "" when there is none. */
	public static String getWebContentVal(String content, int nth, String fieldName, ThemeDisplay themeDisplay)
			throws Exception {
		NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(content))).getElementsByTagName("dynamic-element");
		int found = 0;
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			if (fieldName.equals(element.getAttribute("name")) && ++found == nth) {
				return element.getElementsByTagName("dynamic-content").item(0).getTextContent();
			}
		}
		return "";
	}
}
