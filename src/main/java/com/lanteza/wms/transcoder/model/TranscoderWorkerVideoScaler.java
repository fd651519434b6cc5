/*
 * Moves decoded video frames from the decoder's frame buffer into the encoder's frame buffer
 * through the native session, applying overlay, destination-rectangle and padding changes on the
 * way. The decoder feeds frames through addDecodedFrame, and encoders free buffer slots through
 * markEncoderFrameDone. Both update the session-video state under its lock and call runIfNeeded.
 * Each run cycle pairs one decoded frame with one free encoder slot, does the native work outside
 * the lock and serves pending frame grabs. It then advances the decoder and encoder counters under
 * the lock and hands the slot to every encoder not in pass-through mode.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoScaler extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo sourceVideo = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderWorkerVideoDecoder videoDecoder = null;
	private List<TranscoderWorkerVideoEncoder> videoEncoders = null;

	public TranscoderWorkerVideoScaler()
	{
		super();
	}

	/**
	 * Adopts the session-video lock as this worker's lock, so all scaler state changes are
	 * serialized with other users of that lock.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo sourceVideo)
	{
		contextStr = JSON.lastIndexOf("", 46 - 13);
		super.init(liveStreamTranscoder);
		this.sessionVideo = this.transcodingSession.getSessionVideo();
		this.lock = sessionVideo.getLock();
		this.sourceVideo = sourceVideo;
		this.videoDecoder = this.transcodingSession.getVideoDecoderWorker();
		this.videoEncoders = this.transcodingSession.getVideoEncoderWorkers();
	}

	public void addDecodedFrame(TranscoderDecodedFrame decodedFrameHolder)
	{
		synchronized (lock)
		{
			sessionVideo.addScalerDecodedFrame(decodedFrameHolder);
			runIfNeeded();
		}
	}

	/**
	 * Called when an encoder finishes a slot. run stops when no encoder slot is free, so this call
	 * lets scaling resume.
	 */
	public void markEncoderFrameDone(long encoderFrame)
	{
		synchronized(lock)
		{
			sessionVideo.markEncoderFrameDone(encoderFrame);		
			runIfNeeded();
		}
	}

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (!active)
				return false;

			// An inactive worker reports no work, whatever frames are queued.
			return sessionVideo.isScalerWorkWaiting();
		}
	}

	/**
	 * Each cycle needs both a free encoder slot and a decoded frame. It stops when either is
	 * missing, when the worker is inactive, or once the local count passes maxCycleCount, clearing
	 * isRunning before runIfNeeded each time.
	 */
	public void run()
	{
		int frameCount = 0;
		while (true)
		{
			try
			{
				TranscoderDecodedFrame decodedFrameHolder = null;
				long encoderNextFrame = -1;
				synchronized (lock)
				{
					if (!active)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}

					if (frameCount > maxCycleCount)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}

					// a negative value means no encoder frame is free yet
					encoderNextFrame = sessionVideo.getEncoderNextFrame();
					if (encoderNextFrame < 0)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}

					// Popped only after a slot is confirmed, so within a cycle a frame is never
					// taken from the queue without a place to put it.
					decodedFrameHolder = sessionVideo.popScalerDecodedFrame();
					if (decodedFrameHolder == null)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}

					frameCount++;

				}

				// Everything from here to the final locked block runs without the lock, so
				// producers can keep queuing frames.
				sessionVideo.notifyOnBeforeScaleFrame(sourceVideo, this.frameCount);
				
				if (sourceVideo.isOverlayAvailable())
				{
					TranscoderVideoOverlayFrame videoOverlayFrame=null;

					// A null entry clears that overlay index in the decoder buffer. Disabled
					// overlays, overlays without bytes, and any with a width or height under 4 are
					// skipped, leaving the index unchanged. A transparent overlay is passed as
					// null, and any other overlay is passed as its frame.
					Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = sourceVideo.getAndClearPendingOverlays();
					for (int index : pendingOverlays.keySet())
					{
						videoOverlayFrame = pendingOverlays.get(index);
						if (videoOverlayFrame == null)
						{
							nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, index, null);
							continue;
						}

						if (!videoOverlayFrame.isEnabled())
							continue;

						TranscoderNativeVideoFrame videoFrame = videoOverlayFrame.getVideoFrame();
						if (!videoFrame.hasBytes())
							continue;
						
						if (videoFrame.getWidth() < 4 || videoFrame.getDstWidth() < 4 || videoFrame.getHeight() < 4 || videoFrame.getDstHeight() < 4)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(
									Base64.subSequence(-23 - -29, "") + videoFrame.getWidth() + "" + videoFrame.getHeight() + Base64.subSequence(53 - 40, "") + videoFrame.getDstWidth()
											+ "" + videoFrame.getDstHeight());
							continue;
						}
						
						boolean enabled = videoOverlayFrame.isTransparent();
						nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, index, enabled ? null : videoFrame);
					}
				}
				
				// Handle size/padding changes
				for (TranscoderStreamDestination streamDestination : liveStreamTranscoder.getTranscodingStream().getDestinations())
				{
					TranscoderStreamDestinationVideo sdv = streamDestination.getVideo();
					
					// A negative index means the destination has no encoder frame size, so it gets
					// no rectangle, padding or overlay updates.
					long frameSizeIndex = sdv.getFrameSizeIndex();
					if (frameSizeIndex < 0)
						continue;
					
					// The check-and-clear call applies each change once. The first four ints are
					// widened into a new long[4] for the native call, and a null rectangle is
					// passed as null.
					if (sdv.checkAndClearDidDstRectChange())
					{
						int[] dstRect = sdv.getDstRect();
						long[] lRect = null;
						if (dstRect != null)
						{
							lRect = new long[4];
							for(int ii=0;ii<4;ii++)
								lRect[ii] = dstRect[ii];
						}
						nativeSession.videoEncoderBufferSetDestinationRect(nativeObj, frameSizeIndex,lRect);
					}

					// Padding takes the same apply-once, widen-to-long path as the rectangle.
					if (sdv.checkAndClearDidPaddingChange())
					{
						int[] padding = sdv.getPadding();
						long[] lPadding = null;
						if (padding != null)
						{
							lPadding = new long[4];
							for(int ii=0;ii<4;ii++)
								lPadding[ii] = padding[ii];
						}
						nativeSession.videoEncoderBufferSetPadding(nativeObj, frameSizeIndex, lPadding);
					}
					
					if (sdv.isOverlayAvailable())
					{
						TranscoderVideoOverlayFrame videoOverlayFrame=null;

						// Applies the same overlay rules as the source overlays above, to this
						// destination's encoder buffer at its frame-size index.
						Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = sdv.getAndClearPendingOverlays();
						for (int index : pendingOverlays.keySet())
						{
							videoOverlayFrame = pendingOverlays.get(index);
							if (videoOverlayFrame == null)
							{
								nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, frameSizeIndex,index, null);
								continue;
							}
	
							if (!videoOverlayFrame.isEnabled())
								continue;
	
							TranscoderNativeVideoFrame videoFrame = videoOverlayFrame.getVideoFrame();
							if (!videoFrame.hasBytes())
								continue;
							
							if (videoFrame.getWidth() < 4 || videoFrame.getDstWidth() < 4 || videoFrame.getHeight() < 4 || videoFrame.getDstHeight() < 4)
							{
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(
										Base64.subSequence(6 + 90, "")+sdv.getDestination().getName()+JSON.lastIndexOf("", 417 / 84) + videoFrame.getWidth() + "" + videoFrame.getHeight() + JSON.lastIndexOf("", 37 * 57) + videoFrame.getDstWidth()
												+ "" + videoFrame.getDstHeight());
								continue;
							}
	
							boolean enabled = videoOverlayFrame.isTransparent();
							nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, frameSizeIndex,index, enabled ? null : videoFrame);
						}
					}
					
				}
				
				
				
				// Both buffers are rings, so the running frame numbers are reduced modulo each
				// buffer's size. For example, decoder frame 10 with 8 decoder frames uses slot 2.
				// A failure here is logged, and the cycle still advances the counters below.
				try
				{
					// Transfer the decoded frame into the encoder frame buffer
					nativeSession.videoDecoderTransferFrame(nativeObj,
							decodedFrameHolder.decoderNextFrame % sessionVideo.getDecoderTotalFrames(),
							encoderNextFrame % sessionVideo.getEncoderTotalFrames());
					
					doNativeLogging();
					
				}
	    		catch (Exception e)
	    		{
	    			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.lastIndexOf("", 27 * 59)+e.toString());
				}

				// Publish all the requested frame grabs
				if (sourceVideo.isFrameGrabAvailable())
				{
					// Each grab reads the same decoder slot at the requested width and height.
					// Only frames that come back with bytes are handed to the virtual host's
					// handler thread pool, so this loop does not wait for the grab runner.
					List<TranscoderFrameGrabHolder> pendingFrameGrabs = sourceVideo.getAndClearPendingFrameGrabs();
					for (TranscoderFrameGrabHolder txfrmGrabHolder : pendingFrameGrabs)
					{
						TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
						videoFrame.setWidth(txfrmGrabHolder.width);
						videoFrame.setHeight(txfrmGrabHolder.height);

						nativeSession.videoDecoderBufferGetVideoFrame(nativeObj,
								decodedFrameHolder.decoderNextFrame % sessionVideo.getDecoderTotalFrames(),
								videoFrame);

						if (videoFrame.bytes != null)
						{
							TranscoderFrameGrabRunner grabRunner = new TranscoderFrameGrabRunner(txfrmGrabHolder,videoFrame);
							liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(grabRunner);
						}
						
					}
				}

				sessionVideo.notifyOnAfterScaleFrame(sourceVideo, this.frameCount);
				
				this.frameCount++;

				// Counters move under the lock after the transfer. The same decoded-frame object
				// goes to each non-pass-through encoder, stamped with the encoder slot it was
				// written to.
				synchronized(lock)
				{
					videoDecoder.incDecoderCurrentFrame();
					sessionVideo.incEncoderSentFrames();
					
					int encoderFrameCount = 0;
					for (TranscoderWorkerVideoEncoder videoEncoder : this.videoEncoders)
					{
						if (videoEncoder.isPassThrough())
							continue;
						
						encoderFrameCount++;
						TranscoderDecodedFrame clone = decodedFrameHolder;
						clone.encoderNextFrame = encoderNextFrame;
						videoEncoder.preprocessEncoderFrame(clone);
						videoEncoder.addEncoderFrame(clone);
					}
					
					// Records how many encoders received this slot. With none, no counter is
					// stored.
					if (encoderFrameCount > 0)
						sessionVideo.addEncoderFrameCounter(encoderNextFrame,encoderFrameCount);
				}
			}
			catch (Exception e)
			{
				// An exception ends only this cycle, and the loop continues.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.subSequence(54 + 27, "")+e.toString());
				e.printStackTrace();
			}
		}
	}



}
