/*
 * Checks how IQWhitelistData.dataForProperties turns semicolon-separated whitelist values into
 * entries keyed by their property name. The tests cover a full nine-field line, the defaults that
 * apply when fields are left out or cannot be read, and case-insensitive mode keywords.
 */
package com.renrevia.esapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Properties;

import org.junit.Test;

public class IQWhitelistDataTest {

	private static HashMap<String, IQWhitelistData> parse(String... entries) {
		Properties props = new Properties();
		// Arguments come in key/value pairs; an odd count would index past the end of the array.
		for (int i = 0; i < entries.length; i += 2) {
			props.setProperty(entries[i], entries[i + 1]);
		}
		return IQWhitelistData.dataForProperties(props);
	}

	@Test
	public void parsesAllNineFields() {
		// Field order: regex name, maximum length, allows-null, description, mode, is-input,
		// enable-changed, canonicalize, html.
		IQWhitelistData data = parse("page>q", "Alpha;20;true;Query;encode;true;false;false;true").get("page>q");
		assertEquals("page>q", data.getKey());
		assertEquals("Alpha", data.getRegexName());
		assertEquals(20, data.getMaxLength());
		assertTrue(data.isAllowsNull());
		assertEquals("Query", data.getDescription());
		assertEquals(IQWhitelistData.ENCODE, data.getValidateOrEncode());
		assertTrue(data.isInput());
		assertFalse(data.isEnableChanged());
		assertFalse(data.isCanonicalize());
		assertTrue(data.isHtml());
	}

	@Test
	public void fieldsLeftOutOrUnreadableKeepDefaults() {
		// "a" gives only a regex name, while "b" gives unreadable or non-true values for most of
		// its fields.
		HashMap<String, IQWhitelistData> list = parse("a", "Alpha", "b", "Alpha;many;yes;;other;yes;no;FALSE");
		IQWhitelistData a = list.get("a");
		// An absent length gives 0, but the unreadable "many" in b gives 10.
		assertEquals(0, a.getMaxLength());
		assertFalse(a.isAllowsNull());
		assertEquals(IQWhitelistData.VALIDATE, a.getValidateOrEncode());
		assertTrue(a.isEnableChanged());
		assertTrue(a.isCanonicalize());
		IQWhitelistData b = list.get("b");
		assertEquals(10, b.getMaxLength());
		// Only "true" turns allows-null and is-input on; "yes" leaves them false.
		assertFalse(b.isAllowsNull());
		// A mode word that is neither encode nor none falls back to VALIDATE.
		assertEquals(IQWhitelistData.VALIDATE, b.getValidateOrEncode());
		assertFalse(b.isInput());
		// only "false", in any case, turns enable-changed and canonicalize off
		assertTrue(b.isEnableChanged());
		assertFalse(b.isCanonicalize());
	}

	@Test
	public void modeKeywordsMatchInAnyCase() {
		// The same entry is written as NONE, None and none, plus Encode, to show that case is
		// ignored.
		HashMap<String, IQWhitelistData> list = parse("a", "A;1;true;d;NONE", "b", "A;1;true;d;None", "c",
				"A;1;true;d;none", "d", "A;1;true;d;Encode");
		assertEquals(IQWhitelistData.NONE, list.get("a").getValidateOrEncode());
		assertEquals(IQWhitelistData.NONE, list.get("b").getValidateOrEncode());
		assertEquals(IQWhitelistData.NONE, list.get("c").getValidateOrEncode());
		assertEquals(IQWhitelistData.ENCODE, list.get("d").getValidateOrEncode());
	}
}
