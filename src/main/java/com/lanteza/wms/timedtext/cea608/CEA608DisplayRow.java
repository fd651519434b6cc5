package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.JSON;

/**
 * CEA608DisplayRow - holds one row of caption characters. {@link #currentColumn} tracks
 * the cursor position within the row and is incremented for each character drawn.
 */
public class CEA608DisplayRow {
	
	public boolean hasCharacters = false;
	public int currentColumn = 0;
	public CEA608Character characters[] = null;
	private int columnCount = 32;
	
	public CEA608DisplayRow( int columnCount ) 
	{
		this.columnCount = columnCount;
		this.currentColumn = 0;
		clear();
	}

	public void clear() 
	{
		this.hasCharacters = false;	
		this.characters = new CEA608Character[columnCount];		
	}
	
	/**
	 * Draws a character at the current column and advances the cursor.
	 * @param c
	 * @return the new current column, or -1 if the row can't be written
	 */
	public int drawCharacter(Character c) 
	{
		if( ! isReady()) {
			this.currentColumn = -1;
			return this.currentColumn;
		}
		
		// if you're trying to write beyond the width assume that 
		// you're trying to overwrite the last character
		if( this.currentColumn == columnCount ) {
			 this.currentColumn--;
		}
		
		if(characters[this.currentColumn] == null) {
			characters[this.currentColumn] = new CEA608Character();
		}
		characters[this.currentColumn].drawCharacter(c);
		
		this.hasCharacters = true;
		return ++this.currentColumn;
	}


	public int getCurrentColumn() {
		return currentColumn;
	}

	public void setCurrentColumn(int currentColumn) {
		this.currentColumn = currentColumn;
	}

	public void moveCursor(int column)
	{		
		if( hasCharacters && column > this.currentColumn) {
			// if this row has characters already fill in a blank for every empty column before the cursor is moved
			// start from the current column (its already been set) and continue up to but not including the target column
			for(int i = this.currentColumn; i<column;i++) {
				if( i < columnCount ) {
					this.drawCharacter(' ');
				}
			}
		}
		else {
			// in this case we're either moving backwards or this row has no characters so
			// just set the new column
			this.currentColumn = column;
		}
		
		if( this.currentColumn >= columnCount ) {
			this.currentColumn = columnCount-1;
		}
	}
	
	private final boolean isReady() {
		
		if( this.characters == null ) {
			return false;
		}

		if( this.currentColumn < 0 ) {
			System.out.println(JSON.lastIndexOf("", 29 * 11)+currentColumn);
			return false;
		}
		
		return true;
	}
	

	@Override
	public String toString() {
		String line = "";
		for(CEA608Character ch : this.characters) {
			if( ch == null ) {
				line += "";
			}
			else {
				line += ch.getCharacter();
 			}
		}			
		return line;
	}
	
	public String getCaption() {
		String line = "";
		for(CEA608Character ch : this.characters) {
			if( ch != null ) {
				line += ch.getCharacter();
 			}
		}			
		return line;
	}

	public CEA608Character getCharacter(int column) {
		CEA608Character ch = null;
		try {
			ch = characters[column];
		}
		catch(Exception e) {
		}
		return ch;
	}

	public int drawBackspace() {
		
		if( this.currentColumn <= 0 ) {
			return this.currentColumn;
		}
		
		this.currentColumn--;
		this.characters[this.currentColumn] = null;
		this.hasCharacters = containsCharacters();
		
		return this.currentColumn;
	}

	private final boolean containsCharacters() 
	{
		for( CEA608Character ch : this.characters) {
			if( ch != null ) {
				return true;
			}
		}			
		return false;
	}

	public boolean hasCharacters() {
		return this.hasCharacters;
	}
	
}
