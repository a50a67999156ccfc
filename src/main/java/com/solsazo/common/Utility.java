package com.solsazo.common;

/**
 * Text helpers for the list files, whose values sit in single-quoted XML attributes.
 */
public class Utility {

	/**
	 * Escapes the XML special characters, and writes line breaks and tabs as character
	 * references, which keeps them through the parser's attribute normalization. Null gives "".
	 */
	public static String HtmlEncode(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder encoded = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': encoded.append("&amp;"); break;
			case '<': encoded.append("&lt;"); break;
			case '>': encoded.append("&gt;"); break;
			case '"': encoded.append("&quot;"); break;
			case '\'': encoded.append("&apos;"); break;
			case '\n': encoded.append("&#10;"); break;
			case '\r': encoded.append("&#13;"); break;
			case '\t': encoded.append("&#9;"); break;
			default: encoded.append(c);
			}
		}
		return encoded.toString();
	}

	/**
	 * Counterpart of HtmlEncode for attribute values read through the DOM parser. The parser has
	 * already resolved every reference HtmlEncode writes, so the value is the original text and is
	 * returned as it is: resolving again would turn a typed "&amp;" into "&".
	 */
	public static String HtmlDecode(String text) {
		return text;
	}
}
