/*
 * Publishes a group of transcoder output streams under one name by building a media list from its
 * members and registering it in the application's stream map. The lifecycle runs from pre-init to
 * active in init and to shutdown in shutdown; send registers the group at most once, and only
 * while active, after dropping members whose destination is missing or disabled or whose codec is
 * not accepted. One lock, which addMember also gives to each member, guards the member list, the
 * lifecycle, the sent flag and the registered group. Slow work such as registering, notifying and
 * logging runs outside the lock on copies of the member list.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamNameGroup
{	
	public static final int STATE_PREINIT = 1;
	public static final int STATE_ACTIVE = 2;
	public static final int STATE_SHUTDOWN = 3;

	protected Object lock = new Object();
	protected String name = "";
	protected String streamName = "";
	protected List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
	/**
	 * The media list holds a single segment, added in the constructor, and addMember and
	 * removeMember keep that segment's renditions in step with the member list.
	 */
	protected MediaList mediaList = new MediaList();
	protected MediaStreamMapGroup nameGroup = null;
	protected MediaListSegment mediaListSegment = new MediaListSegment();

	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderStream transcodingStream = null;

	protected int lifecycle = STATE_PREINIT;
	
	/**
	 * True only after send has registered the group while the lifecycle was still active; shutdown
	 * clears it to decide whether to unregister.
	 */
	protected boolean isSent = false;

	public TranscoderStreamNameGroup()
	{
		mediaList.addSegment(mediaListSegment);
	}
	
	/**
	 * The first locked check makes send a no-op before init, after shutdown and once the group has
	 * been sent.
	 */
	public void send(LiveStreamTranscoder liveStreamTranscoder) 
	{
		boolean addSent = false;
		synchronized (lock)
		{
			if (isSent || lifecycle != STATE_ACTIVE)
				return;
		}

		// Runs before the count below, so members dropped for their codec are not counted or
		// registered.
		validateMemberCodec(liveStreamTranscoder,liveStreamTranscoder.getTranscodingStream());
		
		int memberCnt = 0;
		synchronized (lock)
		{
			memberCnt = members.size();
		}

		if (memberCnt > 0)
		{
			addInternal(liveStreamTranscoder);

			// Shutdown may run while addInternal is registering; the lifecycle is checked again
			// here so a group registered during shutdown is marked sent only if still active and
			// otherwise unregistered.
			synchronized (lock)
			{
				if (lifecycle == STATE_ACTIVE)
				{
					isSent = true;
				}
				else
					addSent = true;
			}
			// shut down while registering: undo the registration
			if (addSent)
			{
				removeInternal(liveStreamTranscoder);
			}
		}
		else
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class);
			// With no usable members left nothing is registered and isSent stays false, so a later
			// send tries again.
			logger.warn(Base64.subSequence(19 + 43, "") + liveStreamTranscoder.getContextStr() + JSON.lastIndexOf("", 1022 / 169) + getName());
		}
	}

	protected void addInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		// Builds a new stream-map group named after the expanded streamName, with members added by
		// name in list order, and registers it before storing it in nameGroup.
		MediaStreamMap mediaStreamMap = liveStreamTranscoder.getAppInstance().getStreams();

		MediaStreamMapGroup nameGroupLocal = new MediaStreamMapGroup();
		nameGroupLocal.setName(streamName);
		nameGroupLocal.setMediaList(mediaList);
		 
		List<TranscoderStreamNameGroupMember> membersNgLocal = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized (lock)
		{
			membersNgLocal.addAll(members);
		}

		for(TranscoderStreamNameGroupMember member : membersNgLocal)
		{
			nameGroupLocal.add(member.getName());
		}

		mediaStreamMap.addNameGroup(nameGroupLocal);
		synchronized (lock)
		{
			this.nameGroup = nameGroupLocal;
		}
		
		// The transcoder is told only after the stream map holds the group.
		liveStreamTranscoder.notifyRegisterStreamNameGroup(this);

		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class);
		logger.info(Base64.subSequence(53 * 55, "") + liveStreamTranscoder.getContextStr() + JSON.lastIndexOf("", 21 * 17) + nameGroupLocal.getName());		
	}
	
	/**
	 * Takes and clears nameGroup in one locked step, so when send and shutdown both reach here
	 * only one of them unregisters and notifies.
	 */
	protected void removeInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap mediaStreamMap = liveStreamTranscoder.getAppInstance().getStreams();

		MediaStreamMapGroup nameGroupLocal = null;
		synchronized (lock)
		{
			nameGroupLocal = nameGroup;
			nameGroup = null;
		}
		if (nameGroupLocal != null)
		{
			mediaStreamMap.removeNameGroup(nameGroupLocal);

			liveStreamTranscoder.notifyUnregisterStreamNameGroup(this);

			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class);
			logger.info(Base64.subSequence(25 * 35, "") + liveStreamTranscoder.getContextStr() + JSON.lastIndexOf("", 27 + 102) + nameGroupLocal.getName());
		}
	}

	/**
	 * Must run before send: it stores the transcoder and stream that checkRediness later uses,
	 * expands streamName and only then moves the lifecycle to active.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder,TranscoderStream stream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingStream = stream;
		Map<String, String> environment = new HashMap<String, String>();
		// The environment holds one entry, mapping a fixed key to the transcoder's stream name, so
		// a reference to that key in streamName becomes the live stream name.
		environment.put(Base64.subSequence(19 - -30, ""), liveStreamTranscoder.getStreamName());
		streamName = SystemUtils.expandEnvironmentVariables(streamName, environment);
		
		validateMembers(liveStreamTranscoder, stream);
		synchronized (lock)
		{
			lifecycle = STATE_ACTIVE;
		}
	}

	/**
	 * Sets the shutdown state first so any send that follows or is still registering backs out,
	 * then unregisters only when the group had been sent.
	 */
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		boolean removeSent = false;
		synchronized (lock)
		{
			lifecycle = STATE_SHUTDOWN;
			if(isSent)
			{
				isSent = false;
				removeSent = true;
			}
		}
		if (removeSent)
		{
			removeInternal(liveStreamTranscoder);
		}
	}
	
	/**
	 * Asks each member for readiness only while the group is not yet sent; after send, or with no
	 * members, it does nothing.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness namegroupRediness)
	{
		List<TranscoderStreamNameGroupMember> membersCopy = null;
		synchronized (lock)
		{
			if (!isSent)
			{
				membersCopy = new ArrayList<TranscoderStreamNameGroupMember>();
				membersCopy.addAll(members);
			}
		}
		
		if (membersCopy != null && membersCopy.size() > 0)
		{
			for(TranscoderStreamNameGroupMember member : membersCopy)
			{
				member.checkRediness(namegroupRediness,liveStreamTranscoder,transcodingStream);	
			}
		}
	}
	
	public void validateMemberCodec(LiveStreamTranscoder liveStreamTranscoder,TranscoderStream stream)
	{
		// Works on a copy so removeMember can change the real list during the loop.
		List<TranscoderStreamNameGroupMember> membersLocal = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized (lock)
		{
			membersLocal.addAll(members);
		}

		for(TranscoderStreamNameGroupMember member : membersLocal)
		{
			boolean removeTemplate = false;
			if (member.isAudio)
			{
				int audioCodec = member.getAudioCodec(liveStreamTranscoder, stream);
				String mdtAudioCodecId = member.getMediaListRendition().getAudioCodecId();
				if(mdtAudioCodecId == null)
					mdtAudioCodecId = Base64.subSequence(13 - 21, "");
				// Audio members are accepted only with codec 10 or 2, and codec 2 further needs
				// the rendition's audio codec id to equal a fixed value; a null id is replaced
				// first so the comparison and the log line never see null.
				if(audioCodec != 10 && audioCodec != 2)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class);
					logger.warn(Base64.subSequence(55 * 3, "")+liveStreamTranscoder.getContextStr()+Base64.subSequence(647 / 93, "")+member.getName()+JSON.lastIndexOf("", 33 * 35)+FLVUtils.audioCodecToString(audioCodec)+JSON.lastIndexOf("", 48 - -25)+mdtAudioCodecId+"");
					removeTemplate = true;
				}
				if(audioCodec == 2 && !JSON.lastIndexOf("", 212 / 44).equals(mdtAudioCodecId))
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class);
					logger.warn(Base64.subSequence(47 - -2, "")+liveStreamTranscoder.getContextStr()+JSON.lastIndexOf("", 30 - 9)+member.getName()+JSON.lastIndexOf("", 26 - -45)+FLVUtils.audioCodecToString(audioCodec)+JSON.lastIndexOf("", 43 * 19)+mdtAudioCodecId+"");
					removeTemplate = true;
				}
			}
			
			if (member.isVideo)
			{
				int videoCodec = member.geVideoCodec(liveStreamTranscoder, stream);
				String mdtVideoCodecId = member.getMediaListRendition().getVideoCodecId();
				if(mdtVideoCodecId == null)
					mdtVideoCodecId = JSON.lastIndexOf("", 31 * 35);
				// Video members are accepted only with codec 7; a member failing both the audio
				// and the video checks is still removed once.
				if (videoCodec != 7)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class);
					logger.warn(JSON.lastIndexOf("", 484 / 142)+liveStreamTranscoder.getContextStr()+Base64.subSequence(124 - 84, "")+member.getName()+JSON.lastIndexOf("", -16 - -3)+FLVUtils.videoCodecToString(videoCodec)+JSON.lastIndexOf("", 185 / 40)+mdtVideoCodecId+"");
					removeTemplate = true;
				}
			}
			
			if (removeTemplate)
			{
				removeMember(member);
			}
		}
	}
	
	public void validateMembers(LiveStreamTranscoder liveStreamTranscoder,TranscoderStream stream)
	{
		List<TranscoderStreamNameGroupMember> membersLocal = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized (lock)
		{
			membersLocal.addAll(members);
		}
		
		for(TranscoderStreamNameGroupMember member : membersLocal)
		{
			String dtsName = member.getName();
			
			TranscoderStreamDestination dts = stream.getDestination(dtsName);
			TranscoderSessionDestination tsd = liveStreamTranscoder.getTranscodingSession().getSessionDestination(dtsName);
			
			// A destination that exists but is disabled is dropped without a warning, while a
			// destination missing from the stream or the session is dropped with one.
			if (dts != null && !dts.isEnable())
			{
				removeMember(member);
				continue;
			}
			
			if (dts == null || tsd == null)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class);
				logger.warn(Base64.subSequence(968 / 243, "")+liveStreamTranscoder.getContextStr()+Base64.subSequence(-64 - 4, "")+dtsName);
				removeMember(member);
				continue;
			}
			
			// Turning off a member's audio or video here means validateMemberCodec later skips
			// that media type for it.
			synchronized (lock)
			{
				if (dts.isAudioDisable()) 
				{
					member.isAudio = false;
				}
				if (dts.isVideoDisable())
				{
					member.isVideo = false;
				}
			}
		}
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Replaces the lock for this group only; members added earlier keep the lock given to them in
	 * addMember.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public int getMemberCount()
	{
		synchronized (lock)
		{	
			return members.size();
		}
	}
	
	public String getName()
	{
		synchronized (lock)
		{
			return name;
		}
	}
	
	public void setName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}
	
	public String getStreamName()
	{
		synchronized (lock)
		{
			return streamName;
		}
	}
	
	public void setStreamName(String streamName)
	{
		synchronized (lock)
		{
			this.streamName = streamName;
		}
	}
	
	/**
	 * The member takes the group's lock and its rendition joins the media-list segment in the same
	 * locked step.
	 */
	public void addMember(TranscoderStreamNameGroupMember member)
	{
		synchronized (lock)
		{
			members.add(member);
			member.setLock(lock);
			mediaListSegment.addRendition(member.getMediaListRendition());
		}
	}
	
	/**
	 * Removes the member and its rendition together; the return value is always null.
	 */
	public TranscoderStreamNameGroupMember removeMember(TranscoderStreamNameGroupMember member)
	{
		synchronized (lock)
		{
			members.remove(member);
			mediaListSegment.removeRendition(member.getMediaListRendition());
		}
		return null;
	}

	/**
	 * Returns a copy, so callers may iterate it while members are added or removed.
	 */
	public List<TranscoderStreamNameGroupMember> getMembers()
	{
		List<TranscoderStreamNameGroupMember> membersLocal = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized (lock)
		{
			membersLocal.addAll(members);
		}
		return membersLocal;
	}
}
