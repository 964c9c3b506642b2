/*
 * Checks HtmlParser's string helpers on inline HTML, with no server involved.
 */
package org.ralsalor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

public class HtmlParserTest {

	/**
	 * Template for a hidden view-state field. The first two slots add the same suffix to the name
	 * and id, and the third is the value.
	 */
	private static final String FIELD = "<input type=\"hidden\" name=\"__VIEWSTATE%s\" id=\"__VIEWSTATE%s\" value=\"%s\" />";

	@Test
	public void getContentGivesTextBetweenStartAndStop() {
		// A missing start marker gives null, not an empty string.
		assertNull(HtmlParser.getContent("<b>", "</b>", "plain"));
		// Only the first match is returned; the later bold text is ignored.
		assertEquals("bold", HtmlParser.getContent("<b>", "</b>", "a <b>bold</b> <b>next</b>"));
	}

	@Test
	public void getAllInstancesCollectsInOrderAndDropsAnUnclosedStart() {
		// The last cell has no closing tag, so it is left out of the list.
		assertEquals(Arrays.asList("1", "2"),
				HtmlParser.getAllInstances("<td>", "</td>", "<td>1</td><td>2</td><td>3"));
	}

	@Test
	public void convertHtmlCharDecodesReferences() {
		// Decimal and hex numeric references and the named amp and quot references all decode.
		assertEquals("A A & \"", HtmlParser.convertHtmlChar("&#65; &#x41; &amp; &quot;"));
	}

	@Test
	public void getViewStateCountsItsFields() {
		String first = String.format(FIELD, "", "", "a");
		HashMap<String, String> one = HtmlParser.getViewState(first);
		assertEquals("a", one.get("__VIEWSTATE"));
		// The field count is stored as a string under its own key, counting the view-state fields
		// found.
		assertEquals("1", one.get("__VIEWSTATEFIELDCOUNT"));
		HashMap<String, String> two = HtmlParser.getViewState(first + String.format(FIELD, "1", "1", "b"));
		assertEquals("b", two.get("__VIEWSTATE1"));
		assertEquals("2", two.get("__VIEWSTATEFIELDCOUNT"));
	}
}
