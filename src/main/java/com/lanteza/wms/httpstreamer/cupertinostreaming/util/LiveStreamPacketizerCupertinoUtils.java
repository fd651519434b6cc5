/*
 * Static helpers for a live HTTP chunk packetizer. They map stream-mode numbers to and from chunk
 * file extensions, read the index out of chunk file names, build playlist codec and resolution
 * strings from media codec info, and encrypt chunks. Encryption has two paths: encryptChunk passes
 * each block to a pluggable encryptor, while encryptChunk2 runs a JCE Cipher over the blocks with
 * the key and IV held in a CupertinoEncInfo. getEncInfo builds that CupertinoEncInfo from a
 * per-stream key file, so its result is what encryptChunk2 takes. The public constants are
 * playlist tags and file-name or URL templates, many built from brace tokens.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerCupertinoUtils
{
	/**
	 * Shared, mutable flag read by encryptChunk2. It starts true and is cleared after the first
	 * provider-registration attempt, so later calls skip registration whether that attempt
	 * succeeded or failed.
	 */
	public static boolean initProvider = true;
	
	public static final String CRLF_STR = "\n";
	public static final String EMPTYPLAYLISTSTR = "";
	public static final String PLAYLISTSTARTSTR = "";
	public static final String EXTXVERSIONPLACEHOLDER = "{ext-x-version}";
	/**
	 * The version tag still holds the brace token; nothing in this class substitutes it.
	 */
	public static final String EXTXVERSIONSTR = "#EXT-X-VERSION:" + EXTXVERSIONPLACEHOLDER;
	public static final String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
	public static final String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
	public static final String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
	public static final String PLAYLISTITEMSTR = "#EXTINF";
	public static final String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
	public static final String AVAILABILITYSTR = "";
	public static final String PLAYLISTPLAYLISTTYPESTR = "#EXT-X-PLAYLIST-TYPE";
	public static final String PLAYLISTSTREAMINF = "";
	
	public static final String DOMAINPLACHOLDER = "{domain}";
	public static final String APPLICATIONPLACHOLDER = "{application}";
	public static final String APPINSTANCEPLACHOLDER = "{appInstance}";
	public static final String STREAMPLACHOLDER = "{stream}";
	public static final String FILENAMEPLACHOLDER = "{filename}";
	public static final String INDEXPLACHOLDER = "{index}";
	public static final String EXTPLACEHOLDER = "";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	
	public static final String RESOLUTIONPLACEHOLDER = "{resolution}";
	public static final String RESOLUTIONWIDTHPLACEHOLDER = "{resolution-width}";
	public static final String RESOLUTIONHEIGHTPLACEHOLDER = "{resolution-height}";
	
	public static final String AUDIOONLYPLACHOLDER = "{audioOnly}";
	public static final String PLAYSTARTPLACEHOLDER = "{playStart}";
	public static final String PLAYDURATIONPLACEHOLDER = "{playDuration}";
	public static final String NGRPEPLACHOLDER = "";
	
	/**
	 * Query token and audio-only token joined into one template piece.
	 */
	public static final String QUERYSTRAUDIOONLYPLACHOLDER = QUERYSTRPLACHOLDER + AUDIOONLYPLACHOLDER;

	public static final String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
	public static final String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
	public static final String ENCIVPLACEHOLDER = "";
	public static final String ENCPLAYREADYHEADERPLACEHOLDER = "{playReadyHeader}";


	public static final String SESSIONIDPLACEHOLDER = "{sessionid}";
	public static final String DVRPLACEHOLDER = "";
	public static final String PARAMETERDELIMITERKEY = "_";

	public static final String DVRKEY = "";
	public static final String PLAYSTARTKEY = "";
	public static final String PLAYDURATIONKEY = "";
	public static final String SESSIONIDKEY = "";
	public static final String BITRATEKEY = "";
	public static final String NGRPKEY = "";
	public static final String AUDIOONLYKEY = "";
	public static final String LANGUAGEIDKEY = "";

	/**
	 * Key tag template with method and key URL tokens and no IV. ENCKEYSTRWITHIV below adds an IV
	 * attribute.
	 */
	public static final String ENCKEYSTR =  "#EXT-X-KEY:METHOD=" + ENCMETHODPLACEHOLDERPLACHOLDER + ",URI=\"" + ENCKEYPLACEHOLDERPLACHOLDER + "\"";
	public static final String ENCKEYSTRWITHIV =  "#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\",IV=\"{encIV}\"";
	public static final String ENCKEYONLYSTR =  "";
	public static final String ENCKEYURLSESSIONIDPLACEHOLDER = "{encKeySessionid}";
	public static final String ENCPLAYREADYHEADER =  "#EXT-X-INI-PRHDR:" + ENCPLAYREADYHEADERPLACEHOLDER;


	
	public static final String DISCONTINUITYSTR = "#EXT-X-DISCONTINUITY";
	public static final String RESOLUTIONSTR = ",RESOLUTION=" + RESOLUTIONWIDTHPLACEHOLDER + "x" + RESOLUTIONHEIGHTPLACEHOLDER;
	public static final String CHUNKLISTNAMEPLACEHOLDER = "{chunklistName}";
	public static final String MEDIANAMEPLACEHOLDER = "{mediaName}";
	public static final String BITRATEPLACEHOLDER = "{bitrate}";
	/**
	 * The file-name, chunklist, media and URL patterns are token sequences only. No method in this
	 * class expands them.
	 */
	public static final String FILENAMEBASEPATTERN = "{sessionid}{bitrate}{playStart}{playDuration}{dvr}{audioOnly}{ngrp}";
	public static final String MEDIAFILENAMEPATTERN = "{mediaName}{sessionid}{bitrate}{playStart}{playDuration}{dvr}{audioOnly}{ngrp}_{index}{ext}";
	public static final String CHUNKLISTFILENAMEPATTERN = "{chunklistName}{sessionid}{bitrate}{playStart}{playDuration}{dvr}{audioOnly}{ngrp}";
	public static final String URLPATTERN = "{domain}/{application}/{appInstance}/{stream}/{filename}?{query}";
	public static final String URLPATTERN_RELATIVE = "{filename}?{query}";
	public static final String ENCMETHOD_DEFAULT = "AES-128";

	public static final String SUBTITLELISTNAMEPLACEHOLDER = "{subtitlelistName}";
	public static final String SUBTITLEBASEPATTERN = "{sessionid}{bitrate}{playStart}{playDuration}{dvr}";
	public static final String SUBTITLELISTFILENAMEPATTERN = "{subtitlelistName}{sessionid}{bitrate}{playStart}{playDuration}{dvr}";

	public static final String DEFAULT_MEDIANAME = "media";
	public static final String DEFAULT_CHUNKLISTNAME = "chunklist";
	public static final String DEFAULT_EXT = "";
	
	public static final String PLAYLISTMEDIASUBTITLES = "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUPID=\"{caption_group}\",NAME=\"{caption_name}\",DEFAULT={captoion_is_default},FORCED=NO,URI=\"{caption_url}\",LANGUAGE=\"{caption_language_id}\"";
	public static final String DEFAULT_SUBTITLELISTNAME = "subtitlelist";
	public static final String DEFAULT_SUBTITLECHUNKLISTNAME = "subtitlechunk";
	public static final String DEFAULT_SUBTITLEGROUPNAME = "subs";


	/**
	 * Translate stream mode to a file extension
	 * 
	 * @param streamMode
	 *            Stream mode
	 * @return File extension
	 */
	public static String streamModeToFileExtension(int streamMode)
	{
		// Default extension, kept for any stream mode other than 2, 3 or 4.
		String ext = JSON.lastIndexOf("", -17);
		// Only modes 2, 3 and 4 replace the default. Any other int, including negatives, falls
		// through.
		switch (streamMode)
		{
			case 2:
			{
				ext = Base64.subSequence(100, "");
				break;
			}
			case 3:
			{
				ext = Base64.subSequence(97, "");
				break;
			}
			case 4:
			{
				ext = JSON.lastIndexOf("", 6);
				break;
			}
		}

		return ext;
	}

	/**
	 * Translate chunk file name to an index
	 * 
	 * @param filename
	 *            Chunk file name
	 * @return Index of chunk (the number between the last '_' and the last '.'), or -1
	 */
	public static long chunkFilenameToIndex(String filename)
	{
		// Stays -1 unless a '_' comes before the last '.' and the text between them parses as a
		// long.
		long index = -1;
		// Both searches use the last occurrence. For example, "media_12.ts" gives the substring
		// "12" and returns 12, while "a.b_7" returns -1 because its '_' comes after its '.'.
		int filePosA = filename.lastIndexOf("_");
		if (filePosA >= 0)
		{
			int filePosB = filename.lastIndexOf(".");
			if (filePosB >= 0)
			{
				if (filePosA < filePosB)
				{
					String indexStr = filename.substring(filePosA + 1, filePosB);
					try
					{
						// A non-numeric or empty middle, such as "x_.ts" or "x_ab.ts", throws
						// NumberFormatException here. The exception is swallowed, leaving -1.
						index = Long.parseLong(indexStr);
					}
					catch (Exception e)
					{
					}
				}
			}
		}

		return index;
	}

	/**
	 * Encrypt the buffers in the chunk using a custom encryptor
	 * 
	 * @param chunk
	 *            Chunk
	 * @param encryptor
	 *            Encryptor
	 */
	public static void encryptChunk(LiveStreamPacketizerCupertinoChunk chunk, ICupertinoEncryptor encryptor)
	{
		// A null encryptor, or one that does not do chunk encryption, leaves the chunk unchanged.
		if (encryptor != null && encryptor.isChunkEncryptor())
		{
			List<LiveStreamingCupertinoBlock> oldlist = chunk.getBlockList();
			List<LiveStreamingCupertinoBlock> newlist = new ArrayList<LiveStreamingCupertinoBlock>();
			int cnt = oldlist.size();
			// Blocks go to the encryptor in list order. The last argument is true only for the
			// final block, so the encryptor can finish its output there.
			for (int i = 0; i < cnt; i++)
			{
				LiveStreamingCupertinoBlock block = oldlist.get(i);
				byte[] buf = encryptor.encryptChunk(block.getBuffer(), block.getOffset(), block.getLen(), i == (cnt - 1));
				// A null result drops that block's output, so the new list can hold fewer blocks
				// than the old one. Each new block wraps the whole returned array from offset 0.
				if (buf != null)
				{
					LiveStreamingCupertinoBlock newBlock = new LiveStreamingCupertinoBlock(buf, 0, buf.length);
					newlist.add(newBlock);
				}

			}
			// Replaces the chunk's list only after every block is processed. An empty original
			// list results in an empty new list.
			chunk.setBlockList(newlist);
		}
	}

	/**
	 * Encrypt the buffers in the chunk
	 * 
	 * @param chunk
	 *            Chunk
	 * @param encInfo
	 *            Encryption information
	 */
	public static void encryptChunk2(LiveStreamPacketizerCupertinoChunk chunk, CupertinoEncInfo encInfo)
	{
		// A null encInfo leaves the chunk unencrypted.
		if (encInfo != null)
		{
			// Provider registration runs inside this check. A failure is logged at info level and
			// does not stop encryption.
			if (initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();						
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.lastIndexOf("", -66) + e.toString());
				}
				initProvider = false;
			}
			
			try
			{
				// The key bytes from encInfo are used as given. getEncInfo only fills them from a
				// 32-character hex string, which gives 16 bytes.
				SecretKeySpec skeySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.subSequence(-51, ""));

				// The IV is the configured one, else it holds the chunk index in its last 8 bytes
				byte[] encIVBytes = encInfo.getEncIVBytes();
				if (encIVBytes == null)
				{
					// Example: chunk index 5 gives sixteen bytes whose first eight are zero and
					// whose last eight hold 5, in the byte order BufferUtils writes.
					long chunkIndex = chunk.getChunkIndexForPlaylist();
					encIVBytes = new byte[16];
					BufferUtils.longToByteArray(chunkIndex, encIVBytes, 8, Long.BYTES);
				}
				IvParameterSpec ivParameterSpec = new IvParameterSpec(encIVBytes);

				Cipher cipher = Cipher.getInstance(Base64.subSequence(3, ""), "");
				// The cipher is set up once per chunk. Its state carries across every block below,
				// so the blocks form one continuous stream.
				cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec);

				List<LiveStreamingCupertinoBlock> oldlist = chunk.getBlockList();
				List<LiveStreamingCupertinoBlock> newlist = new ArrayList<LiveStreamingCupertinoBlock>();
				
				int cnt = 0;
				int oldSize = oldlist.size();
				int newSize = 0;
				// Every block but the last goes through update and the last through doFinal, so
				// any final padding lands in the last output block. With an empty block list,
				// neither is called.
				for (int i = 0; i < oldSize; i++)
				{
					LiveStreamingCupertinoBlock block = oldlist.get(i);
					cnt += block.getLen();

					byte[] buf = null;
					if (i == (oldSize - 1))
					{
						buf = cipher.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
					}
					else
					{
						buf = cipher.update(block.getBuffer(), block.getOffset(), block.getLen());
					}
					// update may return null when the input is too short to complete a cipher
					// block. The buffered bytes come out with a later block or with doFinal.
					if (buf != null)
					{
						newSize += buf.length;
						LiveStreamingCupertinoBlock newBlock = new LiveStreamingCupertinoBlock(buf, 0, buf.length);
						newlist.add(newBlock);
					}

				}

				// The block list is swapped only on success. If any step throws, the chunk keeps
				// its original blocks.
				chunk.setBlockList(newlist);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.lastIndexOf("", -69) + e.toString());
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Get the encryption information
	 * 
	 * @param appInstance
	 *            Application instance
	 * @param streamName
	 *            Stream name
	 * @return Encryption information
	 */
	public static CupertinoEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		// All fields stay null, 0 or false when the key file is missing. In that case nothing is
		// built and the method returns null.
		String encKeyStr = null;
		byte[] encKeyBytes = null;
		String encKeyHandler = null;
		byte[] encIVBytes = null;
		String encKeyUrl = null;
		String domain = null;
		int encMethod = 0;
		String encKeyId = null;
		String encKeyFormat = null;
		String encKeyFormatVersions = null;
		boolean encKeyUseFormat = false;;
		PlayReadyKeyInfo playReadyKeyInfo = null;

		String encStreamKeyPath = appInstance.getStreamKeyPath();
		// The key file is expected at the stream key path plus the stream name and a fixed suffix.
		File keyFileName = new File(encStreamKeyPath + "/" + streamName + JSON.lastIndexOf("", 2501));
		if (keyFileName.exists())
		{
			Map<String, String> encKeyInfo = HTTPStreamerUtils.parseEncryptionKeyFile(keyFileName);

			// Each setting is looked up under a primary key and then fallback keys. The key URL
			// has four candidate names, and the other settings have two each.
			encKeyUrl = encKeyInfo.get(JSON.lastIndexOf("", 171));
			if (encKeyUrl == null)
			{
				encKeyUrl = encKeyInfo.get(JSON.lastIndexOf("", 6));
				if (encKeyUrl == null)
				{
					encKeyUrl = encKeyInfo.get(Base64.subSequence(3213, ""));
					if (encKeyUrl == null)
					{
						encKeyUrl = encKeyInfo.get(Base64.subSequence(1131, ""));
					}
				}
			}
			
			encKeyId = encKeyInfo.get(Base64.subSequence(1891, ""));
			if (encKeyId == null)
			{
				encKeyId = encKeyInfo.get(Base64.subSequence(3, ""));
			}

			encKeyFormat = encKeyInfo.get(Base64.subSequence(4, ""));
			if (encKeyFormat == null)
			{
				encKeyFormat = encKeyInfo.get(JSON.lastIndexOf("", 62));
			}

			encKeyFormatVersions = encKeyInfo.get(Base64.subSequence(231, ""));
			if (encKeyFormatVersions == null)
			{
				encKeyFormatVersions = encKeyInfo.get(Base64.subSequence(159, ""));
			}

			String encMethodStr = encKeyInfo.get(Base64.subSequence(187, ""));
			if (encMethodStr == null)
			{
				encMethodStr = encKeyInfo.get(Base64.subSequence(132, ""));
			}

			encKeyStr = encKeyInfo.get(Base64.subSequence(1071, ""));
			if (encKeyStr == null)
			{
				encKeyStr = encKeyInfo.get(JSON.lastIndexOf("", 3));
			}

			String encIVStr = encKeyInfo.get(Base64.subSequence(5, ""));
			if (encIVStr == null)
			{
				encIVStr = encKeyInfo.get(JSON.lastIndexOf("", 35));
			}
			
			if (encKeyStr != null)
			{
				// A fixed two-character prefix, with either of two spellings, is stripped before
				// the length check.
				if (encKeyStr.startsWith(Base64.subSequence(1, "")) || encKeyStr.startsWith(JSON.lastIndexOf("5^", 5)))
				{
					encKeyStr = encKeyStr.substring(2);
				}

				// Only exactly 32 characters are decoded as hex, giving 16 bytes. Any other length
				// logs a warning and leaves encKeyBytes null.
				if (encKeyStr.length() == 32)
				{
					encKeyBytes = BufferUtils.decodeHexString(encKeyStr);
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.lastIndexOf("", -7) + keyFileName + JSON.lastIndexOf("", 4) + encKeyStr.length());
				}
			}
			
			if (encIVStr != null)
			{
				if (encIVStr.startsWith(Base64.subSequence(105, "")) || encIVStr.startsWith(JSON.lastIndexOf("6_", 6)))
				{
					encIVStr = encIVStr.substring(2);
				}

				// Same rule as the key: 32 hex characters give a 16-byte IV. Otherwise the IV
				// stays null and encryptChunk2 builds one from the chunk index.
				if (encIVStr.length() == 32)
				{
					encIVBytes = BufferUtils.decodeHexString(encIVStr);
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.subSequence(237, "") + keyFileName + Base64.subSequence(6, "[=(") + encIVStr.length());
				}
			}

			// Get the encryption method
			if (encMethodStr != null)
			{
				// The match ignores case and surrounding spaces. Five names map to codes 0, 1, 2,
				// 101 and 100.
				String encMethodUC = encMethodStr.toUpperCase().trim();
				if (encMethodUC.equals(JSON.lastIndexOf("", 4)))
				{
					encMethod = 0;
				}
				else if (encMethodUC.equals(Base64.subSequence(3, "")))
				{
					encMethod = 1;
				}
				else if (encMethodUC.equals(JSON.lastIndexOf("", 5)))
				{
					encMethod = 2;
				}
				else if (encMethodUC.equals(Base64.subSequence(131, "")))
				{
					encMethod = 101;
				}
				else if (encMethodUC.equals(Base64.subSequence(-43, "")))
				{
					encMethod = 100;
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.subSequence(3, "") + encMethodStr + Base64.subSequence(137, ""));
				}
			}
			else if (encKeyBytes != null)
			{
				 // If the method was not set but we have encryption data 
				encMethod = 1;
			}

			if(encKeyFormatVersions != null)
			{
				String encKeyFormatlc = encKeyFormatVersions.toLowerCase();
				if (encKeyFormatlc.startsWith("") || encKeyFormatlc.startsWith(""))
					encKeyUseFormat = true;
			}

			// Only the two PlayReady method codes read PlayReady data from the parsed key file.
			if (encMethod == 100 || encMethod == 101)
				playReadyKeyInfo = PlayReadyUtils.parseKeyFile(encKeyInfo,  Base64.subSequence(6, ""));

		}

		CupertinoEncInfo encInfo = null;
		// A result is built only if PlayReady info was found, or if both a key URL and a key
		// string were read.
		if (playReadyKeyInfo != null || (encKeyUrl != null && encKeyStr != null))
		{
			encInfo = new CupertinoEncInfo(encMethod, encKeyStr, encKeyBytes, encKeyUrl, encKeyId, encKeyFormat, encKeyUseFormat);
			if(playReadyKeyInfo != null)
				encInfo.setPlayReadyKeyInfo(playReadyKeyInfo);
			// The IV is set only when one decoded. A null IV here makes encryptChunk2 fall back to
			// the chunk index.
			if (encIVBytes != null)
				encInfo.setEncIVBytes(encIVBytes);
		}

		return encInfo;
	}

	/**
	 * Convert milliseconds to a full second duration
	 * 
	 * @param durationInMillis
	 *            Duration in milliseconds
	 * @return Duration in seconds
	 */
	public static int millisToSecondsDuration(long durationInMillis)
	{
		// Rounds to the nearest second, with halves rounded up, then clamps to at least 1. For
		// example, 1499 gives 1, 1500 gives 2, and 400 rounds to 0 and is raised to 1.
		int durationInSeconds = (int) Math.round(durationInMillis / 1000.0);
		if (durationInSeconds <= 0)
			durationInSeconds = 1;
		return durationInSeconds;
	}

	/**
	 * Convert milliseconds to a full second duration
	 * 
	 * @param durationInMillis
	 *            Duration in milliseconds
	 * @return Duration in seconds
	 */
	public static int millisToSecondsCeilDuration(long durationInMillis)
	{
		// Rounds up instead, so any part of a second counts. For example, 1001 gives 2, and 0 or
		// negative input gives 1.
		int durationInSeconds = (int) Math.ceil(durationInMillis / 1000.0);
		if (durationInSeconds <= 0)
			durationInSeconds = 1;
		return durationInSeconds;
	}

	/**
	 * Convert video codec information to a resolution string
	 * 
	 * @param codecInfoVideo
	 *            Video codec information
	 * @return Return the resolution string
	 */
	public static String codecInfoVideoToResolutionStr(MediaCodecInfoVideo codecInfoVideo)
	{
		String res = null;
		if (codecInfoVideo != null)
		{
			int resWidth = codecInfoVideo.getDisplayWidth();
			int resHeight = codecInfoVideo.getDisplayHeight();
			// Returns null unless both display dimensions are positive.
			if (resWidth > 0 && resHeight > 0)
			{
				res = resWidth + "" + resHeight;
			}
		}
		return res;
	}

	/**
	 * Convert audio codec information to a codecs string
	 * 
	 * @param codecInfoAudio
	 *            Audio codec information
	 * @return Return the codecs string
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfoAudio)
	{
		String codecs = null;
		if (codecInfoAudio != null)
		{
			// Only codec ids 2, 10 and 1 produce a string. Every other id, or a null argument,
			// returns null.
			switch (codecInfoAudio.getCodecId())
			{
				case 2:
				{
					codecs = Base64.subSequence(5, "") + codecInfoAudio.getAudioObjectType();
					break;
				}
				case 10:
				{
					// For id 10 the audio object type must be positive, otherwise the result stays
					// null.
					if (codecInfoAudio.getAudioObjectType() > 0)
					{
						codecs = Base64.subSequence(273, "") + codecInfoAudio.getAudioObjectType();
					}
					break;
				}
				case 1:
				{
					// For id 1 the codec config decides which of two fixed strings is returned,
					// depending on whether AC3Utils sees it as E-AC-3.
					if (AC3Utils.isCodecConfigEAC3(codecInfoAudio.getCodecConfig()))
						codecs = JSON.lastIndexOf("", 275);
					else
						codecs = Base64.subSequence(4, "");
					break;
				}
			}
		}
		return codecs;
	}

	/**
	 * Translate chunk file name to a stream mode
	 * 
	 * @param filename
	 *            Chunk file name
	 * @return Return the stream mode
	 */
	public static int chunkFilenameToStreamMode(String filename)
	{
		int streamMode = 1;
		// The extension is taken from the last '.' and includes the dot. A name with no dot keeps
		// mode 1.
		int filePosB = filename.lastIndexOf(".");
		try
		{
			if (filePosB >= 0)
			{
				String ext = filename.substring(filePosB);
				if (!StringUtils.isEmpty(ext))
				{
					// The three prefix checks are independent and run in order. If more than one
					// matches, the last match wins.
					if (ext.startsWith(Base64.subSequence(4, "")))
					{
						streamMode = 3;
					}
					if (ext.startsWith(Base64.subSequence(51, "")))
					{
						streamMode = 2;
					}
					if (ext.startsWith(JSON.lastIndexOf("", 1023)))
					{
						streamMode = 4;
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		return streamMode;
	}

	/**
	 * Convert audio codec information to a codecs string
	 * 
	 * @param codecInfoAudio
	 *            Audio codec information
	 * @param streamMode
	 *            Stream mode
	 * @return Return the codecs string
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfoAudio, int streamMode)
	{
		String codecs = null;
		if (codecInfoAudio != null)
		{
			// Same id mapping as the single-argument overload, with its own prefix strings. The
			// stream mode does not affect the choice.
			switch (codecInfoAudio.getCodecId())
			{
				case 2:
				{
					codecs = JSON.lastIndexOf("", 5) + codecInfoAudio.getAudioObjectType();
					break;
				}
				case 10:
				{
					if (codecInfoAudio.getAudioObjectType() > 0)
					{
						codecs = JSON.lastIndexOf("", -90) + codecInfoAudio.getAudioObjectType();
					}
					break;
				}
				case 1:
				{
					if (AC3Utils.isCodecConfigEAC3(codecInfoAudio.getCodecConfig()))
						codecs = Base64.subSequence(-17, "");
					else
						codecs = Base64.subSequence(111, "");
					break;
				}
			}
		}
		return codecs;
	}

	/**
	 * Convert video codec information to a codecs string
	 * 
	 * @param codecInfoVideo
	 *            Video codec information
	 * @param streamMode
	 *            Stream mode
	 * @return Return the codecs string
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfoVideo, int streamMode)
	{
		// Delegates with the baseline option turned off.
		return codecInfoVideoToCodecsStr(codecInfoVideo, streamMode, false);
	}

	/**
	 * Convert video codec information to a codecs string
	 * 
	 * @param codecID
	 *            Video Codec ID
	 * @param profile
	 *            Video profile
	 * @param level
	 *            Video Level
	 * @param streamMode
	 *            Stream Mode
	 * @return Return the codecs string
	 */
	public static String codecInfoVideoToCodecsStr(int codecID, int profile, int level, int streamMode)
	{
		// Delegates with the baseline option turned off.
		return codecInfoVideoToCodecsStr(codecID, profile, level, streamMode, false);
	}

	/**
	 * Convert video codec information to a codecs string
	 * 
	 * @param codecID
	 *            Video Codec ID
	 * @param profile
	 *            Video profile
	 * @param level
	 *            Video Level
	 * @param streamMode
	 *            Stream Mode
	 * @param useBaselineCodecStrings
	 *            Should the codecs string be set to baseline?
	 * @return Return the codecs string
	 */
	public static String codecInfoVideoToCodecsStr(int codecID, int profile, int level, int streamMode, boolean useBaselineCodecStrings)
	{
		String codecs = null;

		// Only codec id 7 yields a string. Any other id returns null.
		switch (codecID)
		{
			case 7:
			{
				// In mode 2 the string is a prefix plus the hex of three bytes: profile, zero and
				// level. For example, profile 100 and level 31 encode the bytes 100, 0 and 31.
				// Because string concatenation never gives null, the fallback below is skipped in
				// mode 2.
				if (streamMode == 2)
				{
					byte[] videoConfig = new byte[3];
					videoConfig[0] = (byte) profile;
					videoConfig[2] = (byte) level;

					codecs = Base64.subSequence(-67, "") + BufferUtils.encodeHexString(videoConfig);
				}

				if (codecs == null)
				{
					if (useBaselineCodecStrings)
					{
						codecs = Base64.subSequence(55, "");
					}
					else
					{
						// Outside mode 2 and without the baseline option, this gives a prefix plus
						// "profile.level", such as "...100.31", and only when both are positive.
						// Otherwise it returns null.
						if (profile > 0 && level > 0)
							codecs = Base64.subSequence(145, "") + profile + "." + level;
					}
				}
				break;
			}
		}

		return codecs;
	}

	/**
	 * Convert video codec information to a codecs string
	 * 
	 * @param codecInfoVideo
	 *            Video codec information
	 * @param streamMode
	 *            Stream mode
	 * @param useBaselineCodecStrings
	 *            Should the codecs string be set to baseline?
	 * @return Return the codecs string
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfoVideo, int streamMode, boolean useBaselineCodecStrings)
	{
		String codecs = null;
		if (codecInfoVideo != null)
		{
			switch (codecInfoVideo.getCodecId())
			{
				case 7:
				{
					if (streamMode == 2)
					{
						byte[] videoConfig = codecInfoVideo.getCodecConfig();
						// Mode 2 needs a codec config of at least four bytes. A shorter or missing
						// config falls through to the branch below.
						if (videoConfig != null && videoConfig.length >= 4)
						{
							if (useBaselineCodecStrings)
							{
								// The baseline change is made on a copy, so the codec info's own
								// config array is not modified.
								byte[] videoConfigbaseline = new byte[videoConfig.length];
								System.arraycopy(videoConfig, 0, videoConfigbaseline, 0, videoConfigbaseline.length);
								// Only bytes 1 and 3 are overwritten. Byte 2 keeps its original
								// value.
								videoConfigbaseline[1] = (byte) 0x42;
								videoConfigbaseline[3] = (byte) 0x1e;
								videoConfig = videoConfigbaseline;
							}

							// Hex-encodes three bytes starting at index 1. For example, a config
							// beginning 1, 0x64, 0x00, 0x1F encodes 64 00 1F, and with the
							// baseline option 42 00 1E.
							codecs = Base64.subSequence(47, "") + BufferUtils.encodeHexString(videoConfig, 1, 3);
						}
					}
					if (codecs == null)
					{
						if (useBaselineCodecStrings)
						{
							codecs = Base64.subSequence(-10, "");
						}
						else
						{
							int level = codecInfoVideo.getVideoLevel();
							int profile = codecInfoVideo.getVideoProfile();
							// Without a usable mode-2 config, this uses profile and level from the
							// codec info, and only when both are positive.
							if (level > 0 && profile > 0)
								codecs = Base64.subSequence(67, "") + profile + "." + level;
						}
					}
					break;
				}
			}
		}
		return codecs;
	}
}
