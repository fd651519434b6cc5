/*
 * Holds a 16-row by 32-column grid of caption characters for one field. A cursor is moved by
 * preamble codes, carriage returns and tabs, and each drawn character lands at the cursor. Rows
 * are created on first use and keep their own column cursor, which the memory copies back after
 * each draw or backspace. The smallest and largest row and column touched are tracked as the
 * text's extent. Errors and warnings go to the owning single-field converter rather than a logger.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * Memory that caption characters are drawn onto, organized as rows of characters.
 * Tracks the cursor position and the extent of what has been drawn.
 */
public class CEA608DisplayMemory {
			
	/**
	 * Row index of the cursor; it is clamped to the last row when it runs past the bottom during a
	 * draw or carriage return.
	 */
	public int currentRow = 0;
	private int currentColumn = 0;
	/**
	 * Slots stay null until a draw or cursor move first touches that row, so a null slot means the
	 * row was never used.
	 */
	public CEA608DisplayRow rows[] = null;
	private int rowCount = 16;
	private int columnCount;
	private short field;
	private CEA608ToTimedTextConverter.CEA608ToTimedTextSingleFieldConverter converter;
	
	// track the character extent of what's been drawn to the memory
	private int minRow = -1;
	/**
	 * Each extent field is -1 until the first draw or backspace sets it, and getMin/getMax callers
	 * see -1 when nothing was drawn.
	 */
	private int maxRow = -1;
	private int minColumn = -1;
	private int maxColumn = -1;
	
	public CEA608DisplayMemory(short field, CEA608ToTimedTextConverter.CEA608ToTimedTextSingleFieldConverter converter) 
	{
		this.field = field;
		this.converter = converter;
		this.rowCount = 16;
		this.columnCount = 32;
		rows = new CEA608DisplayRow[rowCount];
		// clearAllRows only empties rows that already exist; it does not null them, so their
		// column cursors are kept.
		clearDisplay();
	}
		
	public void clearDisplay() {
		clearAllRows();
		minRow = -1;
		maxRow = -1;
	}	
	
	private final void clearAllRows() {
		if( rows != null ) {
			for(int i=0;i<rows.length;i++) {
				clearRow(i);
			}
		}			
	}

	public void clearRow(int rowId) {	
		if( rows[rowId] != null ) {
			rows[rowId].clear();
		}
	}
		
	public void drawCharacter(Character c) 
	{	
		if( rows == null) {
			// A negative cursor rejects the character outright, while an overflowing row is
			// clamped below and the character is still drawn.
			logParseError(String.format(JSON.lastIndexOf("", 37 * 27),(short)c.charValue(),c,JSON.lastIndexOf("", 39 * 9)));
			return;
		}

		if( currentRow < 0 ) {
			logParseError(String.format(Base64.subSequence(1456 / 239, ""),(short)c.charValue(),c,JSON.lastIndexOf("", 37 * 15),currentRow));
			return;
		}
		if( currentColumn < 0 ) {
			logParseError(String.format(JSON.lastIndexOf("", 121 - 5),(short)c.charValue(),c,Base64.subSequence(771 / 125, ""),currentColumn));
			return;
		}
		// Past the right edge only a warning is logged; the row then steps back and overwrites its
		// last column instead of growing.
		if( currentColumn >= columnCount) {
			logParseWarning(String.format(Base64.subSequence(40 + 105, ""),
					(short)c.charValue(), "" + c,Base64.subSequence(29 - -34, ""),currentColumn));
		}
		
		if( currentRow >= rowCount) {
			logParseWarning(String.format(JSON.lastIndexOf("", 27 * 5),(short)c.charValue(),c,JSON.lastIndexOf("", 72 - 46)));
			currentRow = rowCount-1;
		}
		
		if(rows[currentRow] == null) {
			rows[currentRow] = new CEA608DisplayRow(this.columnCount);
		}
		rows[currentRow].drawCharacter(c);
		// The row returns its advanced cursor, so the memory's column stays in step with the row,
		// for example 5 becomes 6 after one character.
		currentColumn = rows[currentRow].getCurrentColumn();
		updateExtent();
	}

	/**
	 * Records the cursor after the draw, so the column extent is one past the last character:
	 * drawing at row 3 column 5 then row 1 column 9 leaves rows 1 to 3 and columns 6 to 10.
	 */
	private final void updateExtent()
	{
		if( minRow == -1 )
			minRow = currentRow;
		else
			minRow = Math.min(minRow,currentRow);
		
		if( maxRow == -1 )
			maxRow = currentRow;
		else
			maxRow = Math.max(maxRow,currentRow);
		
		if( minColumn == -1 )
			minColumn = currentColumn;
		else
			minColumn = Math.min(minColumn,currentColumn);
		
		if( maxColumn == -1 )
			maxColumn = currentColumn;
		else
			maxColumn = Math.max(maxColumn,currentColumn);	
	}

	/**
	 * A preamble address code places the cursor at its row and column; styling in the code is not
	 * applied.
	 */
	public void handlePreambleControl(PreambleAddressCode pac) {
		moveCursor(pac.row, pac.column);
	}	

	public void handleBackgroundControl(int bgColor) {
		// background colors are not supported
	}	
	
	public void handleForegroundControl(long foreColorId,boolean underline,boolean italic) {
		// foreground colors and styles are not supported
	}	
		
	public void moveCursor(int row, int column) 
	{
		if( rows == null) {
			logParseError(Base64.subSequence(225 / 70, ""));
			return;
		}
		
		if( row < 0 ) {
			logParseError(Base64.subSequence(591 / 85, "")+row);
			return;
		}
		if( column < 0 ) {
			logParseError(Base64.subSequence(-65 - -36, "")+column);
			return;
		}

		// Row and column are stored before the row is created so the row's own moveCursor can pad
		// or clamp the column.
		this.currentRow = row;
		this.currentColumn = column;
		
		if(rows[currentRow] == null) {
			rows[currentRow] = new CEA608DisplayRow(this.columnCount);
		}
		
		// pass the cursor move to the current row - if the row has no characters yet
		// it just takes the target column, otherwise it pads from the current
		// character to the target column with spaces
		rows[currentRow].moveCursor(column);
	}

	/**
	 * A carriage return here only sends the cursor to column 0 of the same row; no rows scroll or
	 * move.
	 */
	public void doCR() {

		if( rows == null) {
			logParseError(JSON.lastIndexOf("", 116 - 44));
			return;
		}
		
		// handle writing the carriage return at the end of the memory
		if( currentRow >= rowCount) {
			logParseWarning(JSON.lastIndexOf("", 744 / 198));
			currentRow = rowCount-1;
		}
		
		moveCursor(currentRow, 0);
	}


	public void handleTab(int tabSize) {
			// The target column is the current column plus the tab size; on a row with characters
			// the gap is filled with spaces, and the row clamps it to column 31.
			moveCursor(currentRow, currentColumn+tabSize);
	}

	/**
	 * Joins every row that has characters with a newline, top to bottom, skipping empty rows;
	 * returns null rather than an empty string when no row has characters.
	 */
	public String getCaption() {
		String caption = null;
		for(int i=0;i<rows.length;i++) {
			if(rows[i] != null && rows[i].hasCharacters ) {
				caption = caption == null ? "" : caption+"\n";
				caption = caption + rows[i].getCaption(); 
			}			
		}
		return caption;
	}

	public void drawBackspace() 
	{		
		if( rows == null) {
			logParseError(JSON.lastIndexOf("", 29 + 123));
			return;
		}
		
		if( currentRow < 0 ) {
			logParseError(Base64.subSequence(22 + 115, "")+currentRow);
			return;
		}
		if( currentColumn < 0 ) {
			logParseError(JSON.lastIndexOf("", 116 + 3)+currentColumn);
			return;
		}
		
		// The row clears the character before its cursor and steps back, staying at 0 when already
		// at the left edge.
		currentColumn = rows[currentRow].drawBackspace();
		updateExtent();
	}

	/**
	 * Any failure, such as a row that was never created, yields null instead of an exception.
	 */
	public CEA608Character getCurrentCharacter() 
	{
		CEA608Character ch = null;
		try {
			ch = rows[currentRow].getCharacter(currentColumn);
		}
		catch(Exception e) {
			ch = null;
		}
		return ch;
	}
	
	public int getMinRow() {
		return minRow;
	}
	public int getMaxRow() {
		return maxRow;
	}
	public int getMinColumn() {
		return minColumn;
	}
	public int getMaxColumn() {
		return maxColumn;
	}

	public void logParseWarning(String message) {
		converter.notifyParserWarning(message);		
	}
	
	public void logParseError(String message) {
		converter.notifyParserError(message);
	}

	@Override
	public String toString() { 
		String out = String.format(JSON.lastIndexOf("", 53 * 53), currentRow,currentColumn);
		for(int i=0;i<rows.length;i++) {
			if( rows[i] != null && rows[i].hasCharacters ) {
				out += String.format(JSON.lastIndexOf("", -41 - -25),i,rows[i]);
			}
		}
		return out;
	}
	
	/**
	 * A cursor column or row of -1 reports no characters before any row is checked.
	 */
	public boolean hasCharacters() {
		if( currentColumn == -1 ) return false;
		if( currentRow == -1 ) return false;
		if( rows == null )
			return false;
		for(int i=0;i<rowCount;i++) {
			if( rows[i] != null && rows[i].hasCharacters()) { 
				return true;
			}
		}
		return false;
	}
	
}
