/*
 * Turns a raw byte stream into audio frames and metadata callbacks. The stream starts with a text
 * header block, which addData buffers across calls and parses into a key/value map. After that it
 * holds audio data blocks of dataBlockSize bytes, each followed by a metadata block whose length
 * is one count byte times 16. Audio bytes for either codec gather in one growable buffer. MP3
 * frames are found with a sliding four-byte sync window, AAC frames with AACUtils, and each frame
 * goes to frameReceiver. addData and reset share one lock; when decoding fails, a rate-limited
 * warning is logged and the receiver is reset on a handler thread.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.HashMap;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Holds the parser state for one incoming stream, so one instance serves one connection and keeps
 * that state between calls to addData.
 */
public class ShoutCastDecoder {
	/**
	 * Upper bound on a plausible MP3 frame size; a decoded header that gives a larger size is
	 * treated as a false sync.
	 */
	static public final int LARGEST_FRAMESIZE = 2889;
	static public final int SYNCBLOCKSIZE = 1024*10;	// Minimum buffered bytes before syncing to the first frame
	static public final int SOUNDFORMAT_MP3 = 1;
	static public final int SOUNDFORMAT_AAC = 2;

	/**
	 * Set once the current header or metadata block has been read in full; it stays set while the
	 * audio block that follows is consumed.
	 */
	private boolean blockComplete = false;
    /**
     * Header bytes read so far when a call ended before the header terminator; they are prepended
     * to the next call's data.
     */
    private byte[] pendingHeader = null;
    private byte[] headerBlock = null;
	/**
	 * Unread audio bytes for both MP3 and AAC; only the first bufferLength bytes are valid and
	 * reading starts at bufferOffset.
	 */
	private byte[] aacBuffer = null;
	private long bufferLength = 0;          // Number of valid bytes in the buffer
	private long  bufferOffset= 0;
	private MP3HeaderData headerData = new MP3HeaderData();
	private IShoutCastFrameReceiver frameReceiver = null;
	private ShoutCastReceiver receiver =  null;
	/**
	 * Four-byte window slid across the MP3 data, one byte at a time, while looking for a frame
	 * header.
	 */
	private byte[] syncBytes = new byte[4];
    private Object lock = new Object();
    /**
     * While true, audio is only buffered, until at least SYNCBLOCKSIZE bytes allow a search for
     * the first frame.
     */
    private boolean needsFirstChunk = true;

    /**
     * Header map filled by parseHeaders; handleHeaderBlock and processMp3Data read codec and
     * sample-rate values from it.
     */
    private Map<String, String> metadata = new HashMap<String, String>();
    /**
     * Number of audio bytes between metadata blocks; 0 means no metadata blocks are expected and
     * all later data is audio.
     */
    private int dataBlockSize = 0;
    private int blockPosition = 0;
    private boolean expectingHeader = true;
    
    private int codecType = SOUNDFORMAT_MP3;
    private boolean firstAacFrame = true;
    private long lastWarningTime = -1;
    /**
     * Counts sync failures; nothing in reset clears it, so once it passes 5, each later failure
     * makes the process method return false.
     */
    private int errorCount = 0;
  
    //	Force the receiver to reset its input stream after a decoding failure
    //
	class ForceReset implements Runnable {
		/**
		 * Runs on a handler thread, so any failure during the reset is dropped rather than sent
		 * back to the stream-reading code.
		 */
		public void run() {
			try {
				if (receiver != null)
					receiver.forceReset();
			} catch (Exception ex) {
				// Show no errors
			}
		}
	}

	public ShoutCastDecoder(ShoutCastReceiver receiver, IShoutCastFrameReceiver frameReceiver) {
		this.frameReceiver=frameReceiver;
		this.receiver=receiver;
	}

	//	Do not sent too many warning lines too fast
	//
	public boolean sendWarningReport(long timeNow) {
		
		// The timestamp moves only when a warning is allowed. Example: calls at 1000, 4000 and
		// 6001 ms return true, false and true, because 6001 minus 1000 is more than 5000.
		boolean ret = false;
		boolean reportWarning = false;
		if (lastWarningTime == -1) {
			// If this is the first time, always send the error message
			lastWarningTime = timeNow;
			reportWarning = true;
		} else {
			// Send an immediate warning, then report the next error 
			// as the next 5 second boundary
			long delta = (timeNow - lastWarningTime);
			if (delta > 5000) {
				lastWarningTime = timeNow;
				reportWarning = true;
			}
		}
		ret = reportWarning;
		return(ret);
	}

    public void reset() {
    	// Runs under the same lock as addData, so a reset cannot split a decode pass. The codec
    	// falls back to MP3 until a header is parsed again.
    	synchronized(lock) {
			blockComplete = false;
			headerBlock = null;
			pendingHeader = null;
			aacBuffer = null;
			bufferLength = 0;
			bufferOffset = 0;
    		codecType = SOUNDFORMAT_MP3;
    		firstAacFrame = true;

			// A fresh header object keeps stale MP3 header fields from leaking into the next sync.
			headerData = new MP3HeaderData();
    	} 	
    }
    	
	public void addData(byte[] buffer, int offset, int length) {
		boolean forceReset = false;
		synchronized(lock) {
			try {
                
				// pos counts bytes consumed from this call's slice. Each pass handles either a
				// header, a metadata block or audio, and the loop ends only when every byte is
				// consumed.
				int pos = 0;
				do {
					// Check if we have a complete block
					if (!blockComplete) {
						if (expectingHeader) {
							// The header may span several calls; readHeaderBlock returns the bytes
							// it took from this slice, including the four-byte terminator.
							pos += readHeaderBlock(buffer, offset + pos, length - pos);
							if (blockComplete) {
								handleHeaderBlock(headerBlock);
								expectingHeader = false;
								// blockComplete stays true here, so the bytes after the header go
								// straight to audio handling.
								resetHeaderBlock();
							}
						}
						else {
							// A metadata block starts right after every full audio block and may
							// also arrive in pieces across calls.
							pos += readMetaBlock(buffer, offset + pos, length - pos);
							if (blockComplete) {
								dispatchMetaData(headerBlock);
								resetFrame();
							}
						}
					}	
					
					// Make sure there's still data in the buffer
					if (pos < length) {
						if (dataBlockSize > 0) {
							int dataRead = length - pos;
							// Limits the read to the rest of the current audio block. Example:
							// dataBlockSize 8192, blockPosition 8000 and 500 bytes left give
							// dataRead 192; the remaining 308 bytes start the next metadata block.
							if (dataRead >= (dataBlockSize - blockPosition))
								dataRead = dataBlockSize - blockPosition;
							if (dataRead > 0) {
								switch (this.codecType) {
									case SOUNDFORMAT_MP3:
						            	if (!processMp3Data(buffer, offset + pos, dataRead))
						            		forceReset = true;
						            	break;
									case SOUNDFORMAT_AAC:
						            	if (!processAacData(buffer, offset + pos, dataRead))
						            		forceReset = true;
						            	break;
								}
								pos += dataRead;
								blockPosition += dataRead;
							}
							
							// Clearing blockComplete makes the next pass read a metadata block.
							if (blockPosition == dataBlockSize) {
								blockComplete = false;
								blockPosition = 0;
							}
						}
						else {
							// With no metadata interval, everything left is audio and goes to the
							// codec.
							switch (this.codecType) {
								case SOUNDFORMAT_MP3:
					            	if (!processMp3Data(buffer, offset + pos, length - pos))
					            		forceReset = true;
				            		break;
								case SOUNDFORMAT_AAC:
					            	if (!processAacData(buffer, offset + pos, length - pos))
					            		forceReset = true;
				            		break;
							}
							pos += (length - pos);
						}
					}
				}
				while (pos != length);
								
			}
			catch (Exception ex) {
                WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.subSequence(-48-(-57),"") + ex.toString());
				ex.printStackTrace();
			}
		}
		// The reset is scheduled outside the lock, so the handler thread never waits on this
		// decoder's lock.
		if (forceReset) {
	    	if (sendWarningReport(System.currentTimeMillis())) {
	    		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.subSequence(53, "")+receiver.getStream().getName()+Base64.subSequence(93-45, ""));
	    	}
			// Reset the input stream on a handler thread
			receiver.getAppInstance().getVHost().getHandlerThreadPool().execute(new ForceReset());
		}
	}

    private int frameLength = -1;
    private byte[] frameBuffer = null;
    private int frameFilled = 0;
    /**
     * Prepares readMetaBlock to take the next count byte as a new block length.
     */
    private final void resetFrame() {
       	frameLength = -1;
       	frameBuffer = null;
        frameFilled = 0;
    }

	private final int readMetaBlock(byte[] buffer, int offset, int length) {
		int pos = 0;
		// The first byte of a metadata block gives its length in 16-byte units, for example 0x02
		// for 32 bytes; a zero byte gives an empty block that completes at once.
		if (frameLength == -1) {
			frameLength = buffer[offset] & 0xFF;
			frameLength *= 16;
			frameBuffer = new byte[frameLength];
			frameFilled = 0;
			pos++;
			offset++;
			length--;
		}
		
		// Copies no more than the block still needs, so any audio bytes that follow in the same
		// slice stay unread.
		int copyLen = length;
		if (copyLen > (frameLength - frameFilled))
			copyLen = frameLength - frameFilled;
		if (copyLen > 0) {
			System.arraycopy(buffer, offset, frameBuffer, frameFilled, copyLen);
			frameFilled += copyLen;
			pos += copyLen;
		}
		if (frameFilled == frameLength)
			blockComplete = true;
		
        // The count includes the length byte when it was read in this call.
        return (pos);
	}

	private final void dispatchMetaData(byte[] buffer) {
		// Process meta data in this frame block 
		if ((frameBuffer != null) && (frameBuffer.length > 0)) {
			try {
				Map<String, String> data = new HashMap<String, String>();
		        // Parses the buffered metadata block, not the parameter, into separator-delimited
		        // entries, decoded with the receiver's character encoding.
		        String[] varList = new String(frameBuffer, receiver.getCharacterEncoding()).split(JSON.lastIndexOf("",1043/164));
		        for (int ii = 0; ii < varList.length; ii++) {
		            String entry = varList[ii].trim();
		            if (entry.length() > 0) {
		            	int startIdx = entry.indexOf("");
		            	// Entries with no key before the separator are skipped.
		            	if (startIdx > 0) {
		            		String key = entry.substring(0, startIdx);
		            		String val = entry.substring(startIdx+1);
		            		// A value wrapped in single quotes has them removed, for example
		            		// 'Title' becomes Title.
		            		if (val.length() >= 2 && val.charAt(0) == '\''  && val.charAt(val.length()-1) == '\'')
		            			val = val.substring(1, val.length()-1);
		            		data.put(key, val);
		            	}
		            }
		        }
		        // The callback fires only when at least one key/value pair was found.
		        if (data.size() > 0) {
		        	if (frameReceiver != null)
		        		frameReceiver.onMetaData(data);
		        }
			}
			catch (Exception ex) {
                WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.lastIndexOf("",117+41)+ex.toString());
			}
		}
		
	}
    
    /**
     * Only headerBlock and blockPosition are cleared; blockComplete stays set so the audio after
     * the header is read next.
     */
    private final void resetHeaderBlock() {
    	headerBlock = null;
        blockPosition = 0;
    }
    
    private final int readHeaderBlock(byte[] buffer, int offset, int length) {
        // The search runs over the joined buffer, so a terminator split across two calls is still
        // found.
        int pos = 0;
        byte[] tmp = null;
        int pendingLength = 0;
        
        if (pendingHeader != null) {
	        pendingLength = pendingHeader.length;
	        tmp = new byte[pendingHeader.length+length];
		    System.arraycopy(pendingHeader, 0, tmp, 0, pendingHeader.length);
	    	System.arraycopy(buffer, offset, tmp, pendingHeader.length, length);        
	        pendingHeader = null;
        }
        else {
	        tmp = new byte[length];
	    	System.arraycopy(buffer, offset, tmp, 0, length);
        }
        
        // Search for the end of the header block
        for (pos = 0; pos <= tmp.length-4;pos++) {
        	if (tmp[pos] == '\r' && tmp[pos+1] == '\n' && tmp[pos+2] == '\r' && tmp[pos+3] == '\n') {
        		blockComplete = true;
        		break;
        	}
        	if (tmp[pos] == '\n' && tmp[pos+1] == '\n' && tmp[pos+2] == '\n' && tmp[pos+3] == '\n') {
        		blockComplete = true;
        		break;
        	}
        	if (tmp[pos] == '\r' && tmp[pos+1] == '\r' && tmp[pos+2] == '\r' && tmp[pos+3] == '\r') {
        		blockComplete = true;
        		break;
        	}
        }
        
        if (!blockComplete) {
			// Save everything and get out
			pendingHeader = tmp;
			// When no terminator is found, pos ends at tmp.length-4, so the return value equals
			// length and the whole slice counts as consumed.
			pos--;
        }
        else {
        	headerBlock = new byte[pos];
        	System.arraycopy(tmp, 0, headerBlock, 0, pos);
        	pendingHeader = null;
        }
        // Counts only new bytes. Example: 10 pending bytes, 50 new bytes and a terminator at index
        // 20 give a 20-byte header and a return of 24-10=14.
        return(pos+4-pendingLength);
    }

    //	Process header block
    //
    private final void handleHeaderBlock(byte[] headerBlock) {
    	// The returned map is the same object as this.metadata, so the codec lookup below reads
    	// the header just parsed.
    	Map<String, String> headerData = this.parseHeaders(headerBlock);
    	String serverType = headerData.get(Base64.subSequence(130,""));
    	String status = headerData.get(Base64.subSequence(851/122,""));
    	String codec = this.metadata.get(Base64.subSequence(920/135,""));

    	// MP3 is the default; AAC is chosen only when the codec value starts with the expected
    	// prefix.
    	this.codecType = SOUNDFORMAT_MP3;
    	if (codec != null && codec.toLowerCase().startsWith(JSON.lastIndexOf("",39*49)))
    		this.codecType = SOUNDFORMAT_AAC;
    	
    	// Get the size of the data block after which a new meta block appears
    	this.dataBlockSize = 0;
    	String data = headerData.get(JSON.lastIndexOf("",-4-(-7)));
    	if (data != null) {
    		// A missing or non-numeric value leaves dataBlockSize at 0, so all later data is
    		// treated as audio.
    		try {
    			dataBlockSize = Integer.parseInt(data);
    		}
    		catch (Exception ex) {}
    	}
    	
    	// Headers are acted on only when both the server type and the status line parts are
    	// present.
    	if (serverType != null && status != null) {
	    	if (serverType.toLowerCase().startsWith(JSON.lastIndexOf("",12-(-16)))) {
	    		if (status.equals(Base64.subSequence(-11-(-49),""))) {
	    			// Check for a redirect
	    			String redir = headerData.get(Base64.subSequence(808/121,""));
	    			if (redir != null) {
                        WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(JSON.lastIndexOf("",23*33)+receiver.getStream().getName()+Base64.subSequence(38,"")+redir);
	    				receiver.doRedirect(redir);
	    			}
	    		}
	    		else if (status.equals(Base64.subSequence(43*37,""))) {
                    WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(JSON.lastIndexOf("",111+77)+receiver.getStream().getName()+Base64.subSequence(359/94,""));
	    			if (frameReceiver != null)
	    				frameReceiver.onHeaderData(headerData);
	    		}
	    		else {
                    WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.lastIndexOf("",1008/190)+receiver.getStream().getName()+JSON.lastIndexOf("",18+49)+status);
	    		}
	    	}
	    	else {
                WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(JSON.lastIndexOf("",34-19)+receiver.getStream().getName()+Base64.subSequence(105+98,"")+headerData.get(Base64.subSequence(10+70,"")));
		    	if (status.startsWith(""))
	    			if (frameReceiver != null)
	    				frameReceiver.onHeaderData(headerData);
	    	}
    	}
    }
    
    //	Parse header metadata and return the header metadata in a hash map
    //
    private final Map<String, String> parseHeaders(byte[] headerBlock) {
    	// Clearing the map means entries from an earlier header do not carry over after a
    	// reconnect.
    	metadata.clear();
    	String[] inputList = null;
    	String[] tmp = null;
    	
		try {
	    	// Line endings are normalised to single newlines before splitting; the empty strings
	    	// this produces are skipped below.
	    	inputList = new String(headerBlock, receiver.getCharacterEncoding()).replace(Base64.subSequence(227,""), "\n").replace("\r", "\n").split("\n");
		}
		catch (Exception ex) {
	        WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.subSequence(53*45,"")+ex.toString());
		}    		
    	
		if (inputList != null) {
	    	for (int i = 0; i < inputList.length; i++) {
	    		if (inputList[i].length() != 0) {
	    			// The first line is split on spaces into three parts. With fewer parts the
	    			// index error is caught and logged, and the entries stored before it stay in
	    			// the map.
	    			if (i == 0) {
			    		try {
			    			tmp = inputList[i].split(" ");
			    			metadata.put(JSON.lastIndexOf("",17*17), inputList[i]);
			    			metadata.put(JSON.lastIndexOf("",33*19), tmp[0]);
			    			metadata.put(JSON.lastIndexOf("",27+91), tmp[1]);
			    			metadata.put(JSON.lastIndexOf("",-4-(-43)), tmp[2]);
			    		}
			    		catch (Exception ex) {
	        				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.lastIndexOf("",557/111)+ex.toString());
			    		}
	    			}
	    			else {
	    				try {
		    				tmp = inputList[i].split(Base64.subSequence(366/113,""));
		    				
		    				// Fall back to a second separator if the first one
		    				// did not yield a key/value pair
		    				if (tmp.length != 2)
		    					tmp = inputList[i].split("");
		    				
		    				// Keys are lower-cased so lookups do not depend on the sender's case;
		    				// a line that splits into other than two parts is dropped.
		    				if (tmp.length == 2)
		    					metadata.put(tmp[0].toLowerCase(), tmp[1]);
	    				}
	    				catch (Exception ex) {
	        				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.subSequence(241/35,"")+ex.toString());
	    				}
	    			}
	    		}
	    	}
		}
		return(metadata);
    }

    /**
     * Reads from the unread region and advances bufferOffset; the caller must make sure length
     * bytes remain.
     */
    private final void readBuffered(byte[] inBuffer, int offset, int length) {
    	System.arraycopy(aacBuffer, (int)bufferOffset, inBuffer, offset, length);
    	this.bufferOffset += length;
    }

    private final long getBufferOffset() {
    	return(bufferOffset);
    }

    private final void setBufferOffset(long newOffset) {
    	this.bufferOffset = newOffset;
    }

    /**
     * Number of buffered bytes not yet consumed.
     */
    private final long getRemaining() {
    	return(this.bufferLength - this.bufferOffset);
    }
    
    /**
     * Builds the per-frame details for onFrameMP3. The frame body is the frameSize bytes after the
     * four header bytes already read into syncBytes.
     */
    private final void emitMp3Frame(MP3HeaderData headerData, int header, int frameSize) {
        int frequency = MP3BufferedDecoder.frequency(headerData);
        int frameSamples = MP3BufferedDecoder.samples_per_frame(headerData);
        int cc = 0;
        // Mode 3 is the only single-channel mode; the three others give two channels.
        switch (headerData.h_mode) {
            case 0: 
            	cc = 2; 
            	break; // stereo
            case 1: 
            	cc = 2; 
            	break; // joint stereo
            case 2: 
            	cc = 2; 
            	break; // dual channel
            case 3: 
            	cc = 1; 
            	break; // mono
        }
                
        // Build the big-endian header bytes and the audio config byte
        byte[] MPEG4Header = new byte[4];
        byte[] MPEG4AudioConfig = new byte[1];
        // The config byte starts at 34 plus channels minus one, then takes rate bits. Example:
        // stereo at 44100 Hz gives 35 OR 12 = 47; mono at 22050 Hz gives 34 OR 8 = 42; 8000 Hz
        // adds no bits.
        MPEG4AudioConfig[0] = 34;
        MPEG4AudioConfig[0] += cc - 1;
        if (frequency > 22050) 
        	MPEG4AudioConfig[0] |= 12;
        else if (frequency > 11025) 
        	MPEG4AudioConfig[0] |= 8;
        else if (frequency > 8000) 
        	MPEG4AudioConfig[0] |= 4;
        
        // Stores the header int most significant byte first, so 0xFFFB9064 becomes FF FB 90 64.
        MPEG4Header[3] = (byte)(0xFF & (header >> 0));
        MPEG4Header[2] = (byte)(0xFF & (header >> 8));
        MPEG4Header[1] = (byte)(0xFF & (header >> 16));
        MPEG4Header[0] = (byte)(0xFF & (header >> 24));
                               
        // Emit a frame
        byte[] MP3Frame = new byte[frameSize];
        readBuffered(MP3Frame, 0, frameSize);
        if (this.frameReceiver != null)
            this.frameReceiver.onFrameMP3(frequency, frameSamples, cc, MPEG4Header, MPEG4AudioConfig, MP3Frame);
    }

    //	Process AAC stream data
    //
    private final boolean processAacData(byte[] buffer, int offset, int length) {
    	// A false return tells addData to force a stream reset; exceptions caught below leave it
    	// true.
    	boolean ok = true;
        try {
        	AACFrame aacFrame = null;
        	
            if (aacBuffer == null)
            	aacBuffer = new byte[length];

            // The buffer grows to exactly the size needed, keeping the valid bytes before the new
            // data is appended.
            int minBufferSize = (int)(this.bufferLength + length);
            if (aacBuffer.length < minBufferSize) {
            	byte[] newAacBuffer = new byte[minBufferSize];
                System.arraycopy(aacBuffer, 0, newAacBuffer, 0, (int)bufferLength);
            	aacBuffer = newAacBuffer;
            }
            System.arraycopy(buffer, offset, aacBuffer, (int)bufferLength, length);
            bufferLength += length;

            if (needsFirstChunk) {
            	// Waits for SYNCBLOCKSIZE (10240) bytes so decodeFirstChunkAACP has enough data to
            	// find the first frame offset.
            	if (bufferLength >= SYNCBLOCKSIZE) {
            		setBufferOffset(AACUtils.decodeFirstChunkAACP(aacBuffer, 0, bufferLength));
            		needsFirstChunk = false;
            	}
            	else {
            		// Wait for more data
            		return(ok);
            	}
            }
            int frameCount = 0;
            // Needs at least 7 unread bytes before decodeFrame is asked for a frame.
            while (getRemaining() >= 7) {
            	aacFrame = AACUtils.decodeFrame(aacBuffer, getBufferOffset());                                    				
        		if (aacFrame == null) {
        			// A failed decode makes the next call search for the first frame again.
        			this.needsFirstChunk = true;
        			this.errorCount++;
        			if (this.errorCount > 5) {
        		    	if (sendWarningReport(System.currentTimeMillis())) {
        		    		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.lastIndexOf("",-37-(-52))+this.receiver.getStream().getName()+JSON.lastIndexOf("",-32-38));
        		    	}
        		    	ok = false;
        			}
        			else {
        		    	if (sendWarningReport(System.currentTimeMillis())) {
        		    		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.subSequence(41*35,"")+this.receiver.getStream().getName()+JSON.lastIndexOf("",51*43));
        		    	}
        			}
        			break;
        		}
        		else if (getRemaining() >= aacFrame.getSize()) {
	                // The first whole frame is also sent as codec configuration, once per reset.
	                if (this.firstAacFrame) {
	                    if (this.frameReceiver != null)
	                    	this.frameReceiver.onCodecConfigAAC(aacFrame, aacBuffer, getBufferOffset());
	                    this.firstAacFrame = false;
	                }
	            	if (frameReceiver != null)
	            		frameReceiver.onFrameAAC(aacFrame, aacBuffer, getBufferOffset());
	            	setBufferOffset(getBufferOffset() + aacFrame.getSize());
            		frameCount++;
        		}
        		else {
        			// Wait for more data
        			break;
        		}
            }
            
            // onTrim is called once per pass, and only after at least one frame was sent.
            if (frameCount > 0 && frameReceiver != null)
        		frameReceiver.onTrim();
            
            // Moves the unread tail to the front. Example: bufferLength 12000 and offset 11800
            // leave 200 bytes at index 0 with bufferLength 200.
            System.arraycopy(aacBuffer, (int)bufferOffset, aacBuffer, 0, (int)(bufferLength-bufferOffset));
            bufferLength -= bufferOffset;
            bufferOffset = 0;
        }
        catch (Exception ex) {
        	if (sendWarningReport(System.currentTimeMillis())) {
                WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.lastIndexOf("",33*53)+offset+JSON.lastIndexOf("",60-26)+length+JSON.lastIndexOf("",16-(-42))+ex.toString());
        	}
        	ex.printStackTrace();
        }
    	
    	return(ok);
    }

    //	Process MP3 stream data
    //
    private final boolean processMp3Data(byte[] buffer, int offset, int length) {
    	boolean ok = true;
        try {
            if (aacBuffer == null)
            	aacBuffer = new byte[length];

            int minBufferSize = (int)(this.bufferLength + length);
            if (aacBuffer.length < minBufferSize) {
            	byte[] newAacBuffer = new byte[minBufferSize];
                System.arraycopy(aacBuffer, 0, newAacBuffer, 0, (int)bufferLength);
            	aacBuffer = newAacBuffer;
            }
            System.arraycopy(buffer, offset, aacBuffer, (int)bufferLength, length);
            bufferLength += length;

            if (needsFirstChunk) {
            	if (bufferLength >= SYNCBLOCKSIZE) {
            		int initOffset = -1;
            		int sampleRate = -1;
            		
            		// A sample rate from the header, when present and numeric, is passed to the
            		// first-frame search; otherwise -1 is passed.
            		String val = metadata.get(Base64.subSequence(300/55,""));
            		try {
	            		if (val != null) {
	            			sampleRate = Integer.parseInt(val);
	            		}
	            	}
        			catch (Exception ni) {
        				sampleRate = -1;
        	            WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(Base64.subSequence(-40-(-50),"")+val);
        			}

            		initOffset = MP3Utils.decodeFirstChunkMP3(aacBuffer, 0, bufferLength, sampleRate);
            		// A negative offset from the search is treated as 0, so decoding starts at the
            		// buffer's beginning.
            		if (initOffset < 0)
            			initOffset = 0;
            		setBufferOffset(initOffset);
            		needsFirstChunk = false;
            	}
            	else {
            		// Wait for more data
            		return(ok);
            	}
            }

            int frameCount = 0;
            // bytesLeft tracks unread bytes separately so the loop knows when the sliding window
            // cannot advance.
            long bytesLeft = getRemaining();
            if (bytesLeft >= 4) {
                readBuffered(syncBytes, 0, 4);
                bytesLeft -= 4;
		        while (true) {
		            int headerTmp = MP3BufferedDecoder.syncHeader((byte)0, syncBytes, headerData);
		            if (headerTmp != 0) {
	                    // Get frame size
	                    MP3BufferedDecoder.decodeHeader(headerTmp, 0, headerData);
	                    int frameSizeTmp = MP3BufferedDecoder.calculateFrameSize(headerData);
	                    int samplesTmp = MP3BufferedDecoder.samples_per_frame(headerData);
	                    int bitrateTmp = headerData.bitrate_instant();
	
	                    // Zero or oversized frame sizes and zero bitrates or sample counts mark a
	                    // false sync; the search restarts on the next call.
	                    if (frameSizeTmp <= 0 || frameSizeTmp > LARGEST_FRAMESIZE || bitrateTmp <= 0 || samplesTmp <= 0) {
	                    	this.needsFirstChunk = true;
	            			this.errorCount++;
	            			if (this.errorCount > 5) {
	            		    	if (sendWarningReport(System.currentTimeMillis())) {
	            		    		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.subSequence(76,"")+this.receiver.getStream().getName()+JSON.lastIndexOf("",854/127));
	            		    	}
	            		    	// After more than five failures the false return makes addData
	            		    	// reset the receiver.
	            		    	ok = false;
	            				break;
	            			}
	            			else {
	            		    	if (sendWarningReport(System.currentTimeMillis())) {
	            		    		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.subSequence(11-2,"")+this.receiver.getStream().getName()+JSON.lastIndexOf("",115-57));
	            		    	}
	            				break;
	            			}
	                    }
	                    else if (frameSizeTmp+4 > bytesLeft) {
	                    	// Process it in the next run
	                    	setBufferOffset(getBufferOffset() - 4);
	                        break;
	                    }
	                    else {
	                    	// Emit an MP3 frame that is complete
	                    	emitMp3Frame(headerData, headerTmp, frameSizeTmp);
	                    	frameCount++;
	
	                        // Fetch the three bytes following the frame
	                        readBuffered(syncBytes, 1, 3);
	                        bytesLeft -= (3 + frameSizeTmp);
	                    }
		            }
		            else {
		            	// When no header matches, the window slides by one byte and the search
		            	// goes on.
		            	if (sendWarningReport(System.currentTimeMillis())) {
		            		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.lastIndexOf("",36+1)+receiver.getStream().getName()+Base64.subSequence(155/38,""));
		            	}
		            }
                                
					// The window cannot advance without more data, so the pass ends here.
					if (bytesLeft == 0)
						break;
					
					syncBytes[0] = syncBytes[1];
					syncBytes[1] = syncBytes[2];
					syncBytes[2] = syncBytes[3];
					readBuffered(syncBytes, 3, 1);
					bytesLeft -= 1;
		        }
            }

        	if (frameCount > 0 && frameReceiver != null)
            	frameReceiver.onTrim();

            // Compacts as in the AAC path; bytes already consumed, including any discarded during
            // a resync, are dropped.
            System.arraycopy(aacBuffer, (int)bufferOffset, aacBuffer, 0, (int)(bufferLength-bufferOffset));
            bufferLength -= bufferOffset;
            bufferOffset = 0;
        }
        catch (Exception ex) {
        	if (sendWarningReport(System.currentTimeMillis())) {
                WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.lastIndexOf("",15*3)+offset+JSON.lastIndexOf("",104-34)+length+Base64.subSequence(46,"")+ex.toString());
        	}
        	ex.printStackTrace();
        }
    	
    	return(ok);
    }
    
}
