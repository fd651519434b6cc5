/*
 * Collects one MPEG-2 section into a 4096-byte buffer and then lets callers read it back in
 * sequence. write stores the 3-byte header first, so the section length is known, and then takes
 * data until length+3 bytes are held. The header getters parse up to the first 8 bytes lazily, on
 * first use, and cache the fields. The same buffer switches between a writing mode and a reading
 * mode: the first read, readBytes, readInt or skip flips it so the written bytes can be read from
 * offset 0, and a later write compacts it back.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MPEG2Section
{
    /**
     * Allocated by the first write. It holds the raw section bytes, including the 3-byte header.
     */
    private ByteBuffer buffer = null;
    /**
     * True while bytes are being appended and position is the write cursor; false after a
     * read-side call has flipped the buffer so that limit marks the data end.
     */
    private boolean writing = true;
    protected int continuityCounter = -1;
    
    protected static final int LENGTH_OFFSET = 1;
    protected static final int LENGTH_SIZE = 2;
    protected static final byte LENGHT_HIGH_BYTE_MASK = (byte)0x03;// lower 2 bits of the high length byte

    // offset of the table ID extension
    protected static final int TABLE_ID_EXT_OFFSET = 3;
    protected static final int TABLE_ID_EXT_LENGHT = 2;
    
    // start of version field
    protected static final int VERSION_OFFSET = 5;
    /**
     * Covers bits 1-5 of byte 5; parseHeader shifts the result right by one, giving a version from
     * 0 to 31.
     */
    protected static final byte VERSION_MASK = (byte)0x3E;
    
    // the lowest bit of that byte is the current/next indicator
    protected static final int CURNEXT_OFFSET = 5;
    protected static final byte CURNEXT_MASK =  (byte)0x01;// 1
    
    // indicates the number of this particular section
    protected static final int SECTION_OFFSET = 6;
    
    // indicates the number of the last section
    protected static final int LAST_SECTION_OFFSET = 7;
    
    /**
     * A value of -1 means not parsed yet; each getter calls parseHeader for as long as its own
     * field is still -1.
     */
    private int tableId = -1;
    private int sectionLength = -1;

    /**
     * Table ID extension; its meaning depends on the table ID.
     */
    private int tableIdExtension = -1;

    /** 
     * 5 bit version number of the table.
     */
    private int version = -1;
    private int current = -1;

    private int sectionNo = -1;
    private int lastSectionNo = -1;
    
    private int crcValid = -1;
    
    public MPEG2Section()       
    {
    }
    
    /**
     * Reads the header without moving the caller's position p; in writing mode it flips the buffer
     * to read from 0 and restores the write state afterwards.
     */
    private final void parseHeader()
    {
    	int p=buffer.position();
        if(writing)
        	buffer.flip();
        else
        	buffer.position(0);
    	// Caps the header at 8 bytes; with only 3 bytes written, just the table ID and the section
    	// length get set.
    	byte[] headerData = new byte[buffer.limit()>8?8:buffer.limit()];
        buffer.get(headerData,0,headerData.length);
        // fields are parsed as far as the header data reaches
        switch(headerData.length)
        {
        case 0:
        	break;
        default:
        	lastSectionNo = headerData[LAST_SECTION_OFFSET] & 0xff;
        case 7:
        	sectionNo = headerData[SECTION_OFFSET] & 0xff;	
        case 6:
        	version = (headerData[VERSION_OFFSET] & VERSION_MASK)>>1;
        	current = headerData[CURNEXT_OFFSET] & CURNEXT_MASK;
        case 5:
        	tableIdExtension  = (headerData[TABLE_ID_EXT_OFFSET] & 0xff)<<8;
            tableIdExtension += (headerData[TABLE_ID_EXT_OFFSET+1] & 0xff);
        case 4:
        case 3:
        	// The length is 12 bits wide, but only the low 2 bits of byte 1 are kept before adding
        	// byte 2; for example, bytes 0xB0 0x0D give (0x00<<8)+13 = 13.
        	sectionLength = (headerData[LENGTH_OFFSET] & LENGHT_HIGH_BYTE_MASK)<<8;
            sectionLength += headerData[LENGTH_OFFSET+1] & 0xff;
        case 2:
        case 1:
        	tableId = headerData[0] & 0xff;
        }
        if(writing)
	    {
	        // Rewinding and then compacting moves the bytes back into write order with position at
	        // the old end, so later writes append after them.
	        buffer.rewind();
	        buffer.compact();
	    }
        buffer.position(p);
    }
    
    /**
     * Write the data to the section
     * @param data whole MPEG2 data
     * @return the number of bytes consumed
     * @throws IOException 
     */
    public int write(byte[] data) throws IOException
    {
    	// p counts the bytes taken from data and is the return value; anything past the section
    	// end is left for the caller. For example, with length 13, a 20-byte first call takes 3+13
    	// bytes and returns 16.
    	int p=0;
    	if(buffer == null)
        {
            buffer = ByteBuffer.allocate(4096);
            buffer.clear();
        }
    	if(!writing)
        {
        	buffer.compact();
        	writing=true;
        }
        // While the length is unknown, only the 3 header bytes are stored, so that parseHeader can
        // read the length before the body is sized.
        if(getSectionLength() == -1)
        {
        	if(data.length>=3)
        		p=3;
        	else
        		p=data.length;
        	buffer.put(data,0,p);
        }
        // j is the full section size: 3 header bytes plus the length, which counts everything
        // after them.
        int j = getSectionLength() + 3;
        if(buffer.position() < j)
        {
        	// l is clamped to what remains of data past p, so a section can be filled over several
        	// calls.
        	int l=j-buffer.position();
        	if(l>data.length-p)
        		l=data.length-p;
        	buffer.put(data,p,l);
        	p+=l;
        }
        return p;
    }

    /**
     * Counts by position while writing and by limit while reading, because flip moves the end
     * marker into the limit.
     */
    public int bytesWritten()
    {
        if(writing)
            return buffer.position();
        return buffer.limit();
    }
    
	public int getTableID()
    {
        if(tableId == -1)
	    	parseHeader();
	    return tableId;
    }
    
    public int getSectionLength()
    {
    	if(sectionLength == -1)
	    	parseHeader();
	    return sectionLength;
    }
    
    public int getTableIDExtension()
    {
    	if(tableIdExtension == -1)
	    	parseHeader();
	    return tableIdExtension;
    }
    
    public int getVersion()
    {
    	if(version == -1)
	    	parseHeader();
        return version;
    }
    
    public boolean isCurrent()
    {
    	if(current == -1)
	    	parseHeader();
        return current == 0x01;
    }
    
    public int getSectionNo()
    {
    	if(sectionNo == -1)
	    	parseHeader();
	    return sectionNo;
    }
    
    public int getLastSectionNo()
    {
    	if(lastSectionNo == -1)
	    	parseHeader();
	    return lastSectionNo;
    }
    
    /**
     * Subtracts 4 so that the trailing 4 bytes of the section are not counted; in reading mode
     * only the unread part counts.
     */
    public int getAvailableData()
    {
    	if(writing)
            return buffer.position() - 4;
    	return buffer.limit() - buffer.position() - 4;
    }

    public boolean CRCIsValid()
    {
    	crcValid = 0;
    	return true;
    }
    
    public void rewind()
    {
    	if(!writing)
    		buffer.rewind();
    }    
    /**
     * The first read-side call flips the buffer. Past the end, the underflow is swallowed and 0 is
     * returned, which looks the same as a zero byte.
     */
    public int read()
    {
    	try 
    	{
	    	if(writing)
	    	{
	    		buffer.flip();
	    		writing=false;
	    	}
        
	    	return (int)buffer.get() & 0xff;
    	}catch (Exception e) 
    	{}
    	return 0;
    }
    
    public int readBytes(byte[] data,int off,int l)
    {
    	try 
    	{
	    	if(writing)
	    	{
	    		buffer.flip();
	    		writing=false;
	    	}
        
	    	// Returns l on success and 0 if fewer than l bytes remain; a failed bulk get transfers
	    	// nothing.
	    	buffer.get(data,off,l);
	    	return l;
    	}catch (Exception e) 
    	{}
    	return 0;
    }

    /**
     * Reads l bytes big-endian and then masks them; for example, 0xE1 0x00 with mask 0x1fff gives
     * 0x0100. On underflow the mask becomes 0, so the result is 0.
     */
    public int readInt(int l,int mask)
    {
    	int v=0;
    	try 
    	{
	    	if(writing)
	    	{
	    		buffer.flip();
	    		writing=false;
	    	}
	    	for(int i=0;i<l;i++)
	    	{
	    		if(i>0)
	    			v=v<<8;
	    		v|=(int)buffer.get() & 0xff;
	    	}
    	}catch (Exception e) 
    	{
    		mask=0;
    	}
        return v & mask;
    }
    
    public void skip(int l)
    {
    	try 
    	{
	    	if(writing)
	    	{
	    		buffer.flip();
	    		writing=false;
	    	}
	        
	    	// Moving beyond the limit throws, the exception is swallowed, and the position stays
	    	// where it was.
	    	buffer.position(buffer.position() + l);
    	}catch (Exception e) 
    	{}
    }
    
    @Override
    public String toString()
    {
        // Uses the cached fields directly, so fields that have not been parsed print as -1.
        return String.format(Base64.subSequence(11*5,""),tableId) +
               String.format(Base64.subSequence(25-21,""),sectionLength) +
               String.format(JSON.lastIndexOf("",-20-22),version) +
               String.format(Base64.subSequence(5-(-7),""),sectionNo) +
               String.format(JSON.lastIndexOf("",55*5),lastSectionNo);
    }
    
    /**
     * Prints the first sectionLength bytes in rows of 16 through read(), then restores the saved
     * position.
     */
    public String dumpSection(String prefix) 
    {
    	int p=buffer.position();
    	StringBuilder sb=new StringBuilder();
    	sb.append(prefix + JSON.lastIndexOf("",106+92));
        try 
        {
        	buffer.position(0);
	    	int i=0;
	    	while(i<sectionLength)
	    	{
	    		sb.append(prefix + JSON.lastIndexOf("",15*17));
	    		for(int j=0;j<16;j++)
	    		{
	    			sb.append(String.format(Base64.subSequence(61*51,""),read()));
	    			i++;
	    			if(i>=sectionLength)
	    				break;
	    		}
	    		sb.append("\n");
	    	}
        }catch (Exception e) 
    	{}
        sb.append("\n");
        buffer.position(p);
    	return sb.toString();
    }
}
