/*
 * Tests how IQDefaultSecurityConfiguration merges property files, caches compiled validation
 * patterns and reads text and true/false settings. One test loads the files from a resource
 * directory and checks which file each key's value comes from. The others build the configuration
 * from in-memory Properties, so they need no files.
 */
package com.renrevia.esapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

public class IQDefaultSecurityConfigurationTest {

	@Test
	public void laterFilesOverrideEarlierOnes() throws Exception {
		// src/test/resources/merge: ESAPI.properties names other.properties as the validation file
		IQDefaultSecurityConfiguration config = new IQDefaultSecurityConfiguration();
		// The directory is set before loadConfiguration because that call reads the files from it.
		config.setResourceDirectory("merge");
		config.loadConfiguration();
		// Each key keeps the value from the latest file that defines it: A only from
		// ESAPI.properties, B from the validation file, C from the custom file.
		assertEquals("esapi", config.getValidationPattern("A").pattern());
		assertEquals("validation", config.getValidationPattern("B").pattern());
		assertEquals("custom", config.getValidationPattern("C").pattern());
	}

	@Test
	public void validationPatternsAreCompiledOnceAndMergedLater() {
		Properties props = new Properties();
		props.setProperty("Validator.Good", "^a+$");
		// "(" is not a valid regular expression, so it cannot compile.
		props.setProperty("Validator.Bad", "(");
		IQDefaultSecurityConfiguration config = new IQDefaultSecurityConfiguration(props);
		// assertSame checks that both lookups return the same Pattern object, so the pattern is
		// compiled once and cached rather than on every call.
		assertSame(config.getValidationPattern("Good"), config.getValidationPattern("Good"));
		// A pattern that fails to compile and a name with no entry both give null, not an
		// exception.
		assertNull(config.getValidationPattern("Bad"));
		assertNull(config.getValidationPattern("Missing"));
		Properties custom = new Properties();
		custom.setProperty("Validator.Good", "^b+$");
		// The merge replaces the cached "Good" pattern, so "bb" now matches ^b+$ where ^a+$ would
		// have rejected it.
		config.loadCustomConfiguration(custom);
		assertTrue(config.getValidationPattern("Good").matcher("bb").matches());
	}

	@Test
	public void propertiesReadAsTextOrTrueYesFalseNo() {
		Properties props = new Properties();
		props.setProperty("text", "value");
		// TRUE and No test that the true/yes and false/no words match in any case.
		props.setProperty("t", "TRUE");
		props.setProperty("y", "yes");
		props.setProperty("f", "false");
		props.setProperty("n", "No");
		props.setProperty("other", "1");
		IQDefaultSecurityConfiguration config = new IQDefaultSecurityConfiguration(props);
		assertEquals("value", config.getESAPIProperty("text", "default"));
		assertEquals("default", config.getESAPIProperty("missing", "default"));
		assertTrue(config.getESAPIProperty("t", false));
		assertTrue(config.getESAPIProperty("y", false));
		assertFalse(config.getESAPIProperty("f", true));
		assertFalse(config.getESAPIProperty("n", true));
		// "1" is neither a true word nor a false word, so the given default comes back: true here,
		// and false would give false.
		assertTrue(config.getESAPIProperty("other", true));
		assertFalse(config.getESAPIProperty("missing", false));
	}
}
