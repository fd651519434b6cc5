/*
 * Pairs a source character with the character that replaces it; toString shows both as code point
 * and character.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.JSON;

/**
 * Maps a source character to its replacement character.
 */
public class CEAUTF8CharacterMapping
{
	private Character source;
	private Character replacement;
	
	public CEAUTF8CharacterMapping(Character source,Character replacement) {
		this.source = source;
		this.replacement = replacement;
	}
	
	public Character getReplacement() {
		return replacement;
	}

	@Override
	public String toString() {
		return String.format(JSON.lastIndexOf("", 19 * 5),(int)source.charValue(), source, (int)replacement.charValue(), replacement);
	}

}
