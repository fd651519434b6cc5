package com.lanteza.wms.timedtext.cea608;

/**
 * One character cell of a CEA-608 display row
 */
public class CEA608Character
{
	/**
	 * Null until a character is drawn into the cell.
	 */
	private Character character = null;

	public CEA608Character()
	{
	}

	public void drawCharacter(Character c)
	{
		this.character = c;
	}

	public Character getCharacter()
	{
		return character;
	}
}
