/*
 * An HTML entity codec that decodes an entity only when it ends in ';', otherwise returning the
 * '&' alone so the rest reads as plain text; encoding is unchanged.
 */
package com.renrevia.esapi;

import org.owasp.esapi.codecs.HTMLEntityCodec;
import org.owasp.esapi.codecs.PushbackString;

public class IQHTMLEntityCodec extends HTMLEntityCodec {

	public String encodeCharacter(char[] immune, Character c) {
		return super.encodeCharacter(immune, c);
	}
	
	public Character decodeCharacter(PushbackString input) {
		int startIndex = input.index();
		Character chara = super.decodeCharacter(input);
		if (null != chara) {
			int currentIndex = input.index();
			// Multi-character matches are rechecked: for "&lt;" the last char read is ';' and '<'
			// is returned, but for "&lt" it is 't', so the pointer rewinds to just after '&'.
			if (currentIndex > startIndex + 1) {
				input.reset();
				Character start = input.next();
				// Advance the input pointer to check for a ';'
				for (int i = startIndex+1; i<currentIndex-1; i++) {
					input.next();
				}
				Character end = input.next();
				if (!end.equals(';')) {
					// Reset and roll the pointer back
					input.reset();
					input.next();
					return start;
				}
			}
		}
		return(chara);
	}
}
