/*
 * Checks that HtmlEncode output, put in a single-quoted XML attribute and parsed by the JDK's DOM
 * parser, comes back through HtmlDecode as the exact text.
 */
package com.solsazo.common;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class UtilityTest {

	@Test
	public void encodedTextSurvivesASingleQuotedAttribute() throws Exception {
		// Raw newlines and tabs in an attribute would be normalized to spaces by the parser. Typed
		// entities must come back literally.
		String text = "Tom & Jerry's <\"chores\">\nline two\twith a typed &amp; and &#10;";
		String xml = "<chore name='" + Utility.HtmlEncode(text) + "'/>";
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml)));
		String read = document.getDocumentElement().getAttributes().getNamedItem("name").getNodeValue();
		assertEquals(text, Utility.HtmlDecode(read));
	}
}
