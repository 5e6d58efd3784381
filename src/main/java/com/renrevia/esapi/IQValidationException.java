/*
 * Validation error that carries named extra details, such as a reason, a regex name or an input
 * flag, beside the user message, log message and context kept by the ESAPI parent; each
 * constructor only forwards to the matching parent constructor.
 */
package com.renrevia.esapi;

import java.util.HashMap;
import java.util.Map;

import org.owasp.esapi.errors.ValidationException;

public class IQValidationException extends ValidationException {

	private static final long serialVersionUID = -2113565604012841194L;
	/**
	 * Per-instance store; a repeated key overwrites the earlier value.
	 */
	private Map<String, Object> extraInfo = new HashMap<>();
	public static final String REASON = "reason";
	public static final String REGEX_NAME = "regexName";
	public static final String IS_INPUT = "isInput";

	public IQValidationException() {
	}

	public IQValidationException(String userMessage, String logMessage, String context) {
		super(userMessage, logMessage, context);
	}

	public IQValidationException(String userMessage, String logMessage, Throwable cause, String context) {
		super(userMessage, logMessage, cause, context);
	}

	public IQValidationException(String userMessage, String logMessage, Throwable cause) {
		super(userMessage, logMessage, cause);
	}

	public IQValidationException(String userMessage, String logMessage) {
		super(userMessage, logMessage);
	}

	public void setExtraInfo(String key, Object value) {
		extraInfo.put(key, value);
	}

	/**
	 * Returns null for a key never set.
	 */
	public Object getExtraInfo(String key) {
		return extraInfo.get(key);
	}

	@Override
	protected void finalize() throws Throwable {
		// The null check lets a repeated call skip the clear.
		if (null != extraInfo) {
			extraInfo.clear();
			extraInfo = null;
		}
		super.finalize();
	}
}
