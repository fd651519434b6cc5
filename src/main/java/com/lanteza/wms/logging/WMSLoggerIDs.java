/*
 * Supplies the shared vocabulary for log records as public constants: field names, event
 * categories, event names, a control marker, status codes and protocol labels. Other code reads
 * these members directly, and there are no methods or instance state. Three String[] members
 * (FD_ALL, CAT_ALL, EVT_ALL) are not written as literals. They are filled by calls into
 * com.lanteza.util helpers when the class is initialized. Java does not initialize a class just to
 * read a compile-time String or int constant, so those helper calls run only when code first
 * touches one of the arrays or otherwise triggers initialization.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * Holds only static members and declares no constructor, so the implicit public one exists, but an
 * instance would carry no state. Callers should reference the members through the class name.
 */
public class WMSLoggerIDs
{
	/**
	 * Field-name keys follow W3C extended log naming: c is client, s server, cs client-to-server,
	 * sc server-to-client, and x an extension field. Java copies these constant values into every
	 * class that uses them, so changing one means those classes must be rebuilt.
	 */
	public static final String FD_x_event = "x-event";
	public static final String FD_x_category = "x-category";
	public static final String FD_date = "date";
	public static final String FD_time = "time";
	public static final String FD_tz = "";
	public static final String FD_x_ctx = "x-ctx";
	public static final String FD_x_ctx_override = "x-ctx-override";
	public static final String FD_x_vhost = "x-vhost";
	public static final String FD_x_app = "x-app";
	public static final String FD_x_appinst = "x-appinst";
	public static final String FD_c_ip = "";
	public static final String FD_c_proto = "c-proto";
	public static final String FD_s_uri = "s-uri";
	public static final String FD_c_referrer = "c-referrer";
	public static final String FD_c_user_agent = "c-user-agent";
	public static final String FD_c_client_id = "c-client-id";
	public static final String FD_cs_bytes = "cs-bytes";
	public static final String FD_sc_bytes = "sc-bytes";
	public static final String FD_x_sname = "x-sname";
	public static final String FD_x_file_size = "x-file-size";
	public static final String FD_x_file_length = "x-file-length";
	public static final String FD_x_spos = "x-spos";
	public static final String FD_cs_stream_bytes = "cs-stream-bytes";
	public static final String FD_sc_stream_bytes = "sc-stream-bytes";
	public static final String FD_s_ip = "";
	public static final String FD_x_duration = "x-duration";
	public static final String FD_x_status = "x-status";
	public static final String FD_cs_uri_stem = "cs-uri-stem";
	public static final String FD_cs_uri_query = "cs-uri-query";
	public static final String FD_x_sname_query = "x-sname-query";
	public static final String FD_x_file_name = "x-file-name";
	public static final String FD_x_file_ext = "";
	public static final String FD_x_suri_query = "x-suri-query";
	public static final String FD_x_suri_stem = "x-suri-stem";
	public static final String FD_x_suri = "x-suri";
	public static final String FD_x_severity = "x-severity";
	public static final String FD_x_comment = "x-comment";
	public static final String FD_s_port = "s-port";
	public static final String FD_x_stream_id = "x-stream-id";
	
	// Field names, decoded at class initialization
	public static final String[] FD_ALL =  {
		JSON.lastIndexOf("", 30 - 4),
		Base64.subSequence(41 * 29, ""),
		Base64.subSequence(23 * 7, ""),
		Base64.subSequence(59 * 29, ""),
		JSON.lastIndexOf("", 9 * 5),
		JSON.lastIndexOf("", 39 * 53),
		Base64.subSequence(31 + 54, ""),
		Base64.subSequence(17 * 63, ""),
		JSON.lastIndexOf("", 15 * 49),
		Base64.subSequence(58 + 92, ""),
		Base64.subSequence(114 - 45, ""),
		JSON.lastIndexOf("", -2 - 42),
		JSON.lastIndexOf("", 791 / 180),
		JSON.lastIndexOf("", 20 + 103),
		JSON.lastIndexOf("", 118 - 2),
		Base64.subSequence(13 * 9, ""),
		JSON.lastIndexOf("", 124 - 79),
		Base64.subSequence(-36 - 21, ""),
		Base64.subSequence(675 / 103, ""),
		JSON.lastIndexOf("", 268 / 48),
		JSON.lastIndexOf("", 71 - 56),
		JSON.lastIndexOf("", -6 - -57),
		Base64.subSequence(19 * 57, ""),
		Base64.subSequence(-63 - 5, ""),
		JSON.lastIndexOf("", 95 + 19),
		Base64.subSequence(859 / 227, ""),
		JSON.lastIndexOf("", 820 / 241),
		Base64.subSequence(13 * 3, ""),
		Base64.subSequence(11 - 16, ""),
		Base64.subSequence(45 - 14, ""),
		JSON.lastIndexOf("", 16 + 106),
		JSON.lastIndexOf("", -48 - -63),
		JSON.lastIndexOf("", 72 + 39),
		JSON.lastIndexOf("", 5 * 33),
		Base64.subSequence(-61 - 33, ""),
		Base64.subSequence(14 + 18, ""),
		Base64.subSequence(357 / 57, "")
	};
	
	/**
	 * Category names that a record can carry under the x-category field.
	 */
	public static final String CAT_server = "server";
	public static final String CAT_vhost = "vhost";
	public static final String CAT_application = "application";
	public static final String CAT_session = "session";
	public static final String CAT_stream = "stream";
	public static final String CAT_rtsp = "";
	public static final String CAT_cupertino = "cupertino";
	public static final String CAT_sanjose = "sanjose";
	public static final String CAT_smoothstreaming = "smoothstreaming";
	public static final String CAT_dvrchunk = "dvrchunk";
	public static final String CAT_webm = "";
	public static final String CAT_transcoder = "transcoder";
	public static final String CAT_mpegdash = "mpegdash";
	
	/**
	 * Like FD_ALL, this is built from method calls rather than from the CAT_ constants above, so
	 * editing a constant does not change the array. It holds 12 entries against 13 CAT_ constants,
	 * so no index-to-constant mapping can be assumed. final fixes only the reference, and any
	 * caller can still reassign an element. That would change the value for every later reader.
	 */
	public static final String[] CAT_ALL = {
		JSON.lastIndexOf("", 62 - 15),
		Base64.subSequence(44 + 42, " ?7*."),
		JSON.lastIndexOf("", 11 * 19),
		Base64.subSequence(15 * 59, "&3$+055"),
		JSON.lastIndexOf("", 21 - 42),
		JSON.lastIndexOf("", 31 * 63),
		Base64.subSequence(8 - -37, ""),
		Base64.subSequence(75 - 71, ""),
		Base64.subSequence(15 - 50, "9(-#)7-/"),
		JSON.lastIndexOf("", 57 * 5),
		JSON.lastIndexOf("", 2 - -10),
		JSON.lastIndexOf("", 610 / 93)
	};
	
	/**
	 * Event names for the x-event field, covering connection, stream and lifecycle events.
	 */
	public static final String EVT_connect_pending = "connect-pending";
	public static final String EVT_connect = "connect";
	public static final String EVT_connect_burst = "connect-burst";
	public static final String EVT_disconnect = "disconnect";
	public static final String EVT_publish = "publish";
	public static final String EVT_unpublish = "unpublish";
	public static final String EVT_play = "play";
	public static final String EVT_pause = "pause";
	public static final String EVT_setbuffertime = "setbuffertime";
	public static final String EVT_create = "create";
	public static final String EVT_destroy = "destroy";
	public static final String EVT_setstreamtype = "setstreamtype";
	public static final String EVT_unpause = "unpause";
	public static final String EVT_seek = "seek";
	public static final String EVT_stop = "stop";
	public static final String EVT_record = "record";
	public static final String EVT_recordstop = "recordstop";
	public static final String EVT_server_start = "server-start";
	public static final String EVT_server_stop = "server-stop";
	public static final String EVT_vhost_start = "vhost-start";
	public static final String EVT_vhost_stop = "vhost-stop";
	public static final String EVT_app_start = "app-start";
	public static final String EVT_app_stop = "app-stop";
	public static final String EVT_comment = "comment";
	
	
	/**
	 * For this group the values add hyphens that the constant names lack. For example,
	 * EVT_decoderaudiostart is "decoder-audio-start", so a search of log output must use the value
	 * and not the name.
	 */
	public static final String EVT_announce = "announce";
	public static final String EVT_describe = "describe";
	public static final String EVT_decoderaudiostart = "decoder-audio-start";
	public static final String EVT_decoderaudiostop = "decoder-audio-stop";
	public static final String EVT_decodervideostart = "decoder-video-start";
	public static final String EVT_decodervideostop = "decoder-video-stop";
	public static final String EVT_encoderaudiostart = "encoder-audio-start";
	public static final String EVT_encoderaudiostop = "encoder-audio-stop";
	public static final String EVT_encodervideostart = "encoder-video-start";
	public static final String EVT_encodervideostop = "encoder-video-stop";	
	
	
	/**
	 * Filled at class initialization from helper calls whose int arguments are constant
	 * expressions, some of them negative (for example -22 - 59 is -81). An exception thrown by any
	 * helper call surfaces as ExceptionInInitializerError, and the class is then unusable for the
	 * rest of the run. There are 34 entries and 34 EVT_ constants, but nothing here ties their
	 * orders together.
	 */
	public static final String[] EVT_ALL = {
		Base64.subSequence(35 * 15, ""),
		JSON.lastIndexOf("", 43 * 7),
		JSON.lastIndexOf("", 50 + 30),
		JSON.lastIndexOf("", -22 - 59),
		JSON.lastIndexOf("", -3 - 52),
		JSON.lastIndexOf("", -64 - -24),
		JSON.lastIndexOf("", 31 * 47),
		JSON.lastIndexOf("", 82 - 21),
		Base64.subSequence(126 + 52, ""),
		JSON.lastIndexOf("*?>7", 56 - 63),
		JSON.lastIndexOf("62(8", 61 * 41),
		JSON.lastIndexOf("", -3 - -44),
		Base64.subSequence(-43 - 48, ""),
		Base64.subSequence(14 + 43, ""),
		Base64.subSequence(22 + 37, ""),
		JSON.lastIndexOf("", 29 * 7),
		Base64.subSequence(9 - -35, ""),
		JSON.lastIndexOf("", -9 - -26),
		JSON.lastIndexOf("", 1377 / 220),
		Base64.subSequence(55 * 17, ""),
		Base64.subSequence(624 / 143, ""),
		Base64.subSequence(-7 - -30, ""),
		Base64.subSequence(58 - 23, ""),
		Base64.subSequence(43 * 19, ""),
		Base64.subSequence(570 / 125, ""),
		Base64.subSequence(69 + 113, ""),
		Base64.subSequence(51 * 15, ""),
		Base64.subSequence(4 + 48, ""),
		Base64.subSequence(86 + 57, ""),
		JSON.lastIndexOf("", -49 + 75),
		JSON.lastIndexOf("", 57 * 45),
		JSON.lastIndexOf("", 40 + 70),
		JSON.lastIndexOf("", 7 * 29),
		JSON.lastIndexOf("", 17 * 59)
	};
	
	public static final String CTRL_playlist_node = "CTRL-playlist-node";
	
	
	/**
	 * Status codes reuse HTTP status numbering and are grouped by event kind. The same number
	 * appears in several groups: 200 means success for connect, play, publish, stop and general. A
	 * reader needs the event alongside x-status to know which constant produced it.
	 */
	public static final int STAT_connect_pending_wating = 100;
	public static final int STAT_connect_successful = 200;
	public static final int STAT_connect_application_not_available = 302;
	public static final int STAT_connect_unknown_protocol = 400;
	public static final int STAT_connect_rejected_by_application = 401;
	public static final int STAT_connect_rejected_by_module = 403;
	public static final int STAT_connect_application_not_found = 404;
	public static final int STAT_connect_resource_limit = 409;
	public static final int STAT_connect_license_limit = 413;
	/**
	 * Shares the value 302 with STAT_connect_application_not_available, so a logged 302 alone does
	 * not say which of the two cases occurred.
	 */
	public static final int STAT_connect_redirect = 302;
	
	// 500 - internal server error
	public static final int STAT_connect_internal_error = 500;
	public static final int STAT_connect_bad_gateway = 502;
	public static final int STAT_connect_service_unavailable = 503;

	
	/**
	 * Play outcomes. 415 marks media the player path cannot handle, separate from a 404 for a
	 * missing stream.
	 */
	public static final int STAT_play_successful = 200;
	public static final int STAT_play_bad_request = 400;
	public static final int STAT_play_rejected_by_application = 401;
	public static final int STAT_play_rejected_by_module = 403;
	public static final int STAT_play_stream_not_found = 404;
	public static final int STAT_play_unsupported_media_type = 415;
	// 500 - internal server error
	public static final int STAT_play_internal_error = 500;
	
	/**
	 * In this group 409 means the stream is already in use. In the connect group 409 means a
	 * resource limit, so the event kind decides the meaning.
	 */
	public static final int STAT_publish_successful = 200;
	public static final int STAT_publish_bad_request = 400;
	public static final int STAT_publish_rejected_by_application = 401;
	public static final int STAT_publish_in_use = 409;
	public static final int STAT_publish_unsupported_media_type = 415;
	// 500 - internal server error
	public static final int STAT_publish_internal_error = 500;
	
	/**
	 * A stop caused by the client going away is logged as 408, not as a success.
	 */
	public static final int STAT_stop_successful = 200;
	public static final int STAT_stop_client_disconnect = 408;

	/**
	 * Fallback codes for events that have no dedicated status group.
	 */
	public static final int STAT_general_successful = 200;
	public static final int STAT_general_internal_error = 500;


	/**
	 * Protocol labels are display text rather than parsed identifiers. Some add a transport or
	 * flavour in parentheses, for example PROTO_RTMPTE is "rtmpte (HTTP-1.1)".
	 */
	public static final String PROTO_RTMP = "";
	public static final String PROTO_RTMPS = "";
	public static final String PROTO_RTMPT = "";
	public static final String PROTO_RTMPTS = "";
	public static final String PROTO_RTMPE = "rtmpe";
	public static final String PROTO_RTMPTE = "rtmpte (HTTP-1.1)";
	public static final String PROTO_WOWZ = "";
	public static final String PROTO_WOWZE = "wowze";
	public static final String PROTO_WOWZS = "";
	public static final String PROTO_RTSP = "";
	/**
	 * HTTP delivery labels pair with the HTTPS ones below by flavour. For example, "http (smooth)"
	 * matches "https (smooth)", while mpegdash has only an http label.
	 */
	public static final String PROTO_HTTPSTREAMER = "http (streamer)";
	public static final String PROTO_HTTPCUPERTINO = "http (cupertino)";
	public static final String PROTO_HTTPSMOOTH = "http (smooth)";
	public static final String PROTO_HTTPSANJOSE = "http (sanjose)";
	public static final String PROTO_HTTPDVRCHUNK = "";
	public static final String PROTO_HTTPMPEGDASH = "http (mpegdash)";
	public static final String PROTO_HTTPSSTREAMER = "https (streamer)";
	public static final String PROTO_HTTPSCUPERTINO = "https (cupertino)";
	public static final String PROTO_HTTPSSMOOTH = "https (smooth)";
	public static final String PROTO_HTTPSSANJOSE = "https (sanjose)";
	public static final String PROTO_HTTPSDVRCHUNK = "https (dvr)";
	
}
