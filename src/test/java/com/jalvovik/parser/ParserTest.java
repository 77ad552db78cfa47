/*
 * Feeds small XML strings to the app's three parsers, with the ShadowXml shadow in place, and
 * checks the fields each one maps. AstroParser answers through a CallBackXML callback; the two
 * notification parsers return a NotificationItem.
 */
package com.jalvovik.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalvovik.astro.ShadowXml;
import com.jalvovik.interfaces.CallBackXML;
import com.jalvovik.messages.AstroBean;
import com.jalvovik.messages.NotificationItem;
import java.util.Vector;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public class ParserTest {

	/** What AstroParser handed to its callback: the bean, or "error: message". */
	private static Object astro(String xml) {
		// A one-element array lets the anonymous callback hand back its result. The result is read
		// right after construction, so the parse is expected to finish inside the constructor.
		final Object[] got = new Object[1];
		new AstroParser(xml, new CallBackXML() {
			public void setXMLResponse(Vector<Object> output) {
				got[0] = output.get(0);
			}

			public void setXMLResponseError(Exception e, String msg) {
				got[0] = "error: " + msg;
			}
		});
		return got[0];
	}

	@Test
	public void astroParserGivesFieldsOrReportsError() {
		AstroBean b = (AstroBean) astro("<I><T/><P1/><P2>Leo</P2><C>text</C></I>");
		// An empty element is expected to give "", not null.
		assertEquals("", b.getT());
		assertEquals("Leo", b.getP2());
		assertEquals("text", b.getC());
		assertEquals("error: Error to Document", astro("<I><T>broken</I>"));
		assertEquals("error: Error to Document", astro("<X><C>no item</C></X>"));
	}

	@Test
	public void notificationParserReadsItemOrGivesNullForWrongRoot() {
		NotificationItem n = new NotificationParser("<N><ID>103</ID><EID>5003</EID><TY>market</TY><T>Nifty</T>"
				+ "<TN>http://astro.service.example/thumbs/103.png</TN><S>2024-03-15 09:00:00</S></N>", false).parse();
		assertEquals("103", n.getId());
		assertEquals("Nifty", n.getTitle());
		assertEquals("http://astro.service.example/thumbs/103.png", n.getThumbUrl());
		assertEquals("2024-03-15 09:00:00", n.getStamp());
		// A wrong root gives null here, whereas AstroParser reports an error instead.
		assertNull(new NotificationParser("<I><T>Nifty</T></I>", false).parse());
	}

	@Test
	public void notificationParser2MapsItemFields() {
		NotificationItem n = new NotificationParser2("<I><T>t</T><P1>p1</P1><P2>Leo</P2><C>text</C></I>", false).parse();
		assertEquals("t", n.getId());
		assertEquals("p1", n.getEventId());
		assertEquals("Leo", n.getSection());
		assertEquals("text", n.getTitle());
	}
}
