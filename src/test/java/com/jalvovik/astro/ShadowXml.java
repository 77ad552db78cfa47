/*
 * Lets android.util.Xml.parse run in JVM tests by passing the stream and the caller's content
 * handler to the JDK's SAX parser.
 */
package com.jalvovik.astro;

import android.util.Xml;
import java.io.InputStream;
import javax.xml.parsers.SAXParserFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The host's part: Robolectric has no native expat for android.util.Xml.parse, so the JDK's SAX
 * parser does the parsing, as expat does on a device.
 */
@Implements(Xml.class)
public class ShadowXml {
	@Implementation
	protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler handler) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// With namespace awareness on, the handler receives namespace URIs and local names in its
		// element callbacks.
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		InputSource source = new InputSource(in);
		// Enum names such as UTF_8 or ISO_8859_1 become the charset names UTF-8 and ISO-8859-1.
		source.setEncoding(encoding.name().replace('_', '-'));
		reader.parse(source);
	}
}
