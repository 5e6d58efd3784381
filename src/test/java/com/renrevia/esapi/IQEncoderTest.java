/*
 * Exercises the shared IQEncoder singleton: start-up wiring into ESAPI, the per-context encoder
 * switches, HTML decoding, query-string encoding, and the whitelist lookups behind
 * safeRequestParameter and validateParameter. Because every test uses the same instance, settings
 * changed with overrideWithCustomizations are set back in a finally block. The helper rejection
 * returns the IQValidationException of a refused parameter so that tests can read its extra info.
 */
package com.renrevia.esapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.codecs.OracleCodec;
import org.owasp.esapi.codecs.UnixCodec;

/**
 * Runs the encoder as a web application gets it, with the shipped settings and the overlays in
 * src/test/resources. Tests that switch settings at run time set them back before they end.
 */
public class IQEncoderTest {

	/**
	 * The order must match the array built by encodeInEveryContext, index for index, with XPath
	 * last.
	 */
	private static final String[] SWITCHES = { "HTML", "HTMLAttribute", "CSS", "DN", "JavaScript", "LDAP", "OS",
			"SQL", "URL", "XML", "XMLAttribute", "XPath" };

	/**
	 * getInstance returns the same encoder for every test, so one test's run-time changes reach
	 * the others unless they are undone.
	 */
	private final IQEncoder encoder = IQEncoder.getInstance();

	private static String[] encodeInEveryContext(IQEncoder encoder, String input) throws Exception {
		return new String[] { encoder.encodeForHTML(input), encoder.encodeForHTMLAttribute(input),
				encoder.encodeForCSS(input), encoder.encodeForDN(input), encoder.encodeForJavaScript(input),
				encoder.encodeForLDAP(input), encoder.encodeForOS(new UnixCodec(), input),
				encoder.encodeForSQL(new OracleCodec(), input), encoder.encodeForURL(input),
				encoder.encodeForXML(input), encoder.encodeForXMLAttribute(input), encoder.encodeForXPath(input) };
	}

	/** Sets the switch of every context but XPath to value, and XPath's to xpath. */
	private void setSwitches(String value, String xpath) {
		Properties switches = new Properties();
		for (String context : SWITCHES) {
			switches.setProperty("RENREVIA.disable" + context + "Encoder", value);
		}
		switches.setProperty("RENREVIA.disableXPathEncoder", xpath);
		// Null whitelist and validation properties leave those untouched, so only the switches
		// change.
		encoder.overrideWithCustomizations(switches, null, null);
	}

	/**
	 * fail throws AssertionError, so the final return null only satisfies the compiler.
	 */
	private static IQValidationException rejection(String pageName, String paramName, String value,
			boolean isQueryString) {
		try {
			IQEncoder.getInstance().safeRequestParameter(pageName, paramName, value, isQueryString);
		} catch (IQValidationException e) {
			return e;
		}
		fail(paramName + "=" + value + " was accepted");
		return null;
	}

	@Test
	public void startUpLoadsSettingsMergesOverlaysAndInstallsConfiguration() {
		// Getting the instance also makes it ESAPI's encoder and installs
		// IQDefaultSecurityConfiguration.
		assertSame(encoder, ESAPI.encoder());
		assertTrue(ESAPI.securityConfiguration() instanceof IQDefaultSecurityConfiguration);
		// shipped whitelist and switches, with the custom overlays merged over them
		assertEquals("defaultValidator", encoder.getIQWhitelistData("home", "city").getKey());
		assertTrue(encoder.isParameterInWhiteList("checkout>name"));
		assertNotEquals("<b>", encoder.encodeForHTML("<b>"));
		// The overlay switches the XPath encoder off, so markup passes through unchanged.
		assertEquals("<b>", encoder.encodeForXPath("<b>"));
	}

	@Test
	public void eachContextEncodesUnlessItsSwitchIsOn() throws Exception {
		// The input holds markup, quotes, a backslash and LDAP and shell characters, so every
		// context that is switched on changes it.
		String input = "<a b='c'>*(\\) \"d\"";
		String[] encoded = encodeInEveryContext(encoder, input);
		// all but XPath, last, which the overlay switches off
		for (int i = 0; i < SWITCHES.length - 1; i++) {
			assertNotEquals(SWITCHES[i], input, encoded[i]);
		}
		setSwitches("true", "true");
		try {
			String[] unchanged = new String[SWITCHES.length];
			Arrays.fill(unchanged, input);
			assertArrayEquals(unchanged, encodeInEveryContext(encoder, input));
			// With the HTML switch on, decoding is skipped too and the entity comes back as given.
			assertEquals("&lt;", encoder.decodeForHTML("&lt;"));
		} finally {
			// This restores the shipped state: every context on except XPath, which "yes" keeps
			// off.
			setSwitches("false", "yes");
		}
	}

	@Test
	public void decodeForHTMLDecodesOnlyEntitiesEndingInSemicolon() {
		assertEquals("<b> <i>", encoder.decodeForHTML("&lt;b&gt; &#60;i&#62;"));
		// Without the closing semicolon neither named nor numeric entities are decoded.
		assertEquals("&lt b &#60 i", encoder.decodeForHTML("&lt b &#60 i"));
	}

	@Test
	public void encodeForQueryStringDoesNotEncodeTwice() throws Exception {
		assertEquals("a+b%26c", encoder.encodeForQueryString("a b&c"));
		// The input is decoded first, so "a+b%26c" becomes "a b&c" and encodes back to the same
		// text instead of gaining a second layer of escapes.
		assertEquals("a+b%26c", encoder.encodeForQueryString("a+b%26c"));
		// not decodable, so encoded as it stands
		assertEquals("100%25", encoder.encodeForQueryString("100%"));
	}

	@Test
	public void safeRequestParameterLooksUpPageThenParameterThenDefault() throws Exception {
		// The lookup order is page>param, then param, then defaultValidator: checkout>name wants
		// digits, name alone wants letters, and city falls back to SafeString.
		assertEquals("1234", encoder.safeRequestParameter("checkout", "name", "1234"));
		assertEquals("Ann", encoder.safeRequestParameter("home", "name", "Ann"));
		assertEquals("Paris", encoder.safeRequestParameter("city", "Paris"));
		assertEquals("Digits", rejection("checkout", "name", "Ann", false).getExtraInfo("regexName"));
		assertEquals("Alpha", rejection("home", "name", "1234", false).getExtraInfo("regexName"));
		assertEquals("SafeString", rejection("home", "city", "<b>", false).getExtraInfo("regexName"));
	}

	@Test
	public void validateModeChecksPatternLengthNullAndQueryStringName() throws Exception {
		// "1234" passes the same entry, so the fifth digit breaks the maximum length, not the
		// pattern.
		IQValidationException tooLong = rejection("checkout", "name", "12345", false);
		assertEquals("Digits", tooLong.getExtraInfo(IQValidationException.REGEX_NAME));
		assertEquals("true", tooLong.getExtraInfo(IQValidationException.IS_INPUT));
		assertTrue(((String) tooLong.getExtraInfo(IQValidationException.REASON)).contains("12345"));
		// The name entry does not allow null, so a null value is refused and the report marks it
		// as not input.
		assertEquals("false", rejection(null, "name", null, false).getExtraInfo("isInput"));
		// The default entry used for city allows null, so null comes back instead of an exception.
		assertNull(encoder.safeRequestParameter("city", null));
		// in a query string the name must match the entry too: "name" is no card number
		assertEquals("Ann", encoder.safeRequestParameter("name", "Ann", true));
		assertEquals("Digits", rejection("checkout", "name", "1234", true).getExtraInfo("regexName"));
	}

	@Test
	public void encodeAndNoneModes() throws Exception {
		// In encode mode the URL escapes are decoded and the result is HTML-encoded: "%3Cb%3E"
		// becomes "<b>" and then "&lt;b&gt;".
		assertEquals("&lt;b&gt;", encoder.safeRequestParameter("comment", "%3Cb%3E"));
		// enable-changed false hands back what was sent
		assertEquals("%3Cb%3E", encoder.safeRequestParameter("note", "%3Cb%3E"));
		// mode NONE, in capitals, passes anything through
		assertEquals("<script>alert(1)</script>", encoder.safeRequestParameter("raw", "<script>alert(1)</script>"));
	}

	@Test
	public void validateParameterValidatesWhateverTheMode() throws Exception {
		assertEquals("1234", encoder.validateParameter("checkout", "name", "1234"));
		try {
			// The comment entry is in encode mode, yet validateParameter still checks it against
			// SafeString and rejects the markup.
			encoder.validateParameter(null, "comment", "<b>");
			fail("markup accepted");
		} catch (IQValidationException e) {
			assertEquals("SafeString", e.getExtraInfo("regexName"));
		}
	}

	@Test
	public void overrideWithCustomizationsAtRunTime() throws Exception {
		Properties esapi = new Properties();
		esapi.setProperty("RENREVIA.disableCSSEncoder", "true");
		Properties whitelist = new Properties();
		// Whitelist fields in order: regex name, maximum length, whether null is allowed,
		// description.
		whitelist.setProperty("zip", "Zip;5;false;Zip code");
		Properties validation = new Properties();
		validation.setProperty("Validator.Zip", "^[0-9]{5}$");
		encoder.overrideWithCustomizations(esapi, whitelist, validation);
		try {
			assertEquals("12345", encoder.safeRequestParameter("zip", "12345"));
			// "1234a" fails ^[0-9]{5}$ from the validation properties passed with it.
			assertEquals("Zip", rejection(null, "zip", "1234a", false).getExtraInfo("regexName"));
			assertEquals("<b>", encoder.encodeForCSS("<b>"));
		} finally {
			// Only the switches are restored; the zip whitelist entry and its pattern stay in the
			// shared instance.
			setSwitches("false", "yes");
		}
	}
}
