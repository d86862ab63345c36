/*
 * Static helper that re-serializes an XML string through an identity JAXP Transformer with
 * indentation switched on, and returns the indented text.
 */
package com.zalralia.utils;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public final class ZalraliaUtils {

	/**
	 * The private constructor keeps the class static-only.
	 */
	private ZalraliaUtils() {
	}

	/**
	 * The XML indented by two spaces.
	 */
	public static String prettyFormat(String xml) throws TransformerException {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// INDENT alone turns indentation on without fixing its width; this namespaced property,
		// read by the JDK's built-in transformer, sets the width to two spaces.
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		StringWriter writer = new StringWriter();
		transformer.transform(new StreamSource(new StringReader(xml)), new StreamResult(writer));
		return writer.toString();
	}
}
