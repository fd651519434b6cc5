package com.lanteza.wms.timedtext.cea608;

import java.util.HashMap;
import java.util.Map;

/**
 * Character replacements used when text is converted to CEA-608 captions: a character that CEA-608 cannot
 * show is replaced by the character it is mapped to (loaded from the virtual host configuration)
 */
public class CEACaptionConversionContext
{
	private Map<Character, CEAUTF8CharacterMapping> characterMapping = new HashMap<Character, CEAUTF8CharacterMapping>();

	public CEACaptionConversionContext()
	{
	}

	/**
	 * returns the map itself, not a copy, so entries put into it change later mapCharacter results
	 */
	public Map<Character, CEAUTF8CharacterMapping> getCharacterMapping()
	{
		return characterMapping;
	}

	public Character mapCharacter(Character c)
	{
		CEAUTF8CharacterMapping mapping = characterMapping.get(c);
		// a character without a mapping is returned unchanged
		return mapping == null ? c : mapping.getReplacement();
	}
}
