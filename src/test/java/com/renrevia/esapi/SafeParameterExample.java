/*
 * Command-line example that runs each name=value argument for the page named first through
 * safeRequestParameter. It prints either the accepted value or the reason stored in the exception.
 */
package com.renrevia.esapi;

/**
 * Example: filters each param=value argument of a page through the shipped whitelist and prints
 * what safeRequestParameter returns, HTML-encoded, or the reason it was rejected.
 * Usage: SafeParameterExample page name=value [name=value ...]
 */
public class SafeParameterExample {

	public static void main(String[] args) {
		IQEncoder encoder = IQEncoder.getInstance();
		// args[0] is the page name, so the parameters start at index 1.
		for (int i = 1; i < args.length; i++) {
			// A limit of 2 splits at the first "=" only, so a value may itself contain "=".
			String[] pair = args[i].split("=", 2);
			// An argument without "=" is treated as a parameter with an empty value.
			String value = pair.length > 1 ? pair[1] : "";
			try {
				String safe = encoder.safeRequestParameter(args[0], pair[0], value);
				// The accepted value is HTML-encoded before printing.
				System.out.println(pair[0] + ": accepted " + encoder.encodeForHTML(safe));
			} catch (IQValidationException e) {
				System.out.println(pair[0] + ": rejected, " + e.getExtraInfo(IQValidationException.REASON));
			}
		}
	}
}
