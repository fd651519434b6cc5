/*
 * Serves an on-demand file as chunked HTTP streaming. It opens a media reader for the file,
 * indexes it, gives each index item its encryption info, and fills chunks on request. init creates
 * the disconnected stream and reads the encryption settings. open then uses that stream to build
 * the reader, and indexFile and fillChunk delegate to that reader. The lock field guards the
 * reader across open, close, indexFile and fillChunk. A chunk fill creates a fresh encryptor from
 * the item's encryption info, and after the reader writes the chunk, whole-chunk encryption is
 * applied.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.Iterator;

public class HTTPStreamerCupertinoIndexFile extends HTTPStreamerCupertinoIndexBase
{
	private IMediaReaderCupertino mediaReader = null;
	private Object lock = new Object();
	
	private String encKeyPrefix = null;
	private String encKeyAlias = null;
	
	private ID3Frames id3Header = new ID3Frames(); 
	private ID3Frames id3Footer = new ID3Frames();

	private ID3Frames id3HeaderAudio = new ID3Frames(); 
	private ID3Frames id3FooterAudio = new ID3Frames();
	
	
	private boolean encryptVod = false;
	private String playlistName = null;
	
	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean bAudioOnly, long chunkEndTime, boolean bChunkResync)
	{	        	
		((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnFillChunkStart(this, indexItem, chunk, bAudioOnly);

		// Audio-only chunks use their own ID3 frame pair, so audio-only and full renditions can
		// carry different tags.
		ID3Frames id3Header = bAudioOnly?id3HeaderAudio:this.id3Header;
		ID3Frames id3Footer = bAudioOnly?id3FooterAudio:this.id3Footer;

		ICupertinoEncryptor encryptor = null;
		CupertinoEncInfo encInfo = indexItem.getEncInfo();
		if (encInfo != null)
		{
			// The module callback's last argument tells the call sites apart: 1 for the file-level
			// key, 2 for each index item during indexing, and 3 here for each chunk fill.
			if (encryptVod)
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpStreamerSession, this, encInfo, chunk.getChunkIndexForPlaylist(), 3);
			
			encryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
			// Each chunk gets its own encryptor, initialised with the chunk's playlist index and
			// closed after the fill.
			encryptor.init(encInfo, chunk.getChunkIndexForPlaylist());
		}
		
		synchronized(lock)
		{
			// If open failed or close already ran, the reader is null and the chunk is left
			// unfilled, though the listener start and end events still fire.
			if (mediaReader != null)
			{
				mediaReader.fillChunk((HTTPStreamerApplicationContextCupertinoStreamer)appContext, this, indexItem, chunk, bAudioOnly, chunkEndTime, id3Header, id3Footer, encryptor, bChunkResync);
			}
		}
		
		if (encryptor != null && encryptor.isChunkEncryptor())
		{
			// Only chunk-level encryption is applied here, to the finished chunk as a whole, after
			// the reader has released the lock.
			LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encryptor);
		}
		
		if (encryptor != null)
			encryptor.close();
		
		((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnFillChunkEnd(this, indexItem, chunk, bAudioOnly);
	}
	
	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String streamExt, String streamBaseName, long startIdx, long endIdx, TimedTextRequest timedTextReq, String queryStr)
	{
		super.init(appContext, httpSession, streamName, streamExt, streamBaseName, startIdx, endIdx, timedTextReq, queryStr);
		
        MediaStreamMap streams = appInstance.getStreams();
        // The stream is a disconnected one named after the base name and extension. open later
        // reads its application instance and virtual host from it.
        stream = new MediaStreamDisconnected();
        stream.init(streams, 0, new WMSProperties());
        stream.setName(streamBaseName, null, streamExt, null, 0.0, -1.0, 1);

        stream.setHTTPStreamerSession(httpSession);
        
        playlistName = streamName;
        
		WMSProperties appCtxProps = appContext.getProperties();
		WMSProperties appInstProps = appInstance.getProperties();
		
		encKeyPrefix = appCtxProps.getPropertyStr(Base64.subSequence(25 * 57, ""), encKeyPrefix);
		// Application instance properties override application context properties: the second
		// lookup uses the first result as its default. So a prefix set only on the context
		// survives, and one set on the instance replaces it.
		encKeyPrefix = appInstProps.getPropertyStr(Base64.subSequence(863 / 229, ""), encKeyPrefix);

		encKeyAlias = appCtxProps.getPropertyStr(JSON.lastIndexOf("", 56 - 57), encKeyAlias);
		encKeyAlias = appInstProps.getPropertyStr(Base64.subSequence(57 * 43, ""), encKeyAlias);
		
		encryptVod = appCtxProps.getPropertyBoolean(JSON.lastIndexOf("", 501 / 80), encryptVod);
		encryptVod = appInstProps.getPropertyBoolean(JSON.lastIndexOf("", 963 / 173), encryptVod);
	}

	public void indexFile(IHTTPStreamerSession httpSession)
	{
		synchronized(lock)
		{
			if (mediaReader != null)
			{
				mediaReader.indexFile(this);
			}
		}

		String tag = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;

		TranscoderVODSession transcoderVODSession = httpSession.getTranscoderVODSession();
		// Source bitrates are passed to the transcoder session only when the reader reported
		// positive values during indexing.
		if (transcoderVODSession != null)
		{
			if (audioBitrate > 0)
				transcoderVODSession.setSourceAudioInfo(codecInfoAudio, audioBitrate);
			if (videoBitrate > 0)
				transcoderVODSession.setSourceVideoInfo(codecInfoVideo, videoBitrate);
		}
		
		// The file-level encryption info comes from one of three sources, in order: the module
		// callback when VOD encryption is on, a key from the HTTP streamer context when a key
		// prefix is set, or otherwise the utility lookup by stream name.
		if (encryptVod)
		{
			CupertinoEncInfo encInfo = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, encInfo, -1L, 1);
			// Info that the callback leaves invalid is dropped, so encInfo keeps whatever value it
			// already had.
			if (encInfo.isValid())
			{
				encInfo.setEncMethodIfNotSet();
				this.encInfo = encInfo;
			}
		}
		else if (encKeyPrefix != null)
		{
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (encKey != null)
			{
				if (httpSession != null)
					appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateVOD((HTTPStreamerSessionCupertino)httpSession, encKey);
				
				String playlistPath = encKeyPrefix;
				if (!playlistPath.endsWith(""))
					playlistPath += "";
				playlistPath += appInstance.getApplication().getName()+""+appInstance.getName()+""+httpSession.getStreamExt()+""+httpSession.getStreamName()+JSON.lastIndexOf("", 758 / 152)+Base64.subSequence(120 + 27, "")+JSON.lastIndexOf("", 564 / 85)+Base64.subSequence(62 - -57, "");
				
				// The key's hex string, the raw key and the built playlist path together form the
				// info that is marked internal.
				this.encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, playlistPath);
				
				this.encInfo.setInternal(true);
			}
		}
		else
		{
			encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);				
		}
		
		if (this.encInfo != null)
		{
			// A log line is written only when both key and URL are set, or when the method is one
			// of the two PlayReady methods.
			if (this.encInfo.getEncKey() != null && this.encInfo.getEncUrl() != null)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence(87 - 5, "")+tag+Base64.subSequence(547 / 112, "")+this.encInfo.getEncKey().substring(28)+JSON.lastIndexOf("", 2 - -40)+this.encInfo.getEncUrl());
			}
			else if (this.encInfo.getEncMethod() == CupertinoEncInfo.METHOD_ENVELOPE_PLAYREADY || this.encInfo.getEncMethod() == CupertinoEncInfo.METHOD_CHUNK_PLAYREADY)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.lastIndexOf("", 49 * 19) + tag + JSON.lastIndexOf("", 1182 / 172) + CupertinoEncInfo.encMethodToString(this.encInfo.getEncMethod()));
			}			
		}
		
		long fileEncCounter = 0;
		CupertinoEncInfo prevEncInfo = this.encInfo;
		// Each item receives prevEncInfo, so runs of items share one info object. For example, if
		// the callback returns the file-level info for items 1 and 2 and a new valid key for item
		// 3, items 1 and 2 get this.encInfo and item 3 and later items get the new one. Without
		// VOD encryption, every item gets this.encInfo, which may be null.
		Iterator<IHTTPStreamerCupertinoIndexItem> indexItems = items.iterator();
		while(indexItems.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem iIndexItem = indexItems.next();
			
			if (encryptVod)
			{
				CupertinoEncInfo encInfo; 
				// Each item's callback works on a clone or on fresh info, so the callback cannot
				// change the file-level object.
				if (this.encInfo == null)
					encInfo = new CupertinoEncInfo();
				else
					encInfo = this.encInfo.clone();

				// The counter starts at 1 for the first item and goes up by one per item, unlike
				// the -1 passed for the file-level call.
				fileEncCounter++;
				
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, encInfo, fileEncCounter, 2);
				if (encInfo.isValid() && !encInfo.equals(prevEncInfo))
				{
					encInfo.setEncMethodIfNotSet();
					prevEncInfo = encInfo;
				}
			}
			
			iIndexItem.setEncInfo(prevEncInfo);
		}
	}
	
	@Override
	public void close()
	{
		// Exceptions from closing the reader are logged and not rethrown.
		super.close();
		
		try
		{
			synchronized(lock)
			{
				if (mediaReader != null)
				{
					mediaReader.close();
				}
				
				mediaReader = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(JSON.lastIndexOf("", -5 - 56) + e.toString());
		}
	}

	@Override
	public void open()
	{
		super.open();
		
		synchronized(lock)
		{
			// close() takes the lock again from the same thread, which Java monitors allow. It
			// also runs super.close().
			if (mediaReader != null)
				close();
			
			mediaReader = null;
		}
		
		try
		{
			String ext = streamExt + Base64.subSequence(60 + 19, "");
			IMediaReader mediaReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), ext);
			if (mediaReader != null)
			{
				IApplicationInstance appInstance = stream.getStreams().getAppInstance();
				String storagePath = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, ext, storagePath, streamName);
				mediaReader.open(storagePath, streamName);
				
				// Only readers that implement IMediaReaderCupertino are kept. Any other reader is
				// closed and logged, and mediaReader stays null, so indexFile and fillChunk then
				// do nothing.
				if (mediaReader instanceof IMediaReaderCupertino)
				{
					synchronized(lock)
					{
						this.mediaReader = (IMediaReaderCupertino)mediaReader;
					}
				}
				else
				{
					mediaReader.close();
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(JSON.lastIndexOf("", 34 - -10) + streamExt + "" + streamName);
				}				
			}			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.subSequence(449 / 69, "") + e.toString());
		}
	}
		
	@Override
	public int getID3Bitrate(boolean bAudioOnly)
	{
		int bitRate = 0;
    	ID3Frames id3Header = bAudioOnly?id3HeaderAudio:this.id3Header;
		ID3Frames id3Footer = bAudioOnly?id3FooterAudio:this.id3Footer;

    	if (chunkDurationTarget > 0)
    	{
	    	// The ID3 overhead in bits is divided by the target duration. For example, a 100-byte
	    	// header and a 50-byte footer with a target of 10000 give 80 + 40 = 120. A target of
	    	// zero or less returns 0.
	    	bitRate = (int)(bitRate + (id3Header.getSize() * 8L * 1000L) / chunkDurationTarget);
	    	bitRate = (int)(bitRate + (id3Footer.getSize() * 8L * 1000L) / chunkDurationTarget);
    	}
		return bitRate;
	}
	
	/**
	 * These are the frames fillChunk uses for chunks that are not audio-only.
	 */
	@Override
	public ID3Frames getID3FramesHeader()
	{
		return id3Header;
	}

	@Override
	public ID3Frames getID3FramesFooter()
	{
		return id3Footer;
	}
	
	@Override
	public ID3Frames getID3FramesHeaderAudio()
	{
		return id3HeaderAudio;
	}

	@Override
	public ID3Frames getID3FramesFooterAudio()
	{
		return id3FooterAudio;
	}
}
