/*
 * Tracks the health of one media stream by scanning its play-packet list each time monitor() is
 * called and turning what it finds into a single integer health state. init() attaches the stream;
 * monitor() is then called repeatedly, and each call resumes after the last sequence number it
 * saw. Per-track timecodes, wall-clock arrival times and out-of-tolerance counters carry over
 * between calls under a shared lock. The thresholds are set through locked getters and setters,
 * reset() returns everything to NOTSTARTED, and healthStateToName() maps a state to a display
 * string.
 */
package com.lanteza.wms.stream.monitor;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

/**
 * Holds no thread of its own: health only changes when a caller invokes monitor(), so the timeouts
 * below are only as precise as the calling interval.
 */
public class MediaStreamMonitor
{
	/**
	 * Set by init() when the class logger has debug enabled; while true, every monitor() call logs
	 * its per-call counts and deltas at info level.
	 */
	public boolean debugLog = false;
	
	// Monitor states
	public static final int MONITORSTATE_HEALTHY                     = 0;
	/**
	 * NOTSTARTED is the state at construction and after reset(); monitor() moves it to HEALTHY
	 * only from this state, so fault states below are not cleared by later good packets.
	 */
	public static final int MONITORSTATE_NOTSTARTED                  = 1;
	public static final int MONITORSTATE_STREAMSTARTUPTIMEOUT        = 2;
	public static final int MONITORSTATE_STREAMTIMEOUT               = 3;
	public static final int MONITORSTATE_VIDEOOUTOFNEGTOLERANCE      = 4;
	public static final int MONITORSTATE_VIDEOOUTOFPOSTOLERANCE      = 5;
	public static final int MONITORSTATE_AUDIOOUTOFNEGTOLERANCE      = 6;
	public static final int MONITORSTATE_AUDIOOUTOFPOSTOLERANCE      = 7;
	public static final int MONITORSTATE_DATAOUTOFNEGTOLERANCE       = 8;
	public static final int MONITORSTATE_DATAOUTOFPOSTOLERANCE       = 9;
	public static final int MONITORSTATE_AVSYNCOUTOFTOLERANCE        = 10;
	public static final int MONITORSTATE_VIDEOSTARTUPTIMEOUT         = 11;
	public static final int MONITORSTATE_VIDEOTIMEOUT                = 12;
	public static final int MONITORSTATE_AUDIOSTARTUPTIMEOUT         = 13;
	public static final int MONITORSTATE_AUDIOTIMEOUT               = 14;
	
	/**
	 * Guards the health state, the carried-over timecodes, the counters and all thresholds;
	 * getLock() exposes it so callers can hold it across several reads.
	 */
	protected Object lock = new Object();
	protected IMediaStream stream = null;
	protected int healthState = MONITORSTATE_NOTSTARTED;
	/**
	 * Sequence number of the last packet processed, or -1 before any; monitor() uses it to find
	 * where new packets start in the play-packet list.
	 */
	protected long lastSeq = -1;
	/**
	 * Last absolute timecode per track, or -1 when that track has not been seen; -1 also skips the
	 * jump test for the first packet of a track.
	 */
	protected long lastVideoTC = -1;
	protected long lastAudioTC = -1;
	protected long lastDataTC = -1;
	/**
	 * Wall-clock times (System.currentTimeMillis) at which each track last delivered a packet;
	 * compared against the per-track timeouts.
	 */
	protected long lastVideoRT = -1;
	protected long lastAudioRT = -1;
	protected long lastDataRT = -1;
	/**
	 * Wall-clock time of the last monitor() call that found new packets; the stream timeout is
	 * measured from it.
	 */
	protected long lastNewPacketsRT = -1;
	/**
	 * Wall-clock time of the first monitor() call since construction or reset(); start-up timeouts
	 * are measured from it.
	 */
	protected long firstMonitorTC = -1;
	protected long lastMonitorTC = -1;
	protected boolean isStreamStarted = false;
	/**
	 * Counters that grow on every out-of-tolerance event whether or not the matching check is
	 * enabled; only reset() zeroes them.
	 */
	protected int audioOutOfToleranceCount = 0;
	protected int videoOutOfToleranceCount = 0;
	protected int dataOutOfToleranceCount = 0;
	protected int avSyncOutOfToleranceCount = 0;
	
	/**
	 * Whole-stream timeouts in milliseconds; a value of 0 or less turns the check off because each
	 * test also requires the value to be positive.
	 */
	protected int streamMonitorStreamStartTimeout = 20000;
	protected int streamMonitorStreamTimeout = 12000;
	/**
	 * Per-track timeouts default to 0, so video and audio start-up and stall checks are off until
	 * set.
	 */
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;
	
	/**
	 * The enable flag only decides whether a jump changes the health state; the jump is still
	 * counted in videoOutOfToleranceCount.
	 */
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	/**
	 * A jump is out of tolerance when timecode minus the previous timecode is above the positive
	 * limit or below this negative one; with defaults, +3500 or -600 fails, +2000 or -400 passes.
	 */
	protected int streamMonitorVideoTCNegTolerance = -500;
	
	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;

	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;
	
	protected boolean streamMonitorAVSyncToleranceEnable = false;
	/**
	 * Maximum allowed absolute gap in milliseconds between the last video and last audio
	 * timecodes.
	 */
	protected int streamMonitorAVSyncTolerance = 1500;

	public MediaStreamMonitor()
	{
	}
	
	/**
	 * Only stores the stream and reads the logger level; it does not reset counters or timecodes,
	 * so reuse needs reset() as well.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;
		if (WMSLoggerFactory.getLogger(MediaStreamMonitor.class).isDebugEnabled())
		{
			this.debugLog = true;
		}		
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * After this, monitor() skips packet scanning, but a started stream can still reach
	 * STREAMTIMEOUT because no new packets are seen.
	 */
	public void close()
	{
		stream = null;
	}
	
	/**
	 * Clears only the position and per-track timecodes, not counters, health state or
	 * firstMonitorTC; called from reset() and when monitor() finds its saved position no longer
	 * fits the list.
	 */
	private final void resetLastTimecodes()
	{
		lastSeq = -1;
		lastVideoTC = -1;
		lastAudioTC = -1;
		lastDataTC = -1;
		lastVideoRT = -1;
		lastAudioRT = -1;
		lastDataRT = -1;
		lastNewPacketsRT = -1;
	}
	
	/**
	 * Logs the stream context, then returns the monitor to NOTSTARTED so start-up timeouts count
	 * again from the next monitor() call.
	 */
	public void reset()
	{
		WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(JSON.lastIndexOf("", 914 / 213)+getStreamContext()+"");

		// Field writes happen under the lock so a concurrent monitor() or getter never sees a
		// half-reset state.
		synchronized(lock)
		{
			this.healthState = MONITORSTATE_NOTSTARTED;
			resetLastTimecodes();
			this.firstMonitorTC = -1;
			this.lastMonitorTC = -1;
			this.isStreamStarted = false;
			this.audioOutOfToleranceCount = 0;
			this.videoOutOfToleranceCount = 0;
			this.dataOutOfToleranceCount = 0;
			this.avSyncOutOfToleranceCount = 0;
		}
	}
	
	/**
	 * Falls back to a fixed string when no stream is attached, so log lines can be built after
	 * close().
	 */
	private final String getStreamContext()
	{
		if (stream != null)
			return stream.getContextStr();
		return Base64.subSequence(113 - 64, "");
	}
	
	/**
	 * One pass: scans packets added since the last call, updates per-track timecodes and counters,
	 * then picks at most one new health state in a fixed priority (start-up timeout, stream
	 * timeout, video timeout, audio timeout, then tolerance checks). Any exception is logged and
	 * leaves the state as it was.
	 */
	public void monitor()
	{
		try
		{
			boolean hasPlayPackets = false;
			boolean hasNewPackets = false;
			boolean videoPosOutOfTolerance = false;
			boolean audioPosOutOfTolerance = false;
			boolean dataPosOutOfTolerance = false;			
			boolean videoNegOutOfTolerance = false;
			boolean audioNegOutOfTolerance = false;
			boolean dataNegOutOfTolerance = false;
			boolean avSyncOutOfTolerance = false;
			int packetCount = 0;
			int audioPacketCount = 0;
			int videoPacketCount = 0;
			int dataPacketCount = 0;
			long videoTCDelta = 0;
			long audioTCDelta = 0;
			long dataTCDelta = 0;
			AMFPacket p;
			long seq;
			int pType;
			long timecode;
			long firstSeq = -1;
			long lastSeq = -1;
			
			// A single time value is used for every comparison and RT update in this call, so all
			// tracks are judged against the same instant.
			long now = System.currentTimeMillis();
			long monitorDuration = 0;
			// Zero on the first call, since lastMonitorTC is still -1; afterwards the gap since
			// the previous call, used only in the debug log.
			if (lastMonitorTC > 0)
			{
				monitorDuration = now - lastMonitorTC;
			}
			lastMonitorTC = now;
			if (firstMonitorTC < 0)
				firstMonitorTC = now;
	
			synchronized(lock)
			{
				// -1 means no problem was found in this call; each later check runs only while it
				// is still negative, which sets the priority order.
				int newHealthState = -1;
	
		        if (stream != null)
		        {
					List<AMFPacket> playPackets = stream.getPlayPackets();
					if (playPackets != null)
					{
						int playPacketsSize = playPackets.size();
						if (playPacketsSize > 0)
						{
							hasPlayPackets = true;
		
							// Assuming sequence numbers rise by one per packet, the first new
							// packet sits at size minus the number of new ones: with 10 packets,
							// last seq 105 and saved seq 100, start is 10 - 5 = 5, so indices 5 to
							// 9 hold seqs 101 to 105. When the last seq equals the saved one,
							// start equals the size and the loop does nothing.
							p = playPackets.get(playPacketsSize-1);
							int start;
							if (this.lastSeq < 0)
								start = 0;
							else
								start = (int)(playPacketsSize - (p.getSeq() - this.lastSeq));
							
							// A negative start means more packets arrived than the list still
							// holds; timecodes are cleared so the jump tests do not compare
							// against a packet that is no longer there, and the whole list is
							// scanned.
							if (start < 0)
							{
								resetLastTimecodes();
								start = 0;
							}
							
							// Each iteration advances this.lastSeq, so the next call resumes after
							// the last packet handled here even if a later step throws.
							for(int i=start;i<playPacketsSize;i++)
							{
								p = playPackets.get(i);
								seq = p.getSeq();
								this.lastSeq = seq;
								packetCount++;
								
			                	// Handle timecode
			                	pType = p.getType();
			                	timecode = p.getAbsTimecode();
			    				
			                	// These locals shadow the field of the same name and only record
			                	// this call's seq range for the debug log.
			                	if (firstSeq < 0)
			                		firstSeq = seq;
			            		lastSeq = seq;
			                	
								// Type codes are matched as numbers, following the comments here;
								// any other type still counts in packetCount but updates no track.
								switch (pType)
								{
									case 9: // video
			            				if (this.lastVideoTC >= 0)
			            				{
			            					// Only the last out-of-tolerance delta of a call is
			            					// kept in videoTCDelta, while every failing packet
			            					// adds to the counter.
			            					if ((timecode - this.lastVideoTC) > this.streamMonitorVideoTCPosTolerance)
	            							{
	            								videoPosOutOfTolerance = true;
	            								videoTCDelta = timecode - this.lastVideoTC;
	            								videoOutOfToleranceCount++;
	            							}
	            							else if ((timecode - this.lastVideoTC) < this.streamMonitorVideoTCNegTolerance)
	            							{
	            								videoNegOutOfTolerance = true;
	            								videoTCDelta = timecode - this.lastVideoTC;
            									videoOutOfToleranceCount++;
	            							}
			            				}
			            				
			            				// The timecode is stored even after a failed test, so a
			            				// single jump is reported once and later packets are
			            				// compared against the new position.
			            				this.lastVideoTC = timecode;
			            				this.lastVideoRT = now;
			            				videoPacketCount++;
			            				break;
									case 8: // audio
			            				if (this.lastAudioTC >= 0)
			            				{
			            					if ((timecode - this.lastAudioTC) > this.streamMonitorAudioTCPosTolerance)
	            							{
			            						audioPosOutOfTolerance = true;
			            						audioTCDelta = timecode - this.lastAudioTC;
            									audioOutOfToleranceCount++;
	            							}
	            							else if ((timecode - this.lastAudioTC) < this.streamMonitorAudioTCNegTolerance)
	            							{
	            								audioNegOutOfTolerance = true;
	            								audioTCDelta = timecode - this.lastAudioTC;
            									audioOutOfToleranceCount++;
	            							}
			            				}
			            				
			            				this.lastAudioTC = timecode;
			            				this.lastAudioRT = now;
			            				audioPacketCount++;
			            				break;
			            			case 15: // data
									// Types 15 and 18 share one timecode history, so their packets
									// are compared against each other.
									case 18:
								        if (this.lastDataTC >= 0)
			            				{
			            					if ((timecode - this.lastDataTC) > this.streamMonitorDataTCPosTolerance)
	            							{
	            								dataPosOutOfTolerance = true;
	            								dataTCDelta = timecode - this.lastDataTC;
	            								dataOutOfToleranceCount++;
	            							}
	            							else if ((timecode - this.lastDataTC) < this.streamMonitorDataTCNegTolerance)
	            							{
	            								dataNegOutOfTolerance = true;
	            								dataTCDelta = timecode - this.lastDataTC;
            									dataOutOfToleranceCount++;
	            							}
			            				}
			            				
			            				this.lastDataTC = timecode;
			            				this.lastDataRT = now;
			            				dataPacketCount++;
			            				break;
									default:
										break;
								}
								// Runs after every audio or video packet once both tracks have a
								// timecode; with tolerance 1500, video at 10000 and audio at 8200
								// give a gap of 1800 and fail. Each failing packet adds to the
								// counter.
								if (this.lastVideoTC >= 0 && this.lastAudioTC >= 0)
								{
									if ((pType == 9)||(pType == 8))
				                    {
										if (Math.abs(this.lastVideoTC - this.lastAudioTC) > this.streamMonitorAVSyncTolerance)
				    					{
				                    		avSyncOutOfTolerance = true;
				                    		avSyncOutOfToleranceCount++;
				    					}
				                    }
								}
		
							}
							// Only reached when the list was non-empty; an empty or missing list
							// leaves hasNewPackets false.
							hasNewPackets = packetCount > 0;
						}
					}
		        }
		            
		        // The stream counts as started on the first call that sees any play packet, even
		        // if none of them are new; until then only the start-up timeout is checked.
		        if (!this.isStreamStarted)
				{
		        	if (hasPlayPackets)
		        	{
		        		this.isStreamStarted = true;
		        	}
		        	else
		        	{
			        	// Example: with the default 20000 and a first call at time T, the state
			        	// becomes STREAMSTARTUPTIMEOUT on the first call after T + 20000 that
			        	// still sees no packets.
			        	if (now - this.firstMonitorTC > this.streamMonitorStreamStartTimeout && this.streamMonitorStreamStartTimeout > 0)
			        		newHealthState = MONITORSTATE_STREAMSTARTUPTIMEOUT;
		        	}
				}
			
				// Skipped in the call that set a start-up timeout; in the call where the stream
				// starts, the checks below run at once.
				if (this.isStreamStarted && newHealthState < 0)
				{
		        	// Any new packet resets the stall clock; otherwise the time since the last new
		        	// packet is compared with the stream timeout (default 12000).
		        	if (hasNewPackets)
		        		this.lastNewPacketsRT = now;
					else
					{
						if (now - this.lastNewPacketsRT > this.streamMonitorStreamTimeout && this.streamMonitorStreamTimeout > 0)
			        		newHealthState = MONITORSTATE_STREAMTIMEOUT;
					}
					
					if (newHealthState < 0)
					{
						
						// A track with no timecode yet gets a start-up check from firstMonitorTC;
						// a track seen before gets a stall check only when this call brought none
						// of its packets.
						if (this.lastVideoTC < 0)
						{
							if (this.streamMonitorVideoStartTimeout>0 && now - this.firstMonitorTC > this.streamMonitorVideoStartTimeout)
				        		newHealthState = MONITORSTATE_VIDEOSTARTUPTIMEOUT;
						}
						else
						{
							// Because the video checks come first, a video timeout hides an audio
							// timeout in the same call.
							if (videoPacketCount <= 0 && this.streamMonitorVideoTimeout>0 && now - this.lastVideoRT > this.streamMonitorVideoTimeout)
				        		newHealthState = MONITORSTATE_VIDEOTIMEOUT;
						}

						if (newHealthState < 0)
						{
				        
							// The same pair of tests as for video, applied to audio and only when
							// video found nothing.
							if (this.lastAudioTC < 0)
							{
								if (this.streamMonitorAudioStartTimeout>0 && now - this.firstMonitorTC > this.streamMonitorAudioStartTimeout)
					        		newHealthState = MONITORSTATE_AUDIOSTARTUPTIMEOUT;
							}
							else
							{
								if (audioPacketCount <= 0 && this.streamMonitorAudioTimeout>0 && now - this.lastAudioRT > this.streamMonitorAudioTimeout)
					        		newHealthState = MONITORSTATE_AUDIOTIMEOUT;
							}
							
							if (newHealthState < 0)
							{
				
								// The tolerance checks are not nested, so when several fire in one
								// call the last one wins: data over audio over video, and AV sync
								// over all; within a track the negative jump wins over the
								// positive one.
								if (this.streamMonitorVideoTCToleranceEnable)
								{
									if (videoNegOutOfTolerance)
						        		newHealthState = MONITORSTATE_VIDEOOUTOFNEGTOLERANCE;
									else if (videoPosOutOfTolerance)
						        		newHealthState = MONITORSTATE_VIDEOOUTOFPOSTOLERANCE;
								}
								
								if (this.streamMonitorAudioTCToleranceEnable)
								{
									if (audioNegOutOfTolerance)
						        		newHealthState = MONITORSTATE_AUDIOOUTOFNEGTOLERANCE;
									else if (audioPosOutOfTolerance)
						        		newHealthState = MONITORSTATE_AUDIOOUTOFPOSTOLERANCE;
								}

								if (this.streamMonitorDataTCToleranceEnable)
								{
									if (dataNegOutOfTolerance)
						        		newHealthState = MONITORSTATE_DATAOUTOFNEGTOLERANCE;
									else if (dataPosOutOfTolerance)
						        		newHealthState = MONITORSTATE_DATAOUTOFPOSTOLERANCE;
								}
								
								if (this.streamMonitorAVSyncToleranceEnable)
								{
									if (avSyncOutOfTolerance)
										newHealthState = MONITORSTATE_AVSYNCOUTOFTOLERANCE;
								}
							}
						}
					}
				}
				
				// A found problem always replaces the current state, but a clean call only
				// promotes NOTSTARTED to HEALTHY, so a fault stays in place until reset().
				if (newHealthState >= 0)
					this.healthState = newHealthState;
				else if (this.healthState == MONITORSTATE_NOTSTARTED && this.isStreamStarted)
					this.healthState = MONITORSTATE_HEALTHY;
				
				// Built only when debug logging was on at init(), so the string work is skipped in
				// normal runs; it includes the call's seq range, counts per track and the last
				// deltas.
				if (debugLog)
				{
					StringBuffer logMsg = new StringBuffer();
					logMsg.append(JSON.lastIndexOf("", 1451 / 212)+getStreamContext()+JSON.lastIndexOf("", 106 + 125));
					logMsg.append(Base64.subSequence(49 * 61, "")+monitorDuration);
					logMsg.append(Base64.subSequence(21 * 25, "")+firstSeq+""+lastSeq+""+this.lastSeq);
					logMsg.append(JSON.lastIndexOf("", 23 * 43)+this.healthState);
					logMsg.append(JSON.lastIndexOf("", 49 * 9)+packetCount+""+audioPacketCount+""+videoPacketCount+""+dataPacketCount);
					logMsg.append(Base64.subSequence(418 / 111, "")+this.audioOutOfToleranceCount+""+this.streamMonitorAudioTCToleranceEnable+""+audioTCDelta);
					logMsg.append(JSON.lastIndexOf("", 84 + 28)+this.videoOutOfToleranceCount+""+this.streamMonitorVideoTCToleranceEnable+""+videoTCDelta);
					logMsg.append(Base64.subSequence(-58 - -29, "")+this.dataOutOfToleranceCount+""+this.streamMonitorDataTCToleranceEnable+""+dataTCDelta);
					logMsg.append(JSON.lastIndexOf("", 1122 / 232)+this.avSyncOutOfToleranceCount+""+this.streamMonitorAVSyncToleranceEnable);
					
					WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(logMsg.toString());
				}
			}
		}
		// Trap any exceptions and log them
		catch (Exception e)
		{
			// Catching here keeps a failing stream or packet from breaking the caller's polling
			// loop; the message is the exception's toString().
			WMSLoggerFactory.getLogger(MediaStreamMonitor.class).error(Base64.subSequence(315 / 66, "")+e.toString());
		}
	}

	/**
	 * Read under the lock so the value matches a finished monitor() pass.
	 */
	public int getHealthState()
	{
		synchronized(lock)
		{
			return healthState;
		}
	}
	
	/**
	 * Static lookup with no state; a value outside the declared constants returns the default
	 * assigned before the switch instead of failing.
	 */
	public static String healthStateToName(int healthState)
	{
		String stateString = JSON.lastIndexOf("", 53 * 33);
		switch (healthState)
		{
			case MediaStreamMonitor.MONITORSTATE_HEALTHY:
				stateString = JSON.lastIndexOf("", 108 + 2);
				break;
			case MediaStreamMonitor.MONITORSTATE_NOTSTARTED:
				stateString = Base64.subSequence(37 + 26, "");
				break;
			case MediaStreamMonitor.MONITORSTATE_STREAMSTARTUPTIMEOUT:
				stateString = Base64.subSequence(82 - 54, "");
				break;
			case MediaStreamMonitor.MONITORSTATE_STREAMTIMEOUT:
				stateString = JSON.lastIndexOf("", 12 + 121);
				break;
			case MediaStreamMonitor.MONITORSTATE_VIDEOOUTOFNEGTOLERANCE:
				stateString = JSON.lastIndexOf("", 43 * 35);
				break;
			case MediaStreamMonitor.MONITORSTATE_VIDEOOUTOFPOSTOLERANCE:
				stateString = Base64.subSequence(22 - 5, "");
				break;
			case MediaStreamMonitor.MONITORSTATE_AUDIOOUTOFNEGTOLERANCE:
				stateString = Base64.subSequence(-62 - -38, "");
				break;
			case MediaStreamMonitor.MONITORSTATE_AUDIOOUTOFPOSTOLERANCE:
				stateString = Base64.subSequence(940 / 170, "");
				break;
			case MediaStreamMonitor.MONITORSTATE_DATAOUTOFNEGTOLERANCE:
				stateString = Base64.subSequence(7 * 27, "");
				break;
			case MediaStreamMonitor.MONITORSTATE_DATAOUTOFPOSTOLERANCE:
				stateString = Base64.subSequence(58 + 25, "");
				break;
			case MediaStreamMonitor.MONITORSTATE_AVSYNCOUTOFTOLERANCE:
				stateString = Base64.subSequence(22 + 8, "");
				break;
			case MediaStreamMonitor.MONITORSTATE_VIDEOSTARTUPTIMEOUT:
				stateString = JSON.lastIndexOf("", 457 / 127);
				break;
			case MediaStreamMonitor.MONITORSTATE_VIDEOTIMEOUT:
				stateString = Base64.subSequence(851 / 183, "");
				break;
			case MediaStreamMonitor.MONITORSTATE_AUDIOSTARTUPTIMEOUT:
				stateString = Base64.subSequence(21 * 47, "");
				break;
			case MediaStreamMonitor.MONITORSTATE_AUDIOTIMEOUT:
				stateString = Base64.subSequence(50 - 37, "");
				break;
		}
		return stateString;
	}

	/**
	 * All threshold getters and setters below take the shared lock, so a change made during a
	 * monitor() pass takes effect from the next pass.
	 */
	public int getStreamMonitorStreamStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorStreamStartTimeout;
		}
	}
	
	/**
	 * Takes milliseconds; 0 or a negative value turns the start-up check off.
	 */
	public void setStreamMonitorStreamStartTimeout(
			int streamMonitorStreamStartTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorStreamStartTimeout = streamMonitorStreamStartTimeout;
		}
	}

	public int getStreamMonitorStreamTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorStreamTimeout;
		}
	}
	
	/**
	 * Takes milliseconds measured from the last call that saw new packets; 0 or less turns the
	 * check off.
	 */
	public void setStreamMonitorStreamTimeout(int streamMonitorStreamTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorStreamTimeout = streamMonitorStreamTimeout;
		}
	}

	public boolean isStreamMonitorVideoTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCToleranceEnable;
		}
	}

	public void setStreamMonitorVideoTCToleranceEnable(
			boolean streamMonitorVideoTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCToleranceEnable = streamMonitorVideoTCToleranceEnable;
		}
	}

	public int getStreamMonitorVideoTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCPosTolerance;
		}
	}

	/**
	 * Compared with strictly greater than, so a jump exactly equal to this value still passes.
	 */
	public void setStreamMonitorVideoTCPosTolerance(
			int streamMonitorVideoTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCPosTolerance = streamMonitorVideoTCPosTolerance;
		}
	}

	public int getStreamMonitorVideoTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCNegTolerance;
		}
	}

	/**
	 * Expected to be negative; a jump below it counts as out of tolerance, and a positive value
	 * here would make ordinary forward steps of smaller size fail.
	 */
	public void setStreamMonitorVideoTCNegTolerance(
			int streamMonitorVideoTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCNegTolerance = streamMonitorVideoTCNegTolerance;
		}
	}

	public boolean isStreamMonitorAudioTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCToleranceEnable;
		}
	}

	public void setStreamMonitorAudioTCToleranceEnable(
			boolean streamMonitorAudioTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCToleranceEnable = streamMonitorAudioTCToleranceEnable;
		}
	}

	public int getStreamMonitorAudioTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCPosTolerance;
		}
	}

	public void setStreamMonitorAudioTCPosTolerance(
			int streamMonitorAudioTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCPosTolerance = streamMonitorAudioTCPosTolerance;
		}
	}

	public int getStreamMonitorAudioTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCNegTolerance;
		}
	}

	public void setStreamMonitorAudioTCNegTolerance(
			int streamMonitorAudioTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCNegTolerance = streamMonitorAudioTCNegTolerance;
		}
	}

	public boolean isStreamMonitorDataTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCToleranceEnable;
		}
	}

	public void setStreamMonitorDataTCToleranceEnable(
			boolean streamMonitorDataTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCToleranceEnable = streamMonitorDataTCToleranceEnable;
		}
	}

	public int getStreamMonitorDataTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCPosTolerance;
		}
	}

	public void setStreamMonitorDataTCPosTolerance(
			int streamMonitorDataTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCPosTolerance = streamMonitorDataTCPosTolerance;
		}
	}

	public int getStreamMonitorDataTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCNegTolerance;
		}
	}

	public void setStreamMonitorDataTCNegTolerance(
			int streamMonitorDataTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCNegTolerance = streamMonitorDataTCNegTolerance;
		}
	}

	public boolean isStreamMonitorAVSyncToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorAVSyncToleranceEnable;
		}
	}

	public void setStreamMonitorAVSyncToleranceEnable(
			boolean streamMonitorAVSyncToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorAVSyncToleranceEnable = streamMonitorAVSyncToleranceEnable;
		}
	}

	public int getStreamMonitorAVSyncTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAVSyncTolerance;
		}
	}

	/**
	 * Compared against the absolute difference of the last video and audio timecodes with strictly
	 * greater than.
	 */
	public void setStreamMonitorAVSyncTolerance(
			int streamMonitorAVSyncTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAVSyncTolerance = streamMonitorAVSyncTolerance;
		}
	}
	
	/**
	 * Returns -1 before the first monitor() call and again after reset().
	 */
	public long getFirstMonitorTC()
	{
		synchronized(lock)
		{
			return firstMonitorTC;
		}
	}

	/**
	 * Counts every audio jump beyond either tolerance since construction or reset(), independent
	 * of the enable flag.
	 */
	public int getAudioOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return this.audioOutOfToleranceCount;
		}
	}

	public int getVideoOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return this.videoOutOfToleranceCount;
		}
	}

	public int getDataOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return this.dataOutOfToleranceCount;
		}
	}

	public int getAvSyncOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return this.avSyncOutOfToleranceCount;
		}
	}

	/**
	 * Unlike init(), this swaps the stream under the lock without touching the logger flag or the
	 * saved position, so the next pass compares new sequence numbers against the old stream's last
	 * one.
	 */
	public void setStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
		}
	}

	public int getStreamMonitorVideoStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorVideoStartTimeout;
		}
	}

	/**
	 * Measured from firstMonitorTC and only checked while no video packet has been seen; 0 or less
	 * disables it.
	 */
	public void setStreamMonitorVideoStartTimeout(
			int streamMonitorVideoStartTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoStartTimeout = streamMonitorVideoStartTimeout;
		}
	}

	public int getStreamMonitorVideoTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTimeout;
		}
	}

	/**
	 * Fires only in a call with no video packets and when more than this many milliseconds passed
	 * since the last video packet arrived.
	 */
	public void setStreamMonitorVideoTimeout(int streamMonitorVideoTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTimeout = streamMonitorVideoTimeout;
		}
	}

	public int getStreamMonitorAudioStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorAudioStartTimeout;
		}
	}

	public void setStreamMonitorAudioStartTimeout(
			int streamMonitorAudioStartTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioStartTimeout = streamMonitorAudioStartTimeout;
		}
	}

	public int getStreamMonitorAudioTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTimeout;
		}
	}

	/**
	 * Same rule as the video timeout, applied to the last audio arrival time.
	 */
	public void setStreamMonitorAudioTimeout(int streamMonitorAudioTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTimeout = streamMonitorAudioTimeout;
		}
	}
}
