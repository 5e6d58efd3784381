package com.renrevia.esapi;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

/**
 * Per-key settings read from properties. The constructor is private, so instances come only from
 * dataForProperties.
 */
public class IQWhitelistData {

	private String regexName;
	private int maxLength;
	private boolean allowsNull;
	private String description;
	private String key;
	private int validateOrEncode;
	private boolean isInput;
	private boolean enableChanged = true;
	private boolean isCanonicalize = true;
	private boolean isHtml = false;
	public static final int VALIDATE = 0;
	public static final int ENCODE = 1;
	public static final int NONE = 2;
	public static final String VALIDATE_VALUE = "validate";
	public static final String ENCODE_VALUE = "encode";
	public static final String NONE_VALUE = "none";

	/**
	 * Each value is a semicolon list of up to nine positional fields: regex name, max length,
	 * allows-null, description, mode, input, enable-changed, canonicalize and html. Fields left
	 * out keep the field defaults. For example, "alpha;20;true" gives maxLength 20, allowsNull
	 * true and mode VALIDATE.
	 */
	public static HashMap<String, IQWhitelistData> dataForProperties(Properties props) {
		HashMap<String, IQWhitelistData> whitelist = new HashMap<>();
		Enumeration<String> keys = (Enumeration<String>) props.propertyNames();
		while (keys.hasMoreElements()) {
			IQWhitelistData data = new IQWhitelistData();
			String keyVal = keys.nextElement();
			data.setKey(keyVal);
			String value = props.getProperty(keyVal);
			// split drops trailing empty fields. So "alpha;;" yields one element and leaves
			// maxLength at 0, while "alpha;;true" passes an empty string to case 1 and gets 10.
			String[] result = value.split("\\;");
			for (int x = 0; x < result.length; x++) {
				switch (x) {
					case 0:
						data.setRegexName(result[x]);
						break;
					case 1:
						try {
							data.setMaxLength(Integer.parseInt(result[x]));
						} catch (NumberFormatException e) {
							data.setMaxLength(10);
						}

						break;
					case 2:
						// Only "true" in any case gives true. Any other text gives false.
						data.setAllowsNull(Boolean.parseBoolean(result[x]));
						break;
					case 3:
						data.setDescription(result[x]);
						break;
					case 4:
						// "encode" and "none" match in any case.
						// Anything else leaves the default 0, which is VALIDATE.
						if (ENCODE_VALUE.equalsIgnoreCase(result[x])) {
							data.setValidateOrEncode(ENCODE);
						} else if (NONE_VALUE.equalsIgnoreCase(result[x])) {
							data.setValidateOrEncode(NONE);
						}
						break;
					case 5:
						if ("true".equalsIgnoreCase(result[x])) {
							data.setInput(true);
						} else {
							data.setInput(false);
						}
						break;
					case 6:
						// Only "false" turns this off, so a missing or misspelled field keeps it
						// on.
						if ("false".equalsIgnoreCase(result[x])) {
							data.setEnableChanged(false);
						} else {
							data.setEnableChanged(true);
						}
						break;
					case 7:
						if ("false".equalsIgnoreCase(result[x])) {
							data.setCanonicalize(false);
						} else {
							data.setCanonicalize(true);
						}
						break;
					case 8:
						if ("true".equalsIgnoreCase(result[x])) {
							data.setIsHtml(true);
						} else {
							data.setIsHtml(false);
						}
						break;
				}
			}
			// propertyNames yields each name once, so no entry is overwritten here.
			whitelist.put(data.key, data);
		}
		return whitelist;
	}

	private IQWhitelistData() {
	}

	/**
	 * @return the regexName
	 */
	public String getRegexName() {
		return regexName;
	}

	/**
	 * @param regexName
	 *            the regexName to set
	 */
	public void setRegexName(String regexName) {
		this.regexName = regexName;
	}

	/**
	 * @return the maxLength
	 */
	public int getMaxLength() {
		return maxLength;
	}

	/**
	 * @param maxLength
	 *            the maxLength to set
	 */
	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	/**
	 * @return the allowsNull
	 */
	public boolean isAllowsNull() {
		return allowsNull;
	}

	/**
	 * @param allowsNull
	 *            the allowsNull to set
	 */
	public void setAllowsNull(boolean allowsNull) {
		this.allowsNull = allowsNull;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * @param key
	 *            the key to set
	 */
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * @return the validateOrEncode
	 */
	public int getValidateOrEncode() {
		return validateOrEncode;
	}

	/**
	 * @param validateOrEncode
	 *            the validateOrEncode to set
	 */
	public void setValidateOrEncode(int validateOrEncode) {
		this.validateOrEncode = validateOrEncode;
	}

	/**
	 * @return the isInput
	 */
	public boolean isInput() {
		return isInput;
	}

	/**
	 * @param isInput
	 *            the isInput to set
	 */
	public void setInput(boolean isInput) {
		this.isInput = isInput;
	}

	/**
	 * @return the isCanonicalize
	 */
	public boolean isCanonicalize() {
		return isCanonicalize;
	}

	/**
	 * @param isCanonicalize
	 *            the isCanonicalize to set
	 */
	public void setCanonicalize(boolean isCanonicalize) {
		this.isCanonicalize = isCanonicalize;
	}

	/**
	 * @return the isHtml
	 */
	public boolean isHtml() {
		return isHtml;
	}

	/**
	 * @param isHtml
	 *            the isHtml to set
	 */
	public void setIsHtml(boolean isHtml) {
		this.isHtml = isHtml;
	}

	/**
	 * @return the enableChanged
	 */
	public boolean isEnableChanged() {
		return enableChanged;
	}

	/**
	 * @param enableChanged the enableChanged to set
	 */
	public void setEnableChanged(boolean enableChanged) {
		this.enableChanged = enableChanged;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("key=" + getKey() + "; ");
		sb.append("regex=" + getRegexName() + "; ");
		sb.append("maxlength=" + getMaxLength() + "; ");
		sb.append("allowsNull=" + isAllowsNull() + "; ");
		sb.append("description=" + getDescription() + "; ");
		sb.append("validateOrEncode=" + getValidateOrEncode() + "; ");
		sb.append("isInput=" + isInput() + "; ");
		sb.append("enableChanged=" + isEnableChanged() + "; ");
		return sb.toString();
	}
}
