/*
 * Extends ESAPI's DefaultEncoder with switches that turn each kind of encoding off, and with a
 * whitelist that drives request-parameter validation. The constructor installs
 * IQDefaultSecurityConfiguration as ESAPI's configuration. It then loads a base and an optional
 * custom properties file for settings and for the whitelist, first through that configuration's
 * resource stream and then from the classpath, with custom keys overwriting base ones. The merged
 * data yields the whitelist map and the switches; overrideWithCustomizations rebuilds both later.
 * The safeRequestParameter overloads and validateParameter pick a whitelist entry by page and
 * parameter name, then encode, skip or validate, rethrowing failures as IQValidationException.
 */
package com.renrevia.esapi;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.owasp.esapi.SecurityConfiguration;
import org.owasp.esapi.codecs.Codec;
import org.owasp.esapi.errors.EncodingException;
import org.owasp.esapi.errors.IntrusionException;
import org.owasp.esapi.errors.ValidationException;
import org.owasp.esapi.reference.DefaultEncoder;

public class IQEncoder extends DefaultEncoder {

	/**
	 * Shared instance created lazily by getInstance; the constructor is public, so other instances
	 * can still be built directly.
	 */
	private static IQEncoder iqencoder = null;

	// multiple switches for disabling encoding. Off by default
	private boolean disableHTMLEncoding = false; // encodeForHTML
	/**
	 * Like the flag above, each is overwritten by initESAPIProperties from its matching RENREVIA.*
	 * key, and when true the matching encode method returns its input unchanged.
	 */
	private boolean disableHTMLAttributeEncoding = false; // encodeForHTMLAttribute
	private boolean disableCSSEncoding = false; // encodeForCSS
	private boolean disableDNEncoding = false; // encodeForDN
	private boolean disableJavaScriptEncoding = false; // encodeForJavaScript
	private boolean disableLDAPEncoding = false; // encodeForLDAP
	private boolean disableOSEncoding = false; // encodeForOS
	private boolean disableSQLEncoding = false; // encodeForSQL
	private boolean disableURLEncoding = false; // encodeForURL
	private boolean disableXMLEncoding = false; // encodeForXML
	private boolean disableXMLAttributeEncoding = false; // encodeForXMLAttribute
	private boolean disableXPathEncoding = false; // encodeForXPath

	/**
	 * Its level is set in the constructor from ESAPI's configured log level.
	 */
	private final Logger logger = ESAPI.getLogger("IQEncoder");

	/**
	 * Files whose names contain "_custom.properties" are optional: failing to load them is not
	 * logged as a failure and never throws.
	 */
	private String IQRESOURCE_FILE = "renrevia_esapi.properties";
	private String IQWHITELIST_RESOURCE_FILE = "renrevia_whitelist.properties";
	private String IQRESOURCE_CUSTOM_FILE = "renrevia_esapi_custom.properties";
	private String IQWHITELIST_RESOURCE_CUSTOM_FILE = "renrevia_whitelist_custom.properties";
	/**
	 * Base settings with custom keys merged over them; the constructor leaves it non-null even
	 * when neither file loads, because getESAPIProperty reads it directly.
	 */
	private Properties iqproperties;
	private Properties iqwhitelistprops;
	/**
	 * Keys are a parameter name, "page>parameter", or "defaultValidator", as read by
	 * getIQWhitelistData and validateParameter.
	 */
	private HashMap<String, IQWhitelistData> iqwhitelist;
	/**
	 * Installed as ESAPI's security configuration, so ESAPI.validator() calls made here use its
	 * rules.
	 */
	private IQDefaultSecurityConfiguration config;
	
	/**
	 * Charset used by encodeForQueryString for both decoding and encoding.
	 */
	private String characterEncoding;

	/**
	 * Keys looked up in iqproperties by initESAPIProperties; values are parsed by
	 * getESAPIProperty.
	 */
	private String DISABLE_HTML_ENCODER = "RENREVIA.disableHTMLEncoder";
	private String DISABLE_HTMLATTRIBUTE_ENCODER = "RENREVIA.disableHTMLAttributeEncoder";
	private String DISABLE_CSS_ENCODER = "RENREVIA.disableCSSEncoder";
	private String DISABLE_DN_ENCODER = "RENREVIA.disableDNEncoder";
	private String DISABLE_JAVASCRIPT_ENCODER = "RENREVIA.disableJavaScriptEncoder";
	private String DISABLE_LDAP_ENCODER = "RENREVIA.disableLDAPEncoder";
	private String DISABLE_OS_ENCODER = "RENREVIA.disableOSEncoder";
	private String DISABLE_SQL_ENCODER = "RENREVIA.disableSQLEncoder";
	private String DISABLE_URL_ENCODER = "RENREVIA.disableURLEncoder";
	private String DISABLE_XML_ENCODER = "RENREVIA.disableXMLEncoder";
	private String DISABLE_XMLATTRIBUTE_ENCODER = "RENREVIA.disableXMLAttributeEncoder";
	private String DISABLE_XPATH_ENCODER = "RENREVIA.disableXPathEncoder";

	public static final String SECURITYCONFIGCLASS = "com.renrevia.esapi.IQDefaultSecurityConfiguration";

	/**
	 * Synchronized so two threads making the first call at once still share one instance.
	 */
	public static synchronized IQEncoder getInstance() {
		if (iqencoder == null) {
			iqencoder = new IQEncoder();
		}
		return iqencoder;
	}

	/**
	 * Tries the configuration's resource stream first and falls back to the classpath, returning
	 * null when both fail. The outer catch of Throwable means this never throws; callers must
	 * handle null.
	 */
	private Properties loadPropertiesFromStreamAndClasspath(SecurityConfiguration config, String filename) {
		Properties properties = null;
		// For example "renrevia_esapi_custom.properties" is custom and "renrevia_esapi.properties"
		// is not; custom files only silence failure logs here.
		boolean isCustom = (filename != null && filename.indexOf("_custom.properties") != -1);
		try {
			try {
				// first attempt to (re)load the configuration file from its canonical storage location
				if (logger.isInfoEnabled()) {
					logger.info(Logger.EVENT_SUCCESS, "Attempting to load " + filename + " via file io.");
				}
				// Any exception here, including one from a null stream, sends the load to the
				// classpath instead.
				properties = loadPropertiesFromStream(config.getResourceStream(filename), filename);
			} catch (Exception iae) {
				if (!isCustom && logger.isInfoEnabled()) {
					logger.info(Logger.EVENT_FAILURE, "Loading " + filename + " via file io failed.");
				}
				// otherwise attempt to load configuration from the classpath
				if (logger.isInfoEnabled()) {
					logger.info(Logger.EVENT_SUCCESS, "Attempting to load " + filename + " via the classpath.");
				}
				try {
					// For a non-custom file that is not found this throws
					// IllegalArgumentException, caught below; for a custom file it returns null.
					properties = loadConfigurationFromClasspath(filename);
				} catch (Exception e) {
					if (!isCustom && logger.isInfoEnabled()) {
						logger.info(Logger.EVENT_FAILURE, filename
								+ " could not be loaded by any means. fail.", e);
					}
				}
			}
		} catch (Throwable e2) {
		}
		return properties;
	}

	/**
	 * Copies every key of customproperties into properties, overwriting matches: base
	 * disableHTMLEncoder=false with custom disableHTMLEncoder=true gives true. A null
	 * customproperties is a no-op; properties must not be null.
	 */
	private void mergeProperties(Properties properties, Properties customproperties) {
		if (customproperties != null) {
			Iterator i = customproperties.keySet().iterator();
			while (i.hasNext()) {
				// The cast holds because Properties.load only stores String keys.
				String key = (String) i.next();
				String value = customproperties.getProperty(key);
				properties.put(key, value);
			}
		}
	}

	public IQEncoder() {
		// The canonicalization codecs come from whatever configuration ESAPI holds at this moment,
		// before the override below.
		super(ESAPI.securityConfiguration().getDefaultCanonicalizationCodecs());
		characterEncoding = ESAPI.securityConfiguration().getCharacterEncoding();
		logger.setLevel(ESAPI.securityConfiguration().getLogLevel());
		// We have to load the base config first before other configs
		config = new IQDefaultSecurityConfiguration();
		ESAPI.override(config);

		iqproperties = loadPropertiesFromStreamAndClasspath(config, IQRESOURCE_FILE);
		Properties iqCustomProperties = loadPropertiesFromStreamAndClasspath(config, IQRESOURCE_CUSTOM_FILE);
		// Merges when a custom file exists or the base is missing, so iqproperties is always
		// non-null afterwards; if both files are missing it ends up empty and every switch
		// defaults to false.
		if (iqCustomProperties != null || null == iqproperties) {
			if (null == iqproperties) {
				iqproperties = new Properties();
			}
			mergeProperties(iqproperties, iqCustomProperties);
		}

		iqwhitelistprops = loadPropertiesFromStreamAndClasspath(config, IQWHITELIST_RESOURCE_FILE);
		Properties iqwhitelistcustomprops = loadPropertiesFromStreamAndClasspath(config,
				IQWHITELIST_RESOURCE_CUSTOM_FILE);
		// Same rule for the whitelist: iqwhitelistprops is non-null afterwards, so
		// initWhiteListMap always builds the map.
		if (iqwhitelistcustomprops != null || null == iqwhitelistprops) {
			if (null == iqwhitelistprops) {
				iqwhitelistprops = new Properties();
			}
			mergeProperties(iqwhitelistprops, iqwhitelistcustomprops);
		}
		// Both steps read the merged properties, so they must follow the merges.
		initWhiteListMap();
		initESAPIProperties();
	}

	private void initWhiteListMap() {
		if (iqwhitelistprops != null) {
			iqwhitelist = IQWhitelistData.dataForProperties(iqwhitelistprops);
		}
	}

	/**
	 * Re-reads every switch with a default of false; called again after customizations so new
	 * values take effect.
	 */
	private void initESAPIProperties() {
		disableHTMLAttributeEncoding = getESAPIProperty(DISABLE_HTMLATTRIBUTE_ENCODER, false);
		disableHTMLEncoding = getESAPIProperty(DISABLE_HTML_ENCODER, false);
		disableCSSEncoding = getESAPIProperty(DISABLE_CSS_ENCODER, false);
		disableDNEncoding = getESAPIProperty(DISABLE_DN_ENCODER, false);
		disableJavaScriptEncoding = getESAPIProperty(DISABLE_JAVASCRIPT_ENCODER, false);
		disableLDAPEncoding = getESAPIProperty(DISABLE_LDAP_ENCODER, false);
		disableOSEncoding = getESAPIProperty(DISABLE_OS_ENCODER, false);
		disableSQLEncoding = getESAPIProperty(DISABLE_SQL_ENCODER, false);
		disableURLEncoding = getESAPIProperty(DISABLE_URL_ENCODER, false);
		disableXMLEncoding = getESAPIProperty(DISABLE_XML_ENCODER, false);
		disableXMLAttributeEncoding = getESAPIProperty(DISABLE_XMLATTRIBUTE_ENCODER, false);
		disableXPathEncoding = getESAPIProperty(DISABLE_XPATH_ENCODER, false);
	}

	/**
	 * Merges more settings and whitelist entries over the loaded ones, rebuilds the whitelist map,
	 * passes the validation properties to the configuration and reinstalls it, then re-reads the
	 * switches; null property sets merge as no-ops.
	 */
	public void overrideWithCustomizations(Properties customESAPIProps, Properties customWhiteListProps,
			Properties customValidationProps) {
		mergeProperties(iqproperties, customESAPIProps);
		mergeProperties(iqwhitelistprops, customWhiteListProps);
		initWhiteListMap();
		config.loadCustomConfiguration(customValidationProps);
		ESAPI.override(config);
		initESAPIProperties();
	}

	/**
	 * When the switch is on, the input comes back unchanged, null included; otherwise
	 * DefaultEncoder's result is returned. The other encode methods below follow the same pattern
	 * with their own switch.
	 */
	public String encodeForHTMLAttribute(String input) {
		String retVal = input;
		if (disableHTMLAttributeEncoding) {
			retVal = input;
		} else {
			retVal = super.encodeForHTMLAttribute(input);
		}
		return retVal;
	}

	public String encodeForCSS(String input) {
		String retVal = input;
		if (disableCSSEncoding) {
			retVal = input;
		} else {
			retVal = super.encodeForCSS(input);
		}
		return retVal;
	}

	public String encodeForDN(String input) {
		String retVal = input;
		if (disableDNEncoding) {
			retVal = input;
		} else {
			retVal = super.encodeForDN(input);
		}
		return retVal;
	}

	public String encodeForHTML(String input) {
		String retVal = input;
		if (disableHTMLEncoding) {
			retVal = input;
		} else {
			retVal = super.encodeForHTML(input);
		}
		return retVal;
	}

	/**
	 * Shares the HTML switch but decodes with IQHTMLEntityCodec, which only decodes entities that
	 * end in ';': "&lt;b" becomes "<b", while "&ltb" keeps its text.
	 */
	public String decodeForHTML(String input) {
		String retVal = input;
		if (disableHTMLEncoding) {
			retVal = input;
		} else {
			retVal = new IQHTMLEntityCodec().decode(input);
		}
		return retVal;
	}

	public String encodeForJavaScript(String input) {
		String retVal = input;
		if (disableJavaScriptEncoding) {
			retVal = input;
		} else {
			retVal = super.encodeForJavaScript(input);
		}
		return retVal;
	}

	public String encodeForLDAP(String input) {
		String retVal = input;
		if (disableLDAPEncoding) {
			retVal = input;
		} else {
			retVal = super.encodeForLDAP(input);
		}
		return retVal;
	}

	/**
	 * The codec is passed through unchanged to DefaultEncoder.encodeForOS.
	 */
	public String encodeForOS(Codec codec, String input) {
		String retVal = input;
		if (disableOSEncoding) {
			retVal = input;
		} else {
			retVal = super.encodeForOS(codec, input);
		}
		return retVal;
	}

	public String encodeForSQL(Codec codec, String input) {
		String retVal = input;
		if (disableSQLEncoding) {
			retVal = input;
		} else {
			retVal = super.encodeForSQL(codec, input);
		}
		return retVal;
	}

	/**
	 * EncodingException can only come from the superclass, so it is never thrown while the switch
	 * is on.
	 */
	public String encodeForURL(String input) throws EncodingException {
		String retVal = input;
		if (disableURLEncoding) {
			retVal = input;
		} else {
			retVal = super.encodeForURL(input);
		}
		return retVal;
	}

	public String encodeForXML(String input) {
		String retVal = input;
		if (disableXMLEncoding) {
			retVal = input;
		} else {
			retVal = super.encodeForXML(input);
		}
		return retVal;
	}

	public String encodeForXMLAttribute(String input) {
		String retVal = input;
		if (disableXMLAttributeEncoding) {
			retVal = input;
		} else {
			retVal = super.encodeForXMLAttribute(input);
		}
		return retVal;
	}

	public String encodeForXPath(String input) {
		String retVal = input;
		if (disableXPathEncoding) {
			retVal = input;
		} else {
			retVal = super.encodeForXPath(input);
		}
		return retVal;
	}

	/**
	 * Always closes the stream, even when loading fails; a null stream makes load throw, which the
	 * caller treats as a failed file load.
	 */
	private Properties loadPropertiesFromStream(InputStream is, String name) throws IOException {
		Properties config = new Properties();
		try {
			config.load(is);
			if (logger.isInfoEnabled()) {
				logger.info(Logger.EVENT_SUCCESS, "Loaded '" + name + "' properties file", null);
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
		return config;
	}

	/**
	 * Loads the properties file from the classpath, trying the context, system
	 * and class ClassLoaders in turn, each with the plain file name, then under
	 * ".esapi/" and "resources/".
	 *
	 * @param fileName
	 *            the filename
	 * @return the loaded configuration, or null for a custom file that could
	 *         not be loaded
	 * @throws IllegalArgumentException
	 *             if a non-custom file could not be loaded
	 */
	private Properties loadConfigurationFromClasspath(String fileName) throws IllegalArgumentException {
		Properties result = null;
		InputStream in = null;
		// Tried in order: context, system, then this class's loader; a null loader is skipped.
		ClassLoader[] loaders = new ClassLoader[] { Thread.currentThread().getContextClassLoader(),
				ClassLoader.getSystemClassLoader(), getClass().getClassLoader() };
		ClassLoader currentLoader = null;
		for (int i = 0; i < loaders.length; i++) {
			if (loaders[i] != null) {
				currentLoader = loaders[i];
				try {
					// Attempt to load it directly from the classpath
					in = loaders[i].getResourceAsStream(fileName);
					if (in == null) {
						in = currentLoader.getResourceAsStream(".esapi/" + fileName);
					}
					if (in == null) {
						in = currentLoader.getResourceAsStream("resources/" + fileName);
					}
					if (in != null) {
						result = new Properties();
						result.load(in);
						if (logger.isInfoEnabled()) {
							logger.info(Logger.EVENT_SUCCESS, "Successfully loaded " + fileName
									+ " via the classpath!");
						}
						// The first loader that finds the file wins, and later loaders are not
						// tried.
						break;
					}
				} catch (Exception e) {
					// Try next location
					result = null;
				} finally {
					try {
						in.close();
					} catch (Exception e) {
					}
				}
			}
		}
		// Only a non-custom or null file name throws: a missing "renrevia_whitelist.properties"
		// raises IllegalArgumentException, while a missing "renrevia_whitelist_custom.properties"
		// returns null.
		if (result == null
				&& (fileName == null || (fileName != null && fileName.indexOf("_custom.properties") == -1))) {
			throw new IllegalArgumentException("Failed to load " + fileName + " as a classloader resource.");
		}
		return result;
	}
	/**
	 * A missing key gives def. "true" or "yes" in any case gives true, "false" or "no" gives
	 * false, and any other value gives false regardless of def: "Yes" is true, "1" is false.
	 */
	private boolean getESAPIProperty(String key, boolean def) {
		boolean retVal = false;
		String property = iqproperties.getProperty(key);
		if (property == null) {
			if (logger.isInfoEnabled()) {
				logger.info(Logger.EVENT_SUCCESS, "SecurityConfiguration for " + key
						+ " not found in renrevia_esapi.properties. Using default: " + def, null);
			}
			retVal = def;
		}

		if (property != null && (property.equalsIgnoreCase("true") || property.equalsIgnoreCase("yes"))) {
			retVal = true;
		}
		if (property != null && (property.equalsIgnoreCase("false") || property.equalsIgnoreCase("no"))) {
			retVal = false;
		}
		if (logger.isDebugEnabled()) {
			logger.debug(Logger.EVENT_SUCCESS, "RenreViaConfiguration for " + key + " set to " + retVal, null);
		}
		return retVal;
	}

	/**
	 * A null page name skips the page-specific whitelist lookup.
	 */
	public String safeRequestParameter(String paramName, String paramValue) throws IQValidationException {
		return safeRequestParameter(null, paramName, paramValue);
	}

	/**
	 * Runs the page-less lookup with the given query-string flag.
	 */
	public String safeRequestParameter(String paramName, String paramValue, boolean isQueryString)
			throws IQValidationException {
		return safeRequestParameter(null, paramName, paramValue, isQueryString);
	}

	/**
	 * Treats the value as an ordinary parameter, so the parameter name is not validated.
	 */
	public String safeRequestParameter(String pageName, String paramName, String paramValue)
			throws IQValidationException {
		return safeRequestParameter(pageName, paramName, paramValue, false);
		
	}

	/**
	 * Decodes before encoding so an already-encoded value is not encoded twice: "a%20b" and "a b"
	 * both give "a+b". If decoding throws, as for "%zz", the raw text is encoded instead, giving
	 * "%25zz".
	 */
	public String encodeForQueryString(String input) throws EncodingException {
		String retVal = input;
		try {
			input = URLDecoder.decode(input, characterEncoding);
		} catch (Exception e) {
			// Do nothing since value may not be encoded
			if (logger.isDebugEnabled()) {
				logger.debug(Logger.SECURITY_FAILURE, "Input string decode failed. Input: " + input);
			}
		}

		try {
			retVal = URLEncoder.encode(input, characterEncoding);

		} catch (UnsupportedEncodingException ex) {
			throw new EncodingException("Encoding failure", "Character encoding not supported", ex);
		} catch (Exception e) {
			throw new EncodingException("Encoding failure", "Problem QueryString encoding input", e);
		}
		return retVal;
	}

	/**
	 * Most specific first: page "login" and parameter "user" try "login>user", then "user", then
	 * "defaultValidator". Returns null when none match.
	 */
	public IQWhitelistData getIQWhitelistData(String pageName, String paramName) {
		IQWhitelistData whitelistItem = null;
		if (null != pageName) {
			whitelistItem = iqwhitelist.get(pageName + ">" + paramName);
		}
		if (null == whitelistItem) {
			whitelistItem = iqwhitelist.get(paramName);
		}
		if (null == whitelistItem) {
			whitelistItem = iqwhitelist.get("defaultValidator");
		}
		return whitelistItem;
	}

	/**
	 * Finds the whitelist entry, then applies its mode: ENCODE canonicalizes and HTML-encodes,
	 * NONE passes the value through, and any other mode validates it. With no entry the value is
	 * returned as given.
	 */
	public String safeRequestParameter(String pageName, String paramName, String paramValue, boolean isQueryString)
			throws IQValidationException {
		String originalParamValue = paramValue;
		String retVal = paramValue;
		IQWhitelistData whitelistItem = null;
		try {
			whitelistItem = getIQWhitelistData(pageName, paramName);

			// If pageName + paramName is found, use the name. If not, try the
			// paramName
			if (whitelistItem != null) {
				switch (whitelistItem.getValidateOrEncode()) {
				case IQWhitelistData.ENCODE: // encode for integrity
					try {
						// Canonicalizes with strict checking off before HTML encoding; the HTML
						// switch still applies to the encoding step.
						paramValue = ESAPI.encoder().canonicalize(paramValue, false);

						retVal = encodeForHTML(paramValue);
					} catch (Throwable e) {
						logger.error(Logger.EVENT_FAILURE, "Encode failed. param:" + (null == paramName ? paramName : encodeForHTML(paramName)) + "; value:" + (null == paramValue ? paramValue : encodeForHTML(paramValue)));
						IQValidationException iqe = new IQValidationException("Encode failed", e.getMessage(), e.getCause(), null);
						if (null != whitelistItem) {
							iqe.setExtraInfo("isInput", String.valueOf(whitelistItem.isInput()));
							iqe.setExtraInfo("regexName", whitelistItem.getRegexName());
						}
						iqe.setExtraInfo("reason", "Encode failed: " + e.getMessage());
						throw iqe;
					}
					break;
				case IQWhitelistData.NONE: // no filter, no validation
					break;
				default:
					if (logger.isDebugEnabled()) {
						logger.debug(Logger.EVENT_SUCCESS, "SAFEREQUESTPARAMETER: Whitelist data to use: "
								+ whitelistItem.toString());
					}
					// Next attempt a white list validation
					// For a query string, validate the parameter name too
					retVal = ESAPI.validator().getValidInput(paramName.toUpperCase(), paramValue,
							whitelistItem.getRegexName(), whitelistItem.getMaxLength(),
							whitelistItem.isAllowsNull(), whitelistItem.isCanonicalize());

					// For query strings the parameter name must also pass the same pattern, length
					// and null rules as its value.
					if (isQueryString) {
						ESAPI.validator().getValidInput(paramName.toUpperCase(), paramName,
								whitelistItem.getRegexName(), whitelistItem.getMaxLength(),
								whitelistItem.isAllowsNull(), whitelistItem.isCanonicalize());
					}
					if (logger.isDebugEnabled()) {
						logger.debug(Logger.EVENT_SUCCESS,
								"SAFEREQUESTPARAMETER: Encoded request param = " + retVal);
					}
					// The caller gets the input value rather than the validated one, so validation
					// only decides whether to throw.
					retVal = paramValue;
					if (logger.isDebugEnabled()) {
						logger.debug(Logger.EVENT_SUCCESS,
								"SAFEREQUESTPARAMETER: original request param = " + retVal);
					}
				}
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug(Logger.SECURITY_FAILURE, "Skipped parameter:" + retVal);
				}
				// If the whitelist is empty or the parameter is not in the list,
				// skip filtering and validation
				retVal = paramValue;
			}
		} catch (IntrusionException e) {
			// IntrusionException carries no context, so null is passed; ValidationException below
			// passes its context.
			logger.error(Logger.SECURITY_FAILURE, e.getLogMessage());
			IQValidationException iqe = new IQValidationException(e.getUserMessage(), e.getLogMessage(), e.getCause(),
					null);
			if (null != whitelistItem) {
				iqe.setExtraInfo("isInput", String.valueOf(whitelistItem.isInput()));
				iqe.setExtraInfo("regexName", whitelistItem.getRegexName());
			}
			iqe.setExtraInfo("reason", e.getLogMessage());
			throw iqe;
		} catch (ValidationException e) {
			logger.error(Logger.SECURITY_FAILURE, e.getLogMessage());
			IQValidationException iqe = new IQValidationException(e.getUserMessage(), e.getLogMessage(), e.getCause(),
					e.getContext());
			if (null != whitelistItem) {
				iqe.setExtraInfo("isInput", String.valueOf(whitelistItem.isInput()));
				iqe.setExtraInfo("regexName", whitelistItem.getRegexName());
			}
			iqe.setExtraInfo("reason", e.getLogMessage());
			throw iqe;
		}
		// An entry with isEnableChanged false discards any change: for value "<b>" under ENCODE,
		// it returns "<b>" rather than the HTML-encoded form.
		if (whitelistItem != null && !whitelistItem.isEnableChanged()) {
			retVal = originalParamValue;
		}
		return retVal;
	}

	/**
	 * Checks only the exact parameter key, not "page>parameter" entries or "defaultValidator".
	 */
	public boolean isParameterInWhiteList(String paramName) {
		return (iqwhitelist.get(paramName) != null);
	}

	/**
	 * Uses the same lookup as getIQWhitelistData but always validates, whatever the entry's mode,
	 * and always returns the input value unchanged; failures become IQValidationException as in
	 * safeRequestParameter.
	 */
	public String validateParameter(String pageName, String paramName, String paramValue)
			throws IQValidationException {
		String retVal = paramValue;
		IQWhitelistData whitelistItem = null;
		try {
			if (null != pageName) {
				whitelistItem = iqwhitelist.get(pageName + ">" + paramName);
			}
			if (null == whitelistItem) {
				whitelistItem = iqwhitelist.get(paramName);
			}
			if (null == whitelistItem) {
				whitelistItem = iqwhitelist.get("defaultValidator");
			}
			if (whitelistItem != null) {
				if (logger.isDebugEnabled()) {
					logger.debug(Logger.EVENT_SUCCESS, "SAFEREQUESTPARAMETER: Whitelist data to use: "
							+ whitelistItem.toString());
				}
				// Next attempt a white list validation
				retVal = ESAPI.validator().getValidInput(paramName.toUpperCase(), paramValue,
						whitelistItem.getRegexName(), whitelistItem.getMaxLength(), whitelistItem.isAllowsNull(),
						whitelistItem.isCanonicalize());
				if (logger.isDebugEnabled()) {
					logger.debug(Logger.EVENT_SUCCESS, "SAFEREQUESTPARAMETER: Encoded request param = " + retVal);
				}
				retVal = paramValue;
				if (logger.isDebugEnabled()) {
					logger.debug(Logger.EVENT_SUCCESS, "SAFEREQUESTPARAMETER: original request param = " + retVal);
				}
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug(Logger.SECURITY_FAILURE, "Skipped parameter:" + retVal);
				}
				// If the whitelist is empty or the parameter is not in the
				// list,
				// skip filtering and validation
				retVal = paramValue;
			}
			return retVal;
		} catch (IntrusionException e) {
			logger.error(Logger.SECURITY_FAILURE, e.getLogMessage());
			IQValidationException iqe = new IQValidationException(e.getUserMessage(), e.getLogMessage(), e.getCause(),
					null);
			if (null != whitelistItem) {
				iqe.setExtraInfo("isInput", String.valueOf(whitelistItem.isInput()));
				iqe.setExtraInfo("regexName", whitelistItem.getRegexName());
			}
			iqe.setExtraInfo("reason", e.getLogMessage());
			throw iqe;
		} catch (ValidationException e) {
			logger.error(Logger.SECURITY_FAILURE, e.getLogMessage());
			IQValidationException iqe = new IQValidationException(e.getUserMessage(), e.getLogMessage(), e.getCause(),
					e.getContext());
			if (null != whitelistItem) {
				iqe.setExtraInfo("isInput", String.valueOf(whitelistItem.isInput()));
				iqe.setExtraInfo("regexName", whitelistItem.getRegexName());
			}
			iqe.setExtraInfo("reason", e.getLogMessage());
			throw iqe;
		}		
	}
}
