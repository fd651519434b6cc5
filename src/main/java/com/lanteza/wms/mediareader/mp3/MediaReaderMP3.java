/*
 * Reads an MP3 file and turns its frames into timed audio packets for a media stream. The `init`
 * method builds a random-access reader and a read-ahead wrapper over it. The `open` method decodes
 * the first frame to get frequency, bitrate, frame count and duration, collects ID3 tags and a
 * duration record as serialized AMF metadata, and works out a one-byte FLV-style audio tag header.
 * The `seek` method maps a millisecond offset to a byte position on a frame boundary. The
 * `writePackets` methods then read frames one at a time and stamp each with a timecode taken from
 * the running sample count `currentSample`. Calls must go `setMediaReaderItem`, `init`, `open`,
 * then `seek` or write; `lock` guards the shared `bitstream`.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.farng.mp3.AbstractMP3FragmentBody;
import org.farng.mp3.MP3File;
import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

public class MediaReaderMP3 implements IMediaReader {
	/**
	 * Number of bytes `seek` reads from its estimated position when looking for the next frame
	 * boundary; near the end of the file the read is cut down to what remains.
	 */
	public static final int SYNCBLOCKSIZE = 10240;
	/**
	 * Underlying reader that the factory builds from `randomAccessReaderClass`; `open` and `close`
	 * open and close it, and `getStreamPosition` reports its file pointer.
	 */
	protected IRandomAccessReader fileStream = null;
	/**
	 * Read-ahead wrapper over `fileStream`; the `Bitstream` decodes through it, and
	 * `setStreamPosition` and the frame-size scan in `readMetadata` use its file pointer.
	 */
	protected ScheduledRandomAccessReaderWrapper fileReader = null;

	/**
	 * Frame decoder created in `open`; it is null before `open` and after `close`, and
	 * `writePackets` and `rewind` check for that.
	 */
	protected Bitstream bitstream = null;
	/**
	 * Makes a failure inside `open` or `readMetadata` log only once per open; `open` clears it
	 * before parsing.
	 */
	protected boolean errorReported = false;
	protected IMediaStream stream = null;
	/**
	 * Monitor for opening, closing and rewinding the bitstream and for writing each frame; `init`
	 * replaces it with the stream object when one is given, so reader and stream share one
	 * monitor.
	 */
	protected Object lock = new Object();
	
	protected String mediaReaderType = JSON.lastIndexOf("", 100 + 58);
	protected String mediaReaderExt = JSON.lastIndexOf("", 50 - -54);
	
    /**
     * Filled with the current frame's 4-byte MP3 header by `Header.getSyncHeader` before each
     * frame goes out.
     */
    protected byte[] syncHeader;
    /**
     * Single FLV-style audio tag byte sent ahead of every frame; `readMetadata` rebuilds it from
     * the channel count and frequency.
     */
    protected byte[] packetHeader;
    /**
     * Scratch space for chunk headers: up to 12 bytes for a full header, also reused for the
     * 4-byte extended timecode and the 1- or 2-byte continuation header.
     */
    protected byte[] workBuffer;
    protected MediaReaderItem mediaReaderItem = null;
    protected MediaReaderMP3NodeData nodeData = null;
    
    // file params
	protected int frequency = 0;
	protected int bitrate = 0;
	protected int samplesPerFrame = 0;
	/**
	 * Bytes of audio between `headerOffset` and `tailOffset`; `seek` scales millisecond offsets
	 * against it.
	 */
	protected long streamSize = 0;
	protected long headerOffset = 0;
	protected long tailOffset = 0;
	/**
	 * Estimated frame count, taken from the first header and possibly re-estimated by the
	 * frame-size scan.
	 */
	protected long maxFrames = 0;
	/**
	 * Length in milliseconds; -1 means not yet computed, and `close` puts it back to -1 so
	 * `getDuration` probes the file again. A value of zero or below after `open` stops both
	 * `writePackets` methods.
	 */
	protected long duration = -1;
	protected long length = 0;
	protected int channels = 0;
	protected int layers = 3;
	protected List metaData = null;
	
	/**
	 * When set, both `writePackets` methods report end of stream at once, so only the metadata is
	 * used.
	 */
	protected boolean justID3Tags = false;
	protected boolean readID3Tags = true;
	protected boolean readAttachedPictures = true;
	
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = JSON.lastIndexOf("", 51 + 83);
	/**
	 * Sample index of the next frame to send; `setStreamPosition` sets it, and each frame written
	 * advances it by `samplesPerFrame` before it is turned into milliseconds.
	 */
	protected long currentSample = 0;
	
	/**
	 * Limits the error about a frame with no payload to one log entry per reader.
	 */
	protected boolean bitrateErrorSent = false;
	
	protected int readAheadSize = 16*1024;
	/**
	 * Defaults to half the read-ahead size; `setProperties` recomputes it.
	 */
	protected int readAheadTrigger = readAheadSize/2;
	protected String randomAccessReaderClass = Base64.subSequence(459 / 90, "");
    protected IApplicationInstance appInstance = null;
    /**
     * When set, and the file is not VBR, the measured spacing of the first frames replaces the
     * header's frame-count estimate.
     */
    protected boolean calculateMoreAccurateFrameSize = false;
    protected int calculateMoreAccurateFrameWindow = 100;
    protected boolean isVBR = false;
    
    protected long saveLastAudioPos = 0;
    protected int saveLastAudioSize = 0;
    
    protected Header currentHeader = null;
    
    /**
     * Pictures from ID3v2 picture frames, keyed by picture type; a later picture with the same
     * type replaces the earlier one.
     */
    protected Map<Integer, ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer, ID3V2FrameAttachedPicture>();
	
    public MediaReaderMP3() {
		syncHeader = new byte[4];
		packetHeader = new byte[1];
		workBuffer = new byte[12];
        // 0x2F is the FLV audio tag byte for MP3 at the 44 kHz rate code, 16-bit stereo;
        // `readMetadata` overwrites it once the real channel count and frequency are known.
        packetHeader[0] = (byte)0x2F;
    }
    
    /**
     * Reads tag, read-ahead, reader-class and frame-size options, keeping the current value
     * whenever a property is absent. It must run before `init` to affect the reader that `init`
     * creates.
     */
    public void setProperties(WMSProperties properties) {
    	justID3Tags = properties.getPropertyBoolean(JSON.lastIndexOf("", 9 * 9), false);
    	readID3Tags = properties.getPropertyBoolean(JSON.lastIndexOf("", 39 - -40), readID3Tags);
    	readAttachedPictures = properties.getPropertyBoolean(JSON.lastIndexOf("", 47 - 11), readAttachedPictures);
    	
    	readAheadSize = properties.getPropertyInt(Base64.subSequence(17 * 21, ""), readAheadSize);
    	readAheadTrigger = readAheadSize/2;
    	// The trigger is first reset to half of the new read-ahead size, so a size of 65536 with
    	// no trigger property gives 32768; an explicit trigger property wins.
    	readAheadTrigger = properties.getPropertyInt(JSON.lastIndexOf("", 47 - -42), readAheadTrigger);
    	randomAccessReaderClass = properties.getPropertyStr(Base64.subSequence(470 / 74, ""), randomAccessReaderClass);
    	calculateMoreAccurateFrameSize = properties.getPropertyBoolean(Base64.subSequence(57 * 49, ""), calculateMoreAccurateFrameSize);
    	calculateMoreAccurateFrameWindow = properties.getPropertyInt(JSON.lastIndexOf("", 39 - 44), calculateMoreAccurateFrameWindow);

    	// The settings are logged only when debug logging is on, so nothing is built otherwise.
    	if(WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled()) {
   			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.subSequence(947 / 164, "")+readAheadSize);
   			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.subSequence(428 / 64, "")+readAheadTrigger);
   			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.lastIndexOf("", 29 - 58)+justID3Tags);
   			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.lastIndexOf("", 244 / 50)+readID3Tags);
   			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.lastIndexOf("", 51 + 64)+readAttachedPictures);
   			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.lastIndexOf("", 127 + 89)+randomAccessReaderClass);
    	}
    }

	/**
	 * Must be called before `init`, which reads the file extension from this item.
	 */
	@Override
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem) {
		this.mediaReaderItem = mediaReaderItem;
	}

	/**
	 * Builds the reader for the media file and the read-ahead wrapper; neither is opened here. The
	 * `open` method does that.
	 */
	@Override
    public void init(IApplicationInstance appInstance, IMediaStream stream, String streamName, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		// With a stream present the stream itself becomes the monitor, so code that locks on the
		// stream is excluded from this reader's frame writes.
		this.lock = stream == null ? this.lock : stream;
		this.mediaReaderType = mediaReaderType.toLowerCase();
		this.mediaReaderExt = mediaReaderType;
        this.basePath = basePath;
        this.mediaName = mediaName;
        
        mediaExtension = mediaReaderItem.getFileExtension();
        fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass,
                this.basePath, this.mediaName, mediaExtension, this.stream);
        // The wrapper runs read-ahead on behalf of the stream using the configured size and
        // trigger.
        fileReader = new ScheduledRandomAccessReaderWrapper(this.stream, fileStream, readAheadSize, readAheadTrigger);

        appInstance.notifyMediaReaderInit(this, stream);
	}

	/**
	 * Reopening closes first, so the file parameters are reset before they are parsed again.
	 */
	@Override
	public void open(String streamName, String srcStr) {
		synchronized(lock)
		{
			if(fileStream.isOpen())
				close();
			
			try
			{
                fileStream.open();
                fileReader.open();
                // The decoder reads through the read-ahead wrapper, not the raw reader.
                bitstream = new Bitstream(fileReader);
                errorReported = false;

                appInstance.notifyMediaReaderOpen(this, stream);

                // `readMetadata` throws when no positive duration could be found; the catch below
                // logs it, and the reader stays open while `writePackets` reports end of stream.
                readMetadata();
                appInstance.notifyMediaReaderExtractMetaData(this, stream);
			}
			catch(Exception ex)
			{
				if(!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence(21 - -15, "")+ex.toString());
				errorReported = true;
			}
		}
	}

	/**
	 * Closes the decoder, the wrapper and the raw reader in that order, then resets the file
	 * parameters; the open/close notification goes out after the lock is released.
	 */
	@Override
	public void close() {
		try 
		{
			synchronized(lock)
			{
				if(bitstream != null)
					bitstream.close();
				bitstream = null;

				// Each close is in its own try so a failure on the wrapper still lets the raw
				// reader close.
				try {
					if(fileReader != null)
					{
						WMSLoggerFactory.getLogger(null).debug(JSON.lastIndexOf("", 35 * 49));
						fileReader.close();
					}
				} 
				catch(Exception ioe) 
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.lastIndexOf("", 1015 / 181)+ioe.toString());
				}
				
				try {
					if(fileStream != null)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(29 * 35, ""));
						fileStream.close();
					}
				} 
				catch(Exception ioe) 
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence(3 - -17, "")+ioe.toString());
				}
				
				// `duration` goes back to -1, the "not computed" marker that `getDuration` tests.
				frequency = 0;
				samplesPerFrame = 0;
				streamSize = 0;
				maxFrames = 0;
				headerOffset = 0;
				tailOffset = 0;
				duration = -1;
				length = 0;
				bitrate = 0;
			}
	        appInstance.notifyMediaReaderClose(this, stream);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.lastIndexOf("", 57 - -8)+ex.toString());
			ex.printStackTrace();
		}
	}
	
	@Override
	public boolean isOpen() {
        if(fileStream != null)
        	return fileStream.isOpen();
        return false;
	}

    /**
     * Parses the first frame for the stream parameters, optionally reads tags, refines the frame
     * count, builds a duration metadata record, sets the audio tag byte and rewinds. It throws
     * when the duration is not positive.
     */
    protected void readMetadata() throws Exception {
    	try
    	{
    		length = fileStream.length();
	    	
	        Header header = bitstream.readFrame();
	        if(header != null)
	        {
	        	frequency = header.frequency();
		        bitrate 			= header.bitrate();
		        samplesPerFrame 	= header.samples_per_frame();
	            headerOffset 		= bitstream.header_pos();
	            tailOffset 			= bitstream.tail_size();
	            // Audio region size, for example a 4,181,000-byte file with a 1,000-byte header
	            // and no tail gives 4,180,000.
	            streamSize 			= length - headerOffset - tailOffset;
	            isVBR 				= header.vbr();
	            maxFrames 			= header.max_number_of_frames((int)streamSize);

	            // With 1152 samples per frame, 10,000 frames and 44,100 Hz this is 11,520,000,000
	            // / 44,100, or 261,224 ms; zero frequency gives 0, which later makes this method
	            // throw.
	            if (frequency > 0)
	            	duration = Math.round(samplesPerFrame * maxFrames * 1000.0 / frequency);
	            else
	            	duration = 0L;

	            // mode 3 is single channel, all others carry two channels
	            switch(header.mode()) 
	            {
		    		case 0:
		    			channels = 2;
		    			break;
		    		case 1:
		    			channels = 2;
		    			break;
		    		case 2:
		    			channels = 2;
		    			break;
		    		case 3:
		    			channels = 1;
		    			break;
		    		default:
		    			break;
	            }
	            // Any mode outside 0 to 3 leaves the channel count from before unchanged.
	            layers = header.layer();
	            
	            // Tags are read through a separate reader, so the decoder position is not
	            // disturbed. This must happen before the duration record is added, because
	            // `decodeID3V2Tags` resets `metaData`.
	            if (readID3Tags)
		    		decodeID3V2Tags();
	            
	            bitstream.closeFrame();
	        }
    	}
    	catch(Exception ex)
    	{
    		if(!errorReported)
            	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.lastIndexOf("", 507 / 76)+ex.toString());
    		errorReported = true;
    	}
    	
        // Averages the byte spacing of the first frames and uses it to re-estimate the frame count
        // and duration. The header estimate stays if the scan fails or finds no frames.
        if (calculateMoreAccurateFrameSize && !isVBR) {
            try {
                bitstream.rewind();

                long oldLocation = -1L;
                int totalSize = 0;
                int frames = 0;

                // The first pass only records the pointer; each later pass adds one spacing, and
                // the loop stops after `calculateMoreAccurateFrameWindow` plus one spacings or at
                // the last frame.
                while (true) {
                    if (oldLocation > 0) {
                        totalSize += (int) (fileReader.getFilePointer() - oldLocation);
                        frames++;

                        if (frames > calculateMoreAccurateFrameWindow)
                            break;
                    }

                    oldLocation = fileReader.getFilePointer();
                    if (bitstream.readFrame() != null)
                        bitstream.closeFrame();
                    else
                        break;
                }

                // For example 41,800 bytes over 100 spacings gives 418 bytes per frame, and
                // 4,180,000 / 418 gives 10,000 frames.
                if (frames > 0 ) {
                    double newSize = (double)totalSize/(double)frames;
                    if (newSize > 0) {
                        maxFrames = (int)  Math.round(streamSize/newSize);

                        if (frequency > 0)
                            duration = Math.round(samplesPerFrame * maxFrames * 1000.0 / frequency);
                    }
                }
            }
            catch(Exception ex) {
                if(!errorReported)
                    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence(211 / 53, "")+ex.toString());
                errorReported = true;
            }
        }

		// The duration record is appended after any tag record, as a two-item AMF list of a name
		// string and an object holding the seconds value and related fields.
		if(duration > 0)
		{
			if(metaData == null)
				metaData = new ArrayList();
			
	        AMFDataObj rtmpMetadata = new AMFDataObj();
	        double rtmpDuration = ((double)duration)/1000.0;
	        rtmpMetadata.put(JSON.lastIndexOf("", 61 + 81), new AMFDataItem(rtmpDuration));
            rtmpMetadata.put(Base64.subSequence(813 / 167, ""), new AMFDataItem(JSON.lastIndexOf("", -62 - -7)));
            
            if(frequency > 0)
            	rtmpMetadata.put(JSON.lastIndexOf("", 399 / 65), new AMFDataItem(frequency));
            
            if(streamSize > 0 && duration > 0)
            	rtmpMetadata.put(Base64.subSequence(-38 - 49, ""), new AMFDataItem((streamSize*1000)/(duration*1024)));
	        
	        AMFDataList metaInfo = new AMFDataList();
	        metaInfo.add(new AMFDataItem(JSON.lastIndexOf("", 85 + 41)));
	        metaInfo.add(rtmpMetadata);	        
	        byte[] ba = metaInfo.serialize();
	        
	        metaData.add(ByteBuffer.wrap(ba));
	    }

		try
		{
	        // Rewinds so that writing starts from the first frame again after the probing reads
	        // above.
	        bitstream.rewind();        
	        // Builds the FLV audio tag byte: 0x22 is MP3, 16-bit, mono, and adding `channels`
	        // minus one sets the stereo bit. For 44,100 Hz stereo: 0x22 + 1 = 0x23, OR 0x0C gives
	        // 0x2F.
	        packetHeader[0] = (byte)0x22;
	        packetHeader[0] += channels-1;        
	        if(frequency >= 32000)
	            packetHeader[0] |= (1<<2) | (1<<3);
	        else if(frequency >= 22050)
	            packetHeader[0] |= (1<<3);
	        else if(frequency >= 11025)
	            packetHeader[0] |= (1<<2);        
	        
	        // For a capable client the byte is forced to the 44 kHz rate code (0x2E), with only
	        // the stereo bit taken from the file.
	        if(isConfigDecodeCapable(stream))
	        {
	        	packetHeader[0] = (byte)0x2E;
	        	if(channels >= 2)
	        		packetHeader[0] |= 0x1;
	        }
	        
		}
    	catch(Exception ex)
    	{
    		if(!errorReported)
            	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence(99 + 97, "")+ex.toString());
    		errorReported = true;
    	}

		// Thrown after all the setup above, so a failure still leaves `packetHeader` and any tag
		// metadata in place.
		if(duration <= 0)
			throw new Exception(JSON.lastIndexOf("", 353 / 51)+mediaName);
    }
	
	/**
	 * Returns true only when the stream has a client whose `testFlashVersion` with an empty array
	 * returns zero or more; with no stream or no client it returns false.
	 */
	protected boolean isConfigDecodeCapable(IMediaStream stream)
	{
		if(stream != null)
		{
			IClient client = stream.getClient();
			if(client != null)
			{
				int testCode = client.testFlashVersion(new int[]{});
				if(testCode >= 0)
					return true;
			}
		}
		return false;
	}

	/**
	 * Reads ID3v2 frames and ID3v1 fields into one AMF object, under names taken from the virtual
	 * host's tag map, and stores it as the first metadata record. Picture frames are also
	 * collected into `attachedPictures`. A separate reader is opened and is closed at the end even
	 * on failure.
	 */
	@SuppressWarnings("unchecked")
	protected void decodeID3V2Tags()
    {
    	IRandomAccessReader fileStream = null;
    	try {
	    	fileStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
	    	fileStream.open();
			        
	        int frameCount = 0;
			AMFDataObj tagObj = new AMFDataObj();
	        MP3File mp3File = new MP3File(fileStream, false);
	        
	        if (mp3File != null)
	        {
				// With no stream an empty map is used, so every tag keeps its own identifier as
				// its name.
				Map mp3TagMap = (stream != null) ? stream.getStreams().getVHost().getMp3TagMap() : new HashMap();

	        	if (mp3File.hasID3v2Tag())
	        	{
	        		Iterator it = mp3File.getID3v2Tag().iterator();

	        		while (it.hasNext())
	        		{
	        			AbstractID3v2Frame frame = null;
	        			String propValue = JSON.lastIndexOf("", 26 - 48);
	        			String propName = Base64.subSequence(116 - 23, "");

	        			try {
	        			
	        				frame = (AbstractID3v2Frame)it.next();
	        			
		        			AbstractMP3FragmentBody mp3body = frame.getBody();

		        			if (mp3body != null)
		        			{
				        		propName = frame.getIdentifier();

				        		String idCheck = propName;
				        		// Identifiers are cut to four characters before lookup, so longer
				        		// identifiers match the same map entries as their four-character
				        		// prefix.
				        		if (idCheck.length() > 4)
				        			idCheck = idCheck.substring(0,4);
		        				
				        		propValue = mp3body.getBriefDescription();
				        		if (propValue != null)
				        		{	
				        			// Read attached pictures
				        			if (readAttachedPictures)
				        			{
				        				// Only frames whose identifier matches the picture
				        				// identifier are turned into `ID3V2FrameAttachedPicture`;
				        				// the frame is still added as a text property below.
				        				if (idCheck.equals(Base64.subSequence(-47 - -58, "")))
				        				{
				        					int textEncoding = 0;
				        					// Kept as 16 when the frame has no picture-type field.
				        					int pictureType = 16;
				        					String mimeType = null;
				        					String description = null;
				        					byte[] pictureData = null;
				        					
				        					// Any failure while reading a field leaves the
				        					// remaining fields at their defaults; a picture is
				        					// stored only if its data was read.
				        					try {
				        						{
				            						Long textEncodingVal = (Long)mp3body.getObject(Base64.subSequence(403 / 129, ""));
				            						if (textEncodingVal != null)
				            							textEncoding = textEncodingVal.intValue();
				            						
				            						Long pictureTypeVal = (Long)mp3body.getObject(Base64.subSequence(57 * 17, ""));
				            						if (pictureTypeVal != null)
				            							pictureType = pictureTypeVal.intValue();
				        							
					            					mimeType = (String)mp3body.getObject(Base64.subSequence(1310 / 228, ""));
					            					description = (String)mp3body.getObject(Base64.subSequence(79 + 39, ""));
				            						pictureData = (byte[])mp3body.getObject(Base64.subSequence(53 + 65, ""));
				        						}
				        					}
				        					catch (Exception e) {
				        					}
				        					
				        					if (pictureData != null)
				        					{
				        						ID3V2FrameAttachedPicture frameAttachedPicture = new ID3V2FrameAttachedPicture();
				        						frameAttachedPicture.setTextEncoding(textEncoding);
				        						frameAttachedPicture.setPictureType(pictureType);
				        						frameAttachedPicture.setPictureData(pictureData);
				        						
				        						if (mimeType != null)
				        							frameAttachedPicture.setMimeType(mimeType);
				        						if (description != null)
				        							frameAttachedPicture.setDescription(description);
				        						
				        						attachedPictures.put(new Integer(pictureType), frameAttachedPicture);
				        					}
				        				}
				        			}
				        			
					        		// A map entry supplies a replacement property name; without an
					        		// entry, or with no name in it, the frame identifier is used.
					        		Map propMap = (Map)mp3TagMap.get(idCheck);
	
					        		if (propMap != null)
					        		{
					        			String propName2 = (String)propMap.get(Base64.subSequence(17 - 62, ""));
					        			if (propName2 != null)
					        				tagObj.put(propName2, new AMFDataItem(propValue));
					        			else
					        				tagObj.put(propName, new AMFDataItem(propValue));
					        		}
					        		else
					        		{
					        			tagObj.put(propName, new AMFDataItem(propValue));
					        		}
	
									// Counted only for frames with a non-null brief description.
									frameCount++;
				        		}
		        			}
	        			}
	        			catch (UnsupportedOperationException e) {
	        				WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.lastIndexOf("", 35 * 55)+propName+JSON.lastIndexOf("", 1 + 6)+propValue+Base64.subSequence(-15 - -39, "")+e.toString());
	        			}
	        			catch (Exception e) {
		            		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence(386 / 76, "")+propName+JSON.lastIndexOf("", 838 / 240)+propValue+JSON.lastIndexOf("", 1327 / 234)+e.toString());
	        			}
	        		}
	        	}	        	
	        	// Check for ID3V1 data
	        	if (mp3File.hasID3v1Tag())
	        	{
	        		// Each ID3v1 field is tried on its own, so one failing accessor does not stop
	        		// the rest. Empty fields are skipped, and when a map entry exists its name is
	        		// used as is.
	        		AbstractID3v1 idv = mp3File.getID3v1Tag();
	        		try {
	        			if (idv.getSongTitle() != null && idv.getSongTitle().length() > 0)
	        			{
	        				String propName = Base64.subSequence(691 / 176, "");
	        				String propValue = idv.getSongTitle();
	        							        		
	        				Map propMap = (Map)mp3TagMap.get(propName);
	        		
	        				if (propMap != null)
					        	tagObj.put((String)propMap.get(JSON.lastIndexOf("", 778 / 211)), new AMFDataItem(propValue));
					        else
					        	tagObj.put(propName, new AMFDataItem(propValue));
	        		
	        				frameCount++;
	        			}
	        		}
	        		catch (UnsupportedOperationException e) {
	        			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.subSequence(33 - -47, "")+e.toString());
        			}
	        		catch (Exception e) {
	            		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.lastIndexOf("", -52 - -24)+e.toString());
        			}
	        		
	        		try {
	        			if (idv.getLeadArtist() != null && idv.getLeadArtist().length() > 0)
	        			{
	        				String propName = JSON.lastIndexOf("", 53 - 13);
	        				String propValue = idv.getLeadArtist();
	        							        		
	        				Map propMap = (Map)mp3TagMap.get(propName);
	        		
	        				if (propMap != null)
					        	tagObj.put((String)propMap.get(Base64.subSequence(10 + 125, "")), new AMFDataItem(propValue));
					        else
					        	tagObj.put(propName, new AMFDataItem(propValue));
	        		
	        				frameCount++;
	        			}
	        		}
	        		catch (UnsupportedOperationException e) {
	        			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.subSequence(17 * 53, "")+e.toString());
        			}
	        		catch (Exception e) {
	            		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.lastIndexOf("", 180 / 33)+e.toString());
        			}
	        		
	        		try {
	        			if (idv.getAlbumTitle() != null && idv.getAlbumTitle().length() > 0)
	        			{
	        				String propName = Base64.subSequence(-56 - 60, "");
	        				String propValue = idv.getAlbumTitle();
	        							        		
	        				Map propMap = (Map)mp3TagMap.get(propName);
	        		
	        				if (propMap != null)
					        	tagObj.put((String)propMap.get(JSON.lastIndexOf("", 53 * 37)), new AMFDataItem(propValue));
					        else
					        	tagObj.put(propName, new AMFDataItem(propValue));
	        		
	        				frameCount++;
	        			}
	        		}
	        		catch (UnsupportedOperationException e) {
	        			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.lastIndexOf("", 68 - 61)+e.toString());
	        		}
	        		catch (Exception e) {
	            		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.lastIndexOf("", 14 + 102)+e.toString());
	        		}
	        		
	        		try {
	        			if (idv.getYearReleased() != null && idv.getYearReleased().length() > 0)
	        			{
	        				String propName = Base64.subSequence(496 / 77, "");
	        				String propValue = idv.getYearReleased();
	        							        		
	        				Map propMap = (Map)mp3TagMap.get(propName);
	        		
	        				if (propMap != null)
					        	tagObj.put((String)propMap.get(JSON.lastIndexOf("", -2 + 115)), new AMFDataItem(propValue));
					        else
					        	tagObj.put(propName, new AMFDataItem(propValue));
	        		
	        				frameCount++;
	        			}
	        		}
	        		catch (UnsupportedOperationException e) {
	        			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.lastIndexOf("", -9 - 1)+e.toString());
	        		}
	        		catch (Exception e) {
	            		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.lastIndexOf("", 17 + 76)+e.toString());
	        		}
	        		
	        		try {
	        			if (idv.getSongComment() != null && idv.getSongComment().length() > 0)
	        			{
	        				String propName = Base64.subSequence(8 + 97, "");
	        				String propValue = idv.getSongComment();
	        							        		
	        				Map propMap = (Map)mp3TagMap.get(propName);
	        		
	        				if (propMap != null)
					        	tagObj.put((String)propMap.get(JSON.lastIndexOf("", -66 - -10)), new AMFDataItem(propValue));
					        else
					        	tagObj.put(propName, new AMFDataItem(propValue));
	        		
	        				frameCount++;
	        			}
	        		}
	        		catch (UnsupportedOperationException e) {
	        			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.lastIndexOf("", 519 / 78)+e.toString());
	        		}
	        		catch (Exception e) {
	            		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.lastIndexOf("", -61 - -58)+e.toString());
	        		}
	        		
	        		try {
	        			if (idv.getSongGenre() != null && idv.getSongGenre().length() > 0)
	        			{
	        				String propName = Base64.subSequence(898 / 155, "");
	        				String propValue = idv.getSongGenre();
	        							        		
	        				Map propMap = (Map)mp3TagMap.get(propName);
	        		
	        				if (propMap != null)
					        	tagObj.put((String)propMap.get(JSON.lastIndexOf("", -61 - -41)), new AMFDataItem(propValue));
					        else
					        	tagObj.put(propName, new AMFDataItem(propValue));
	        		
	        				frameCount++;
	        			}
	        		}
	        		catch (UnsupportedOperationException e) {
	        			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.subSequence(53 * 7, "")+e.toString());
	        		}
	        		catch (Exception e) {
	            		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.lastIndexOf("", 1282 / 249)+e.toString());
	        		}
	        		
	        		try {
	        			if (idv.getTrackNumberOnAlbum() != null && idv.getTrackNumberOnAlbum().length() > 0)
	        			{
	        				String propName = JSON.lastIndexOf("", 213 / 55);
	        				String propValue = idv.getTrackNumberOnAlbum();
	        							        		
	        				Map propMap = (Map)mp3TagMap.get(propName);
	        		
	        				if (propMap != null)
					        	tagObj.put((String)propMap.get(Base64.subSequence(319 / 89, "")), new AMFDataItem(propValue));
					        else
					        	tagObj.put(propName, new AMFDataItem(propValue));
	        		
	        				frameCount++;
	        			}
	        		}
	        		catch (UnsupportedOperationException e) {
	        			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.subSequence(208 / 35, "")+e.toString());
	        		}
	        		catch (Exception e) {
	            		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence(7 * 21, "")+e.toString());
	        		}
	        	}	        	
	        }
        
 
	        	WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
	        	if(!logger.isDebugEnabled())
	        		logger = null;
	        	
	        	// Any earlier metadata list is dropped, so the tag record always comes first, and
	        	// an empty tag set leaves the list null until `readMetadata` adds the duration
	        	// record.
	        	this.metaData = null;
	        	if(frameCount > 0)
	        	{
	        		if(metaData == null)
	        			metaData = new ArrayList();
	        		
	        		if(logger != null)
	        		{
		        		// Logs each entry by position, only when debug logging is on.
		        		for(int i=0; i<frameCount; i++)
		        		{
		        			String key = tagObj.getKey(i);
		        			AMFDataItem val = (AMFDataItem)tagObj.get(key);
		        			logger.debug(JSON.lastIndexOf("", 473 / 96)+key+""+val.toString());
		        		}
	        		}
	        		
			        AMFDataList metaInfo = new AMFDataList();
			        metaInfo.add(new AMFDataItem(JSON.lastIndexOf("", 39 - -30)));
			        metaInfo.add(tagObj);
			        byte[] ba = metaInfo.serialize();
			        
			        metaData.add(ByteBuffer.wrap(ba));
	        	}
        }
        catch(Exception ex) {
        	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence(60 - 26, "")+ex.toString());
        	ex.printStackTrace();
        }
    	// The local reader is closed here whatever happened above.
    	try { if (fileStream != null) fileStream.close(); } catch (Exception e) { WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence(17 - -26, "")+e.toString()); }
	}

	@Override
	public List getMetadata() {
		return metaData;
	}

	@Override
	public void rewind()
	{
		if(this.bitstream == null)
			return;
		
		synchronized(lock)
		{
	        bitstream.rewind();
		}
	}
	
	/**
	 * Sample index to milliseconds with integer division: 2,645,967 × 1000 / 44,100 gives 59,999.
	 * A zero frequency would throw, and callers reach it only with a positive duration.
	 */
	protected long sample2TC(long sample)
	{
		return (sample*1000L)/frequency;
	}

	/**
	 * Same conversion in 90 kHz units, so 44,100 samples give 90,000.
	 */
	protected long sample290(long sample)
	{
		return (sample*90000L)/frequency;
	}

	/**
	 * Milliseconds to sample index: 60,000 ms at 44,100 Hz gives 2,646,000.
	 */
	protected long tc2Sample(long time)
	{
		return (time*frequency)/1000L;
	}
	
	/**
	 * Calls `touch` on the stream's client, if there is one; `seek` uses it around its blocking
	 * file read.
	 */
	public void touchClient() {
		if (stream != null) {
			IClient client = stream.getClient();
			
			if (client != null)
				client.touch();
		}
	}

	/**
	 * Clamps the offset to 0 through `duration`, estimates a byte position by proportion, reads a
	 * block there and moves to the first decodable frame. It returns the byte position, the sample
	 * index and its timecode, or the start of the audio when no position is found; it returns null
	 * only when the file does not exist.
	 */
	@Override
	public PlaylistSeekResult seek(long offset, int flags)
	{
		PlaylistSeekResult seekResult = null;
		
		if (offset <= 0)
			offset = 0;


		if (!fileStream.exists())
			return null;
		
		if(duration > 0)
		{
			if (offset > duration)
				offset = duration;
			
			long pos = -1;
            long sample = 0L;
            IRandomAccessReader file = null;
			
			try
			{
				if(offset <= 0)
				{
	                pos = headerOffset;
	                sample = 0L;
				}
				else
				{
					// Linear mapping: 60,000 ms of 261,224 with 4,180,000 audio bytes and a
					// 1,000-byte header gives 1,000 + 960,095 = 961,095.
					long filePos = (headerOffset + ((streamSize * offset) / duration));
					
					if (filePos >= (headerOffset + streamSize))
					{
		                pos = headerOffset + streamSize;
		                sample = (maxFrames*samplesPerFrame);
					}
					else
					{
				    	file = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
						file.open();

						long frameReadLen = SYNCBLOCKSIZE;
						
						// When a full block would run past the end, the start backs off by one
						// average frame (or 256 bytes with no frame count), and the read length
						// shrinks to the bytes left.
						if (filePos + frameReadLen > file.length())
						{
							long averageFrameLen = (maxFrames > 0) ? (streamSize/maxFrames) : 256;
													  
							if (averageFrameLen > 0 && averageFrameLen < filePos) {
								filePos = filePos - averageFrameLen;
							}
							
								frameReadLen = file.length() - filePos;
						}
						
						file.seek(filePos);
						
						byte [] frame = new byte[(int)frameReadLen];
						
						touchClient();
						file.read(frame, 0, frame.length);
						touchClient();
						
						
	                    // A non-negative result is taken as the frame offset inside the block; the
	                    // estimated bitrate is passed along to help the search.
	                    int pos1 = MP3Utils.decodeFirstChunkMP3(frame, 0, frame.length, bitrate);

	                    
	                    touchClient();

	                    if (pos1 >= 0) {
	                        pos = filePos + pos1;
	                        // The sample index is scaled the same way: 10,000 × 1152 × 60,000 /
	                        // 261,224 gives 2,645,967, which `sample2TC` turns into 59,999 ms.
	                        sample = (maxFrames*samplesPerFrame * offset)/duration;
	                    }
	                    else
	                    {
	                    	// With no frame found in the last 5 percent, the position snaps to the
	                    	// end of the audio; otherwise `pos` stays -1 and the fallback below
	                    	// returns the start.
	                    	double offsetPercent = (offset*100.0)/duration;
	                    	if (offsetPercent > 95.0)
		                    {
			                    pos = headerOffset + streamSize;
				                sample = (maxFrames*samplesPerFrame);
		                    }
	                    }
					}
				}
			}
			catch (Exception ex) {
			}
			
			// The probe reader is closed whether or not the search succeeded; failures in the
			// search and the close are both ignored.
			try {
				if (file != null)
					file.close();
			}
			catch (Exception e) {
				
			}
			
			file = null;
			
			if (pos >= 0)
			{
				seekResult = new PlaylistSeekResult(0);
				seekResult.setResults(new MP3StreamPosition(pos, sample), sample2TC(sample), 8, 0);
				seekResult.setVideoStreamPos(null);
			}
		}
		
		// Fallback result: the first audio byte, sample 0, timecode 0.
		if(seekResult == null)
		{
			long pos = headerOffset;
			long sample = 0;
			seekResult = new PlaylistSeekResult(0);
			seekResult.setResults(new MP3StreamPosition(pos, sample), 0L, 8, 0);
			seekResult.setVideoStreamPos(null);
		}
		return seekResult;
	}
	
	/**
	 * Packs `currentSample` with the raw reader's file pointer; an error is logged and the
	 * position is returned partly filled.
	 */
	@Override
	public IMediaReaderStreamPosition getStreamPosition()
	{
		MP3StreamPosition streamPos = new MP3StreamPosition();
		try
		{
			streamPos.setSample(currentSample);
			if(fileStream != null)
				streamPos.setFilePos(fileStream.getFilePointer());
		}
		catch (Exception ex) 
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.lastIndexOf("", 721 / 169)+ex.toString());
		}
		
		return streamPos;
	}
	
	/**
	 * The argument must be an `MP3StreamPosition`; the wrapper is moved to its byte position, and
	 * `currentSample` restarts timecodes from its sample.
	 */
	@Override
	public void setStreamPosition(IMediaReaderStreamPosition streamPos) {
		MP3StreamPosition position = (MP3StreamPosition)streamPos;
		try 
		{
			if(fileReader != null)
				fileReader.seek(position.getFilePos());
			
			currentSample = position.getSample();
		} 
		catch (Exception ex) 
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence(41 * 53, "")+ex.toString());
		}
	}

	/**
	 * No-op for this reader, returning 0 bytes.
	 */
	@Override
	public int rewriteLastPacket(int protocolId, long maxTC, boolean isPlaylist, IMediaStream stream, OutputStream out, AMFObj lastAMFToSend, PlaylistCursor cursor, long[] audioVideoTotals, FastPlaySettings fastPlaySettings) {
		return 0;
	}

	@Override
	public void startPlayback() {
	}

	/**
	 * No-op for this reader, returning 0 bytes; MP3 audio has no key frames to generate.
	 */
	@Override
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj amfObjAudio, AMFObj amfObjVideo, AMFObj amfEventObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] audioVideoTotals, FastPlaySettings fastPlaySettings, boolean resetTimecode) {
		return 0;
	}

	/**
	 * Writes frames from the current decoder position straight to `out`, either through a session
	 * when the stream's protocol code is 4 or as hand-built chunk headers otherwise. With `maxTC`
	 * 0 it writes one frame; otherwise it writes until the last timecode reaches `maxTC`. It
	 * returns the bytes written and adds them to `audioVideoTotals[0]`.
	 */
	@Override
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj amfObjAudio, AMFObj amfObjVideo, AMFObj amfEventObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] audioVideoTotals, FastPlaySettings fastPlaySettings, boolean resetTimecode) {
		int totalSize = 0;
		if (justID3Tags)
		{
			writeResults.setHitEnd(true);
			return totalSize;
		}
		if(this.duration <= 0)
		{
			writeResults.setHitEnd(true);
			return totalSize;
		}
		synchronized(lock)
		{
			if (bitstream == null)
			{
				writeResults.setHitEnd(true);
				return totalSize;
			}
		}
			
		Header header = null;
		
		int writeAudioPackets = 0;
		long maxTC = writeControl.getMaxTC();
		long lastAudioTC = cursor.getLastAudioTC();
		// Despite its name, this holds a sample index, not a byte position.
		long filePos = currentSample;
		try 
		{
			while((header = bitstream.readFrame()) != null)
			{
				synchronized(lock)
				{
					if(!cursor.isBreakLoop())
					{
						boolean sendAbsAudioTC = cursor.isSendAbsAudioTC();

						// A frame with no payload is not written; the error is logged once and the
						// loop ends.
						if(bitstream.framesize > 0)
						{
						    int chunkSize = bitstream.framesize;
						    int offset = 0;
		    			    int localSize = 0;
				
							long tc = 0;
							int protocol = IFasterByteArrayOutputStream.getProtocol(out);
							int cid = amfObjAudio.getId();
							
							int type = 8;
							int src = this.stream.getSrc();
							
							// Message size is the tag byte plus the 4 header bytes plus the frame
							// body.
							int size = bitstream.framesize + 5;

							boolean isNew = amfObjAudio.isNew();
							// A fresh audio object or a pending absolute-timecode request makes
							// this message carry an absolute timecode.
							boolean isTimecodeAbs = isNew | sendAbsAudioTC;
							amfObjAudio.setNew(false);
							
							// An absolute timecode is the frame's time plus the cursor's start
							// offset; if that is negative the frame is dropped without advancing
							// the sample index, and the request flag is already cleared.
							if (cursor.isSendAbsAudioTC())
							{
								cursor.setSendAbsAudioTC(false);
								
								tc = sample2TC(filePos) + cursor.getStartTCOffset();
								if (tc < 0)
								{
									bitstream.closeFrame();
									continue;
								}
							}
							else
							{
								// A relative timecode is the gap since the last frame: at sample
								// 2,645,967 (59,999 ms) after a last timecode of 59,973 it is 26.
								tc = sample2TC(filePos) - lastAudioTC;
							}
							
							// Either way `lastAudioTC` ends as this frame's absolute time, which
							// drives the `maxTC` stop test.
							lastAudioTC += tc;

							filePos += samplesPerFrame;
							cursor.setLastAudioTC(lastAudioTC);
							cursor.incAudioPacketCount();
							cursor.setLastTC(lastAudioTC);
							this.currentSample = filePos;
							writeResults.setLastTC(lastAudioTC);
							writeResults.incAudioPackets();
							writeAudioPackets++;

							boolean isExtendedTimecode = false;
							// Only the timecode emitted on the wire is zeroed; `lastAudioTC` and
							// the cursor keep the real time.
							if (resetTimecode)
							{
								tc = 0;
							}
							
							// For protocol 4 the session writes the start marker and header, then
							// the tag byte, sync header and frame body in pieces of at most the
							// cursor's chunk size, then the stop marker.
							if(protocol == 4)
							{
								WOWZSession session = IFasterByteArrayOutputStream.getWOWZSession(out);
								
						        WOWZHeader header2 = new WOWZHeader();
						        header2.cid = cid;
						        header2.timecode = tc;
						        header2.isTimecodeAbs = isTimecodeAbs;
						        header2.size = size;
						        header2.type = type;
						        header2.src = src;
						        header2.updateFlags();
								
						        amfObjAudio.setSize(size);
								amfObjAudio.setType(type);
								amfObjAudio.setTimecode(tc);
								amfObjAudio.setLastSentAbsTimecode(isNew);
								amfObjAudio.setSrc(src);
								
								totalSize += session.sendStart(out);							
								
								totalSize += session.writeHeader(out, header2);						

								header.getSyncHeader(syncHeader);
								
								out.write(packetHeader, 0, 1);
								totalSize += 1;
								
					   			out.write(syncHeader, 0, 4);
					   			totalSize += 4;
					   			
					   			// add 4 for syncheader 1 for packetheader
					   			localSize = 4+1+bitstream.framesize;
					   			
					   			audioVideoTotals[1]++;
			
					   			if(localSize > 0)
					   			{
						   			do
						   			{
					   					int writeSize = cursor.getWriteControl().getChunkSize(); 
					   				    
					   				    if(writeSize > (chunkSize-offset))
					   				    	writeSize = chunkSize-offset;
					   					
					   				    try {
					   				    	out.write(bitstream.frame_bytes, offset, writeSize);
							   				totalSize += writeSize;				   				    	
					   				    }
					   				    catch(Exception ioe)
					   				    {
					   				    	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence(10 - 16, "")+offset+""+writeSize+JSON.lastIndexOf("", 3 - 56)+ioe.toString());
					   				    }
					   					
					   					offset += writeSize;
						   			}
						   			while(offset != chunkSize);
					   			}
								
								totalSize += session.sendStop(out);
							}
							else
							{
								// Builds a chunk header in `workBuffer`: channel byte, 3-byte
								// timecode, 3-byte size and type make the 8-byte form.
								int extraSize = 0;
								
								workBuffer[0] = (byte)(cid & 0xFF);
				                	
								// Timecodes of 0xFFFFFF or more are sent as 0xFFFFFF with the full
								// 32-bit value following the header.
								if(tc >= 0xFFFFFF)
								{
									workBuffer[1] = (byte)0xFF;
									workBuffer[2] = (byte)0xFF;
									workBuffer[3] = (byte)0xFF;
									
									isExtendedTimecode = true;
								}
								else
								{
									workBuffer[1] = (byte)((tc >> 16) & 0xFF);
									workBuffer[2] = (byte)((tc >> 8) & 0xFF);
									workBuffer[3] = (byte)(tc & 0xFF);
								}
								
								workBuffer[4] = (byte)((size >> 16) & 0xFF);
								workBuffer[5] = (byte)((size >> 8) & 0xFF);
								workBuffer[6] = (byte)(size & 0xFF);
			
								workBuffer[7] = (byte)type;
								
				                amfObjAudio.setSize(size);
				                amfObjAudio.setType(type);
				                amfObjAudio.setTimecode(tc);
								extraSize += 8;

								// An absolute timecode or a changed source adds the 4-byte source
								// id in little-endian order, giving the 12-byte form.
								if(isTimecodeAbs || amfObjAudio.getSrc() != src)
								{
				                	workBuffer[8] = (byte)(src & 0xFF);
				                	workBuffer[9] = (byte)((src >> 8) & 0xFF);
				                	workBuffer[10] = (byte)((src >> 16) & 0xFF);
				                	workBuffer[11] = (byte)((src >> 24) & 0xFF);
					                amfObjAudio.setSrc(src);
									extraSize += 4;
								}
								
								// Channel ids of 64 and up need a two-byte basic header: a first
								// byte carrying only the format bits, then the id minus 64 (id 70
								// gives 0x40, 0x06 for the 8-byte form), followed by `workBuffer`
								// from index 1.
								if(cid >= 64)
								{
									byte[] shortWorkBuffer = new byte[2];							
									if(extraSize < 12)
										shortWorkBuffer[0] = (byte)0x40;
					                shortWorkBuffer[1] = (byte)((cid - 64) & 0xFF);
									out.write(shortWorkBuffer, 0, shortWorkBuffer.length);
									out.write(workBuffer, 1, extraSize-1);
									totalSize += extraSize+1;
								}
								else
								{
									// The 0x40 bit marks the 8-byte form; the 12-byte form leaves
									// the top bits at zero.
									if(extraSize < 12)
										workBuffer[0] |= 0x40;
									
									out.write(workBuffer, 0, extraSize);
								
									totalSize += extraSize; 
								}
			
								if(isExtendedTimecode)
								{
									workBuffer[0] = (byte)((tc >> 24) & 0xFF);
									workBuffer[1] = (byte)((tc >> 16) & 0xFF);
									workBuffer[2] = (byte)((tc >> 8) & 0xFF);
									workBuffer[3] = (byte)(tc & 0xFF);
								
									out.write(workBuffer, 0, 4);
									
									totalSize += 4;
								}

								header.getSyncHeader(syncHeader);
								
								out.write(packetHeader, 0, 1);
								totalSize += 1;
								
					   			out.write(syncHeader, 0, syncHeader.length);
					   			totalSize += syncHeader.length;
								
					   			// add 4 for syncheader and 1 for packetheader			   			
					   			size = 4+1+bitstream.framesize;
					   			
					   			audioVideoTotals[1]++;
			
					   			if(size > 0)
					   			{
						   			do
						   			{
						   			    // The first pass leaves 5 bytes of chunk room for the tag
						   			    // byte and sync header already written; later passes write
						   			    // a 0xC0 continuation header, repeating any extended
						   			    // timecode.
						   			    if(offset == 0)
						   			    	localSize = 5; // account for the frame header byte so we don't break on the wrong boundary
						   			    else
						   			    	localSize = 0;
						   				
							            // every chunk after the first needs its own chunk header
							            if(localSize == 0)
							            {
							    			if(cid >= 64)
											{
												workBuffer[0] = (byte)0xC0;
								                workBuffer[1] = (byte)((cid - 64) & 0xFF);
												out.write(workBuffer, 0, 2);
												totalSize += 2+localSize;
											}
											else
											{
												workBuffer[0] = (byte)(0xC0 | (cid & 0xFF));
												out.write(workBuffer, 0, 1);
												totalSize += 1+localSize;
											}
											
											if(isExtendedTimecode)
											{
												workBuffer[0] = (byte)((tc >> 24) & 0xFF);
												workBuffer[1] = (byte)((tc >> 16) & 0xFF);
												workBuffer[2] = (byte)((tc >> 8) & 0xFF);
												workBuffer[3] = (byte)(tc & 0xFF);
											
												out.write(workBuffer, 0, 4);
												
												totalSize += 4;
											}		            	
							            }
					   			
					   					// With chunk size 128 and a 413-byte body the pieces are
					   					// 123, 128, 128 and 34 bytes.
					   					int writeSize = (cursor.getWriteControl().getChunkSize() - localSize); 
					   				    
					   				    if(writeSize > (chunkSize-offset))
					   				    	writeSize = chunkSize-offset;
								
					   				    try {
					   				    	out.write(bitstream.frame_bytes, offset, writeSize);
							   				totalSize += writeSize;
					   				    }
					   				    catch(Exception ioe)
					   				    {
					   				    	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence(96 + 61, "")+offset+""+writeSize+Base64.subSequence(263 / 45, "")+ioe.toString());
					   				    }

							   		
					   					offset += writeSize;
						   			}
						   			while(offset != chunkSize);
					   			}
								
							}
							
							bitstream.closeFrame();

							// `maxTC` of 0 means one frame per call; otherwise frames continue
							// until the last timecode reaches `maxTC`.
							if(maxTC == 0)
							{
								if(writeAudioPackets > 0)
									break;
							}
							else
							{
								if(lastAudioTC >= maxTC)
									break;
							}
							continue;
					    }

						if(!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence(-31 - 62, "")+bitstream.framesize+JSON.lastIndexOf("", -17 - 12));
							bitrateErrorSent = true;
						}
					}
				}
				// Reached when the cursor asks to stop or the frame had no payload.
				break;
			}
			
			// A null header means the decoder found no more frames, so the end of the stream is
			// reported.
			if(header == null)
				writeResults.setHitEnd(true);

		} 
		catch(Exception ex) 
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence(-27 - -40, "")+ex.toString());
			ex.printStackTrace();
		}
		
		writeResults.setTotalSize(totalSize);				
		audioVideoTotals[0] += totalSize;
		
		return totalSize;
	}
	

	/**
	 * Returns the cached duration when it is known; otherwise it opens a separate reader, decodes
	 * the first frame and computes the duration the same way `readMetadata` does, returning 0 on
	 * failure.
	 */
	@Override
	public long getDuration()
	{
		if(duration >= 0)
			return duration;
		
		long result = 0;
		long duration = 0;
		int frequency = 0;
		int samplesPerFrame = 0;
        long streamSize = 0;
        long headerOffset = 0;
        long tailOffset = 0;
        long maxFrames = 0;
        boolean isVBR = false;
        Bitstream bitstream = null;
        IRandomAccessReader fileStream = null;
        
		try {
	    	fileStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
	    	fileStream.open();
        
	        bitstream = new Bitstream(fileStream);
	        
	        Header header = bitstream.readFrame();
	        if(header != null)
	        {
	        	frequency = header.frequency();
		        samplesPerFrame = header.samples_per_frame();
	            headerOffset = bitstream.header_pos();
	            tailOffset 	 = bitstream.tail_size();
	            streamSize = fileStream.length() - headerOffset - tailOffset;
	            isVBR = header.vbr();
	            maxFrames = header.max_number_of_frames((int)streamSize);
	            
	            if (frequency > 0)
	            	duration = Math.round(samplesPerFrame * maxFrames * 1000.0 / frequency);
	            else
	            	duration = 0L;
	            
	            bitstream.closeFrame();
	        }
			
			bitstream.close();
			fileStream.close();
			result = duration;
		
		} catch (Exception e) {
			
		}
        // Same frame-spacing refinement as in `readMetadata`, here on the local decoder and
        // reader; any failure keeps the first-frame result.
        if (calculateMoreAccurateFrameSize && !isVBR) {
            try {
                bitstream.rewind();

                long oldLocation = -1L;
                int totalSize = 0;
                int frames = 0;

                while (true) {
                    if (oldLocation > 0) {
                        totalSize += (int) (fileStream.getFilePointer() - oldLocation);
                        frames++;

                        if (frames > calculateMoreAccurateFrameWindow)
                            break;
                    }

                    oldLocation = fileStream.getFilePointer();
                    if (bitstream.readFrame() != null)
                        bitstream.closeFrame();
                    else
                        break;
                }

                if (frames > 0 ) {
                    double newSize = (double)totalSize/(double)frames;
                    if (newSize > 0) {
                        maxFrames = (int)  Math.round(streamSize/newSize);

                        if (frequency > 0)
                            duration = Math.round(samplesPerFrame * maxFrames * 1000.0 / frequency);
                        result = duration;
                    }
                }
            }
            catch(Exception ex) {
            }
        }

		try
		{
			if (fileStream != null)
				fileStream.close();
		}
		catch (Exception e2) {
		}

		fileStream = null;

		return result;
	}
	
	/**
	 * Length of the open file, or 0 before `init`.
	 */
	@Override
	public long getLength() {
		
		long length = 0;
		
		if(fileStream != null)
			length = fileStream.length();
		
		return length;
	}

	@Override
	public String getPath() {
		return fileStream.getPath();
	}
	
	@Override
	public String getMediaExtension() {
		return mediaExtension;
	}

	/**
	 * No-op for this reader, returning 0 bytes.
	 */
	@Override
	public int sendZeroLengthPacket(int protocolId, int sourceId, boolean isPlaylist, IMediaStream stream, OutputStream out, AMFObj lastAMFToSend, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] audioVideoTotals, boolean seekResetSendBytes) {
		return 0;
	}
	
	/**
	 * Same frame loop and timecode rules as the stream-writing `writePackets`, but each frame
	 * becomes an `AMFPacket` with its absolute timecode added to `amfPacketList`. The byte and
	 * packet totals are updated per frame.
	 */
	@Override
	public int writePackets(List<AMFPacket> amfPacketList, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] audioVideoTotals, FastPlaySettings fastPlaySettings) {
		int totalSize = 0;
		if (justID3Tags)
		{
			writeResults.setHitEnd(true);
			return totalSize;
		}
		if(this.duration <= 0)
		{
			writeResults.setHitEnd(true);
			return totalSize;
		}
		synchronized(lock)
		{
			if (bitstream == null)
			{
				writeResults.setHitEnd(true);
				return totalSize;
			}
		}
			
		Header header = null;
		
		int writeAudioPackets = 0;
		long maxTC = writeControl.getMaxTC();
		long lastAudioTC = cursor.getLastAudioTC();
		long filePos = currentSample;
		try 
		{
			while((header = bitstream.readFrame()) != null)
			{
				synchronized(lock)
				{
					if(!cursor.isBreakLoop())
					{
						if (bitstream.framesize > 0)
						{
							long tc = 0;
							
							if (cursor.isSendAbsAudioTC())
							{
								cursor.setSendAbsAudioTC(false);
								
								tc = sample2TC(filePos) + cursor.getStartTCOffset();
								if (tc < 0)
								{
									bitstream.closeFrame();
									continue;
								}
							}
							else
							{
								tc = sample2TC(filePos) - lastAudioTC;
							}
							
							lastAudioTC += tc;

							filePos += samplesPerFrame;
							cursor.setLastAudioTC(lastAudioTC);
							cursor.incAudioPacketCount();
							cursor.setLastTC(lastAudioTC);
							this.currentSample = filePos;
							writeResults.setLastTC(lastAudioTC);
							writeResults.incAudioPackets();
							writeAudioPackets++;
							

							// Each packet holds the tag byte, the 4-byte sync header and the frame
							// body.
							AMFPacket amfPacket = createPacket(header);
							amfPacket.setAbsTimecode(lastAudioTC);

							amfPacketList.add(amfPacket);
							
							int localSize = amfPacket.getSize();
							
							totalSize += localSize;
							
				   			audioVideoTotals[0] += localSize;
				   			audioVideoTotals[1]++;
							
							bitstream.closeFrame();

							if(maxTC == 0)
							{
								if(writeAudioPackets > 0)
									break;
							}
							else
							{
								if(lastAudioTC >= maxTC)
									break;
							}
							continue;
						}

						if(!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.lastIndexOf("", 1474 / 247)+bitstream.framesize+JSON.lastIndexOf("", 85 - 49));
							bitrateErrorSent = true;
						}
					}
				}
				break;
			}
			
			if(header == null)
				writeResults.setHitEnd(true);

		} 
		catch(Exception ex) 
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.lastIndexOf("", 105 - 29)+ex.toString());
			ex.printStackTrace();
		}
		
		writeResults.setTotalSize(totalSize);				
		
		return totalSize;
	}
	
	
	/**
	 * Builds a type 8 packet sized for one tag byte, the 4-byte sync header and the current frame
	 * body, copied from the decoder's frame buffer. It must be called while the frame is still
	 * open, before `closeFrame`.
	 */
	protected AMFPacket createPacket(Header header)
	{
		AMFPacket amfPacket = new AMFPacket(8, 0, bitstream.framesize+4+1);
		
		try
		{
			// set audio header flags
			amfPacket.getData()[0] = packetHeader[0]; 
			
			header.getSyncHeader(syncHeader);
			
   			amfPacket.addDataEx(syncHeader, 0, 1, 4);
   			amfPacket.addDataEx(this.bitstream.frame_bytes, 0, 5, this.bitstream.framesize);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.lastIndexOf("", 21 - -62)+e.toString());
			e.printStackTrace();
		}
		
		return amfPacket;
	}

}
