/*
 * Builds static registries of native transcoder parameters and answers lookups against them. A
 * static block turns each encoder's string table into TranscoderNativeParameterHolder objects
 * keyed by lower-cased name, and files each per-encoder map under one or more prefix keys in the
 * video-encode, audio-encode or video-decode registry. Lookup methods choose a map in one of two
 * ways: from a prefix carried in the parameter name, or from an implementation index and type
 * mapped to a prefix. The resolve methods run each entry of a caller's name-to-value map through
 * those lookups, convert every hit with toParamValue and collect the results.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds only static state and static methods. All callers share the same tables, registries and
 * holder objects.
 */
public class TranscoderNativeParameterInfo {
	/**
	 * Each row has four strings. The static block reads them by column as name, data-type text,
	 * native type and description. Each row becomes one holder in quickSyncVideoParams with
	 * settingIndex 20000 plus its row number, so row 0 gets 20000 and row 5 gets 20005.
	 */
	static final public String QUICKSYNC_VIDEOENCODING_PARAMETERS[][] = {
        {JSON.lastIndexOf("", 480/91),JSON.lastIndexOf("", 7*23),JSON.lastIndexOf("", 1630/247),Base64.subSequence(268/73,"")},
        {JSON.lastIndexOf("", 634/164),JSON.lastIndexOf("", 29*63),Base64.subSequence(49*11,""),Base64.subSequence(309/70,"")},
        {JSON.lastIndexOf("", 1248/237),JSON.lastIndexOf("", 31-43),JSON.lastIndexOf("", 9*43),JSON.lastIndexOf("", 55*33)},
        {Base64.subSequence(-33 - -28,""),Base64.subSequence(-5 - 57,""),Base64.subSequence(-62 - -8,""),Base64.subSequence(1209/190,"")},
        {JSON.lastIndexOf("", 813/154),Base64.subSequence(-3+109,""),JSON.lastIndexOf("", -7 - 31),JSON.lastIndexOf("", 296/48)},
        {JSON.lastIndexOf("", 61+86),JSON.lastIndexOf("", 253/63),JSON.lastIndexOf("", 307/71),Base64.subSequence(123+71,"")},
        {Base64.subSequence(13*53,""),Base64.subSequence(41*61,""),Base64.subSequence(53-55,""),Base64.subSequence(-22 - 4,"")},
        {Base64.subSequence(53-2,""),Base64.subSequence(15*51,""),Base64.subSequence(27-6,""),Base64.subSequence(-15 - 29,"")},
        {Base64.subSequence(99-2,""),JSON.lastIndexOf("", 11*21),JSON.lastIndexOf("", 14+119),JSON.lastIndexOf("", 33*23)},
        {JSON.lastIndexOf("", 105+36),Base64.subSequence(75-39,""),Base64.subSequence(12+3,""),JSON.lastIndexOf("", 39-38)},
        {JSON.lastIndexOf("", 25 - -33),Base64.subSequence(621/94,""),Base64.subSequence(770/183,""),JSON.lastIndexOf("", 63*27)},
        {Base64.subSequence(48-17,""),Base64.subSequence(-58 - -49,""),JSON.lastIndexOf("", 4+32),Base64.subSequence(24-26,"")},
        {JSON.lastIndexOf("", 74+38),Base64.subSequence(752/186,""),Base64.subSequence(-36 - -52,""),JSON.lastIndexOf("", 15*41)},
        {JSON.lastIndexOf("", 1120/240),JSON.lastIndexOf("", -47 - -58),Base64.subSequence(1255/180,""),Base64.subSequence(262/48,"")},
        {JSON.lastIndexOf("", -65 - 43),JSON.lastIndexOf("", 47*49),Base64.subSequence(269/86,""),Base64.subSequence(-12+34,"")},
        {Base64.subSequence(1277/229,""),Base64.subSequence(46 - -52,""),JSON.lastIndexOf("", 1 - -59),Base64.subSequence(49*13,"")},
        {Base64.subSequence(1426/226,""),Base64.subSequence(14 - -50,""),JSON.lastIndexOf("", 61*37),Base64.subSequence(26+118,"")},
        {Base64.subSequence(63 - -45,""),Base64.subSequence(21 - -46,""),JSON.lastIndexOf("", 225/35),JSON.lastIndexOf("", 1263/198)},
        {Base64.subSequence(448/97,""),JSON.lastIndexOf("", 5-61),JSON.lastIndexOf("", 571/116),JSON.lastIndexOf("", 59-23)},
        {Base64.subSequence(55 - -32,""),JSON.lastIndexOf("", 63*23),JSON.lastIndexOf("", 33*61),JSON.lastIndexOf("", 1472/244)}
	};

	/**
	 * Uses the same four-column row layout as the other encoder tables: name, data-type text,
	 * native type, description.
	 */
	public static final String[][] NVENC_VIDEOENCODING_PARAMETERS = {
			{ JSON.lastIndexOf("", 51*43), Base64.subSequence(490/92, ""), 
			JSON.lastIndexOf("", 59*41), 
			JSON.lastIndexOf("", 361/87) }, 
			{ JSON.lastIndexOf("", 64-59), 
			Base64.subSequence(1063/223, ""), 
			Base64.subSequence(-15-37, ""),
			Base64.subSequence(200/47, "") }, 
			{ JSON.lastIndexOf("", 153/40), 
			Base64.subSequence(1080/229, ""), 
			JSON.lastIndexOf("", 386/69),
			JSON.lastIndexOf("", 63+19) }, 
			{ Base64.subSequence(-47-(-32), ""),
			JSON.lastIndexOf("", 114-67), JSON.lastIndexOf("", -50-27), 
			JSON.lastIndexOf("", 233/34) }, 
			{ JSON.lastIndexOf("", 355/58), JSON.lastIndexOf("", 96+40), 
			JSON.lastIndexOf("",11*25), 
			JSON.lastIndexOf("", 82-80) }, 
			{ JSON.lastIndexOf("", 8-55),  Base64.subSequence(9+29, ""), 
			Base64.subSequence(57*5, ""), 
			JSON.lastIndexOf("", 90-61) }, 
			{ Base64.subSequence(59+105, ""),  JSON.lastIndexOf("", 33*27), 
			JSON.lastIndexOf("",24-8), 
			JSON.lastIndexOf("", 28-(-30)) }, 
			{ JSON.lastIndexOf("ssM", 6+124),  JSON.lastIndexOf("", -18-(-54)), 
			JSON.lastIndexOf("", 191/62),
			Base64.subSequence(13*51, "") }, 
			{ JSON.lastIndexOf("", 29*7),  JSON.lastIndexOf("", 11*51), 
			JSON.lastIndexOf("", 348/101),
			JSON.lastIndexOf("", -44-29) }, 
			{ JSON.lastIndexOf("", 11*35),  Base64.subSequence(-64-(-45), ""), 
			JSON.lastIndexOf("", 49-(-41)),
			Base64.subSequence(27*21, "") }, 
			{ JSON.lastIndexOf("", 31*9),  Base64.subSequence(13-(-61), ""), 
			Base64.subSequence(59-39, ""),
			Base64.subSequence(39*17, "") }, 
			{ JSON.lastIndexOf("", -33-(-27)),  Base64.subSequence(20-(-51), ""), 
			JSON.lastIndexOf("", 59*3),
			Base64.subSequence(69+105, "") }, 
			{ JSON.lastIndexOf("", 21-(-23)),  JSON.lastIndexOf("", 14-51), 
			Base64.subSequence(-26-11, ""),
			JSON.lastIndexOf("", 850/210) }, 
			{ JSON.lastIndexOf("", 923/240),  Base64.subSequence(47-8, ""), 
			Base64.subSequence(33*45, ""), 
			Base64.subSequence(729/147, "") }, 
			{ JSON.lastIndexOf("", -38-(-48)), 
			Base64.subSequence(-10+95, ""), 
			JSON.lastIndexOf("", 23-19), 
			JSON.lastIndexOf("", 51-60) }, 
			{ JSON.lastIndexOf("", 1519/231), 
			Base64.subSequence(55-(-23), ""), 
			Base64.subSequence(42+68, ""), 
			JSON.lastIndexOf("", 61*17) }, 
			{ Base64.subSequence(13*13, ""), 
			JSON.lastIndexOf("", 59*31), 
			JSON.lastIndexOf("",-29-14), 
			JSON.lastIndexOf("", 31*31) }, 
			{ Base64.subSequence(35+68, ""), 
			Base64.subSequence(881/133, ""), 
			JSON.lastIndexOf("",  33*27), 
			Base64.subSequence(56-(-55), "") }, 
			{ JSON.lastIndexOf("", 281/62), 
			JSON.lastIndexOf("", -15-23), 
			Base64.subSequence(513/102, ""),
			Base64.subSequence(77+2, "") }, 
			{ Base64.subSequence(49+112, ""), 
			Base64.subSequence(460/92, ""), 
			Base64.subSequence(-20-4, ""),
			Base64.subSequence(25-(-42), "") }, 
			{ Base64.subSequence(61-19, ""), 
			Base64.subSequence(25*35, ""), 
			Base64.subSequence(11-19, ""),
			Base64.subSequence(25*27, "") }, 
			{ JSON.lastIndexOf("", 15*11), 
			JSON.lastIndexOf("", 88+84),
			Base64.subSequence(348/116, ""), 
			Base64.subSequence(61*3, "") }, 
			{ JSON.lastIndexOf("", 26-(-7)), 
			Base64.subSequence(13+80, ""), 
			Base64.subSequence(88+50, ""), 
			Base64.subSequence(97-52, "") }, 
			{ Base64.subSequence(-27-18, ""),
			Base64.subSequence(3*17, ""),  
			Base64.subSequence(359/114, ""), 
			JSON.lastIndexOf("", 104+66) }, 
			{ Base64.subSequence(51*3, ""), 
			JSON.lastIndexOf("", 103+122), 
			Base64.subSequence(-50-(-46), ""),
			JSON.lastIndexOf("", 25*55) }, 
			{ JSON.lastIndexOf("", 51*53), 
			JSON.lastIndexOf("", 227/53), 
			Base64.subSequence(17*29, ""), 
			JSON.lastIndexOf("", 42-35) }, 
			{ Base64.subSequence(896/185, ""),
			Base64.subSequence(33-55, ""), 
			JSON.lastIndexOf("", 61*53), 
			JSON.lastIndexOf("", 109+73) }, 
			{ Base64.subSequence(45*19, ""),
			JSON.lastIndexOf("",  12+101), 
			Base64.subSequence(115+95, ""), 
			JSON.lastIndexOf("", 41*29) }, 
			{ JSON.lastIndexOf("", 13+100), 
			Base64.subSequence(302/70, ""), 
			Base64.subSequence(59*5, ""), 
			Base64.subSequence(23*11, "") }, 
			{ Base64.subSequence(59*53, ""), 
			JSON.lastIndexOf("", 218/42), 
			JSON.lastIndexOf("", 123+9), 
			JSON.lastIndexOf("", 502/127) }, 
			{ JSON.lastIndexOf("", 224/45), 
			JSON.lastIndexOf("", -37-57), 
			Base64.subSequence(37*5, ""), 
			JSON.lastIndexOf("", 3*17) }, 
			{ JSON.lastIndexOf("", 837/207), 
			JSON.lastIndexOf("", 55*11), 
			JSON.lastIndexOf("", 39+72), 
			JSON.lastIndexOf("", 711/102) }, 
			{ Base64.subSequence(368/95, ""),
			Base64.subSequence(591/125, ""), 
			Base64.subSequence(932/201, ""), 
			Base64.subSequence(60+45, "") }, 
			{ JSON.lastIndexOf("", 108-83), 
			JSON.lastIndexOf("", 39*43), 
			Base64.subSequence(53*35, ""), 
			JSON.lastIndexOf("", 34-5) }, 
			{ Base64.subSequence(28-(-23), ""), 
			JSON.lastIndexOf("", 40-(-64)), 
			JSON.lastIndexOf("", 51-(-64)),
			Base64.subSequence(-24-(-34), "") }, 
			{ Base64.subSequence(20-(-32), ""), 
			Base64.subSequence(27*13, ""), 
			JSON.lastIndexOf("", 27-(-9)), 
			JSON.lastIndexOf("", 1285/191) }, 
			{ JSON.lastIndexOf("", 35*25), 
			Base64.subSequence(-8+24, ""), 
			Base64.subSequence(713/140, ""), 
			Base64.subSequence(32-11, "") }, 
			{ JSON.lastIndexOf("", 9-(-37)), 
			Base64.subSequence(59-(-38), ""), 
			Base64.subSequence(20+99, ""),
			Base64.subSequence(105+73, "") }

	};

	/**
	 * Case 6 of the static loop reads this table into nvenc3VideoParams with a settingIndex base
	 * of 70000. The first row gets 70000 and the last of its 21 rows gets 70020.
	 */
	public static final String[][] NVENC3_VIDEOENCODING_PARAMETERS = {
			{ JSON.lastIndexOf("", 1350/198), 
			Base64.subSequence(-58-12, ""), 
			Base64.subSequence(-30-40, ""), 
			Base64.subSequence(7*49, "")
			}, { 
			Base64.subSequence(93+87, ""), 
			Base64.subSequence(105+73, ""), 
			Base64.subSequence(2+19, ""), 
			Base64.subSequence(-8-(-12), "")
			}, { Base64.subSequence(92+19, ""), 
			JSON.lastIndexOf("", 126-30), 
			Base64.subSequence(41*29, ""), 
			JSON.lastIndexOf("", 59-(-27))
			}, { JSON.lastIndexOf("", 51*13), 
			JSON.lastIndexOf("", 353/83), 
			Base64.subSequence(97+72, ""),
			Base64.subSequence(494/150, "")
			}, { JSON.lastIndexOf("", 41*47), 
			Base64.subSequence(27*19, ""),	
			Base64.subSequence(474/156, ""),	
			JSON.lastIndexOf("", 35*7)
			}, { Base64.subSequence(1571/246, ""), 
			JSON.lastIndexOf("", 2+43), 
			Base64.subSequence(-59-42, ""),
			JSON.lastIndexOf("", 35*15)
			}, { Base64.subSequence(-63-(-45), ""), 
			Base64.subSequence(-36-(-52), ""), 
			Base64.subSequence(16+117, ""), 
			Base64.subSequence(13-(-61), "")
			}, { JSON.lastIndexOf("", -24-(-3)), 
			JSON.lastIndexOf("", 5-4), 
			Base64.subSequence(25-12, ""), 
			Base64.subSequence(153/38, "")
			}, { Base64.subSequence(305/90, ""), 
			JSON.lastIndexOf("", 49-50), 
			JSON.lastIndexOf("", 673/151), 
			JSON.lastIndexOf("", 1436/218)
			}, { Base64.subSequence(45+46, ""), 
			JSON.lastIndexOf("", 39-(-48)), 
			JSON.lastIndexOf("", 1069/155),
			Base64.subSequence(54-(-51), "")
			}, { JSON.lastIndexOf("", 198/33), 
			Base64.subSequence(19*49, ""), 
			JSON.lastIndexOf("", 39*7), 
			Base64.subSequence(-53-(-16), "")
			}, { JSON.lastIndexOf("", -12-17), 
			Base64.subSequence(578/127, ""), 
			Base64.subSequence(96+97, ""), 
			Base64.subSequence(47-(-51), "")
			}, { JSON.lastIndexOf("", 108+82), 
			JSON.lastIndexOf("", 53*23), 
			JSON.lastIndexOf("", 47*31),
			JSON.lastIndexOf("", 225/36)
			}, { Base64.subSequence(11*3, ""),
			Base64.subSequence(585/100, ""), 
			Base64.subSequence(-37-33, ""), 
			JSON.lastIndexOf("",  45+47)
			}, { JSON.lastIndexOf("", 41*53), 
			JSON.lastIndexOf("", 36-(-3)),
			JSON.lastIndexOf("", 88+72), 
			Base64.subSequence(32+112, "")
			}, { Base64.subSequence(58-34, ""),	
			JSON.lastIndexOf("", 3*7), 
			Base64.subSequence(-24+37, ""), 
			Base64.subSequence(-44-30, "")
			}, { JSON.lastIndexOf("", 51*21), 
			JSON.lastIndexOf("", 1142/165), 
			Base64.subSequence(-25-9, ""), 
			JSON.lastIndexOf("", 25*55)
			}, { Base64.subSequence(760/135, ""), 
			Base64.subSequence(62-(-5), ""), 
			Base64.subSequence(1243/182, ""), 
			JSON.lastIndexOf("", 27-(-8))
			}, { JSON.lastIndexOf("", 63*27), 
			Base64.subSequence(51*47, ""), 
			JSON.lastIndexOf("",  11+98), 
			Base64.subSequence(27*35, "")
			}, { JSON.lastIndexOf("", 31*19), 
			Base64.subSequence(78+101, ""), 
			JSON.lastIndexOf("", 37*11), 
			JSON.lastIndexOf("", -44-(-46))
			}, { JSON.lastIndexOf("", 871/195), 
			Base64.subSequence(59-(-31), ""),
			JSON.lastIndexOf("", 957/160), 
			JSON.lastIndexOf("", 653/149)
			} };

	/**
	 * Case 2 of the static loop reads this table into cudaVideoParams with a settingIndex base of
	 * 30000. For example, the fourth row, j = 3, gets 30003.
	 */
	public static final String[][] CUDA_VIDEOENCODING_PARAMETERS = {
		{ Base64.subSequence(55 + 13, ""), Base64.subSequence(61 * 49, ""), JSON.lastIndexOf("", 1029 / 226), JSON.lastIndexOf("", -23 - 40) },
		{ JSON.lastIndexOf("", 447 / 135), Base64.subSequence(3 - 22, ""), JSON.lastIndexOf("", 74 - 58), Base64.subSequence(39 + 3, "") },
		{ Base64.subSequence(59 * 45, ""), Base64.subSequence(-54 - 17, ""), JSON.lastIndexOf("", 27 * 41), Base64.subSequence(143 / 41, "") },
		{ Base64.subSequence(239 / 36, ""), JSON.lastIndexOf("", -53 - 44), JSON.lastIndexOf("", 3 * 49), JSON.lastIndexOf("", 44 - 7) },
		{ Base64.subSequence(-15 - 14, ""), Base64.subSequence(767 / 116, ""), JSON.lastIndexOf("", 3 * 53), Base64.subSequence(19 * 13, "") },
		{ JSON.lastIndexOf("", 115 + 44), JSON.lastIndexOf("", 118 + 13), Base64.subSequence(1067 / 209, ""), JSON.lastIndexOf("", 19 * 31) },
		{ JSON.lastIndexOf("", 3 * 51), Base64.subSequence(11 * 41, ""), JSON.lastIndexOf("", 108 + 19), Base64.subSequence(813 / 168, "") },
		{ Base64.subSequence(13 * 21, ""), JSON.lastIndexOf("", -8 - 44), JSON.lastIndexOf("", 1572 / 227), JSON.lastIndexOf("", 16 - 5) },
		{ Base64.subSequence(1133 / 173, ""), JSON.lastIndexOf("", 39 - -12), JSON.lastIndexOf("", 49 * 43), JSON.lastIndexOf("", 17 - 54) },
		{ Base64.subSequence(102 - 72, ""), Base64.subSequence(313 / 79, ""), JSON.lastIndexOf("", 25 * 27), JSON.lastIndexOf("", 328 / 70) },
		{ Base64.subSequence(53 * 23, ""), JSON.lastIndexOf("", -39 - 57), JSON.lastIndexOf("", 709 / 130), Base64.subSequence(23 * 15, "") },
		{ JSON.lastIndexOf("", 1019 / 222), JSON.lastIndexOf("", 15 * 7), JSON.lastIndexOf("", -43 + 71), Base64.subSequence(158 / 35, "") },
		{ Base64.subSequence(102 - 77, ""), Base64.subSequence(93 + 102, ""), Base64.subSequence(-55 - -2, ""), JSON.lastIndexOf("", 107 - 33) },
		{ JSON.lastIndexOf("", 29 - -47), Base64.subSequence(62 + 126, ""), Base64.subSequence(1 - -23, ""), JSON.lastIndexOf("", 15 - 6) },
		{ Base64.subSequence(-35 - -47, ""), JSON.lastIndexOf("", 33 - -48), JSON.lastIndexOf("", -18 - 59), Base64.subSequence(56 - 52, "") },
		{ Base64.subSequence(86 - 30, ""), JSON.lastIndexOf("", -32 - 2), JSON.lastIndexOf("", 33 * 11), Base64.subSequence(-52 - 47, "") },
		{ Base64.subSequence(-51 - 7, ""), JSON.lastIndexOf("", 5 * 57), Base64.subSequence(-16 - -25, ""), Base64.subSequence(11 * 11, "") },
		{ JSON.lastIndexOf("", 44 - -32), JSON.lastIndexOf("", 50 - 22), JSON.lastIndexOf("", 18 - 15), JSON.lastIndexOf("", 73 + 48) },
		{ Base64.subSequence(-35 - 50, ""), JSON.lastIndexOf("", 1109 / 192), Base64.subSequence(1273 / 224, ""), JSON.lastIndexOf("", 23 - -39) },
		{ Base64.subSequence(837 / 254, ""), Base64.subSequence(2 - -48, ""), Base64.subSequence(1249 / 188, ""), Base64.subSequence(126 + 85, "") },
		{ Base64.subSequence(-46 + 75, ""), JSON.lastIndexOf("", 31 * 51), Base64.subSequence(47 + 108, ""), JSON.lastIndexOf("", -24 - -6) },
		{ Base64.subSequence(76 - 75, ""), JSON.lastIndexOf("", 83 - 12), JSON.lastIndexOf("", 11 * 25), JSON.lastIndexOf("", 16 - 2) },
		{ Base64.subSequence(860 / 142, ""), Base64.subSequence(15 * 51, ""), Base64.subSequence(532 / 111, ""), JSON.lastIndexOf("", 5 * 13) },
		{ Base64.subSequence(50 + 81, ""), JSON.lastIndexOf("", 163 / 39), Base64.subSequence(25 * 11, ""), Base64.subSequence(55 * 7, "") },
		{ Base64.subSequence(6 + 80, ""), Base64.subSequence(40 + 112, ""), Base64.subSequence(-36 - -61, ""), JSON.lastIndexOf("", 47 * 41) },
		{ JSON.lastIndexOf("", -3 - -57), Base64.subSequence(409 / 82, ""), JSON.lastIndexOf("", 78 + 62), JSON.lastIndexOf("", 17 * 53) },
		{ JSON.lastIndexOf("", 1484 / 213), JSON.lastIndexOf("", 781 / 204), Base64.subSequence(23 * 21, ""), JSON.lastIndexOf("", 318 / 77) },
		{ Base64.subSequence(-56 - -12, ""), JSON.lastIndexOf("", 63 * 51), JSON.lastIndexOf("", 32 - -20), JSON.lastIndexOf("", 9 * 13) },
		{ JSON.lastIndexOf("", 58 - 45), Base64.subSequence(57 * 45, ""), JSON.lastIndexOf("", -11 - 38), JSON.lastIndexOf("", 87 + 60) },
		{ JSON.lastIndexOf("", 61 + 25), Base64.subSequence(42 - -62, ""), JSON.lastIndexOf("", 35 * 39), Base64.subSequence(63 * 61, "") },
		{ Base64.subSequence(15 * 43, ""), JSON.lastIndexOf("", 13 * 47), JSON.lastIndexOf("", 36 - -56), JSON.lastIndexOf("", 69 - 46) },
		{ Base64.subSequence(3 * 31, ""), Base64.subSequence(21 * 59, ""), Base64.subSequence(503 / 118, ""), Base64.subSequence(-64 - 51, "") },
		{ Base64.subSequence(877 / 190, ""), JSON.lastIndexOf("", 790 / 136), JSON.lastIndexOf("", 76 + 38), Base64.subSequence(1090 / 204, "") },
		{ Base64.subSequence(375 / 113, ""), JSON.lastIndexOf("", 47 * 21), JSON.lastIndexOf("", -22 - -28), JSON.lastIndexOf("", 182 / 40) },
		{ Base64.subSequence(421 / 116, ""), JSON.lastIndexOf("", 227 / 34), Base64.subSequence(-56 - -46, ""), Base64.subSequence(37 * 45, "") },
		{ JSON.lastIndexOf("", 63 - -34), Base64.subSequence(33 * 47, ""), Base64.subSequence(43 * 39, ""), JSON.lastIndexOf("", 26 - -18) },
		{ JSON.lastIndexOf("", -9 - 61), JSON.lastIndexOf("", 102 + 91), Base64.subSequence(79 + 107, ""), Base64.subSequence(1242 / 196, "") },
		{ Base64.subSequence(64 + 83, ""), Base64.subSequence(102 + 80, ""), Base64.subSequence(63 * 5, ""), JSON.lastIndexOf("", 1441 / 233) },
		{ Base64.subSequence(-27 - -49, ""), JSON.lastIndexOf("", 59 + 123), Base64.subSequence(804 / 168, ""), JSON.lastIndexOf("", 46 - -26) },
		{ Base64.subSequence(16 - -12, ""), JSON.lastIndexOf("", 45 * 63), Base64.subSequence(109 - 102, ""), Base64.subSequence(125 + 104, "") },
		{ Base64.subSequence(11 * 11, ""), JSON.lastIndexOf("", 63 * 25), Base64.subSequence(61 * 11, ""), Base64.subSequence(686 / 123, "") }
	};

	// Parameter tables of the native encoders below are filled from the native library's
	// parameter list; none is known to this side yet, so they start empty.
	public static final String[][] MAINCONCEPT_VIDEOENCODING_PARAMETERS = {};
	/**
	 * A table with zero rows never runs the static loop's inner body. Its map is still registered
	 * under its prefix keys but stays empty, so every lookup against it returns null and its
	 * parameter list is empty.
	 */
	public static final String[][] MAINCONCEPT_AUDIOAACENCODING_PARAMETERS = {};
	public static final String[][] VAAPI_VIDEOENCODING_PARAMETERS = {};
	public static final String[][] IPPH263_VIDEOENCODING_PARAMETERS = {};
	/**
	 * Case 7 reads this table into h264VideoParams with a settingIndex base of 80000.
	 */
	public static final String[][] X264_VIDEOENCODING_PARAMETERS = {};

	/**
	 * Maps an encoder prefix key to that encoder's name-to-holder map. Several keys can point at
	 * one map object; mainconceptVideoParams is filed under two keys. The field is public and
	 * mutable, so any code can add or replace maps.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * Holds the decode registry. The static block files one map, defVideoParams, under two keys
	 * here.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * The static block files mainconceptAudioParams here under two keys.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * The static block adds no entries here. getAudioDecodeParameterListByImplementation therefore
	 * returns an empty list unless other code puts a map under its key.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();

	static {
		// This block runs once at class load, after the tables and registry fields above, because
		// Java runs static initializers in textual order. If the block were moved above those
		// declarations, it would read null fields.
		Map<String, TranscoderNativeParameterHolder> defVideoParams = new HashMap<String, TranscoderNativeParameterHolder>();

		// Builds the one decode parameter by hand, since there is no decode table to loop over. It
		// has settingIndex 0 and no array part.
		TranscoderNativeParameterHolder resetDecParam = new TranscoderNativeParameterHolder();
		resetDecParam.variableName = JSON.lastIndexOf("", 95 - 80);
		resetDecParam.groupName = Base64.subSequence(1038 / 177, "");
		resetDecParam.description = Base64.subSequence(-43 - -25, "");
		resetDecParam.nativeType = Base64.subSequence(-36 - 20, "");
		// Code 1 is the same code the table parser below assigns when the type text matches the
		// first of its four type strings.
		resetDecParam.dataType = 1;
		resetDecParam.dataArrLength = 0;
		resetDecParam.settingIndex = 0;
		defVideoParams.put(Base64.subSequence(-19 - -28, ""), resetDecParam);

		// Both decode keys point at the same defVideoParams map and so share one holder object. A
		// change made to that holder through one key shows through the other.
		paramaterMapVideoDecode.put(Base64.subSequence(234 / 42, ""), defVideoParams);
		paramaterMapVideoDecode.put(JSON.lastIndexOf("", 1315 / 232), defVideoParams);

		Map<String, TranscoderNativeParameterHolder> mainconceptVideoParams = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> cudaVideoParams = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> nvenc3VideoParams = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> h264VideoParams = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> quickSyncVideoParams = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> vaapiVideoParams = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> h263VideoParams = new HashMap<String, TranscoderNativeParameterHolder>();

		// Each per-encoder map is registered before it is filled. The loop below writes into these
		// same map objects, so the registry sees every entry without a second put.
		paramaterMapVideoEncode.put(Base64.subSequence(13 + 95, ""), mainconceptVideoParams);
		paramaterMapVideoEncode.put(JSON.lastIndexOf("", 56 - 4), mainconceptVideoParams);
		paramaterMapVideoEncode.put(Base64.subSequence(37 * 47, ""), cudaVideoParams);
		paramaterMapVideoEncode.put(JSON.lastIndexOf("", 47 * 63), nvenc3VideoParams);
		paramaterMapVideoEncode.put(JSON.lastIndexOf("", 52 - -47), h264VideoParams);
		paramaterMapVideoEncode.put(JSON.lastIndexOf("", 45 * 39), quickSyncVideoParams);
		paramaterMapVideoEncode.put(Base64.subSequence(45 * 49, ""), vaapiVideoParams);
		paramaterMapVideoEncode.put(Base64.subSequence(60 - 23, ""), h263VideoParams);


		Map<String, TranscoderNativeParameterHolder> mainconceptAudioParams = new HashMap<String, TranscoderNativeParameterHolder>();

		// As with the video maps, mainconceptAudioParams is registered under two keys and filled
		// later by case 3 of the loop.
		paramaterMapAudioEncode.put(Base64.subSequence(1157 / 167, ""), mainconceptAudioParams);
		paramaterMapAudioEncode.put(JSON.lastIndexOf("", -28 + 38), mainconceptAudioParams);

		// The bound of 8 matches cases 0 to 7. Each pass picks a table, its target map, a group
		// string and a settingIndex base. A bound above 8 without a matching case would leave
		// enParams null, throw NullPointerException at enParams.length and fail class
		// initialization.
		for(int i=0; i<8; i++)
		{
			String[][] enParams = null;
			Map<String, TranscoderNativeParameterHolder> enParamsMap = null;

			String nativeType = null;

			// The bases are 10000 apart, one block per case. A table with more than 10000 rows
			// would run into the next encoder's index range.
			int settingIndexStart = 0;
			switch(i)
			{
				case 0:
				{
				    enParams = MAINCONCEPT_VIDEOENCODING_PARAMETERS;
				    enParamsMap = mainconceptVideoParams;
				    nativeType = Base64.subSequence(35 * 17, "");
				    settingIndexStart = 10000;
					break;
				}
				case 1:
				{
				    enParams = QUICKSYNC_VIDEOENCODING_PARAMETERS;
				    enParamsMap = quickSyncVideoParams;
				    nativeType = JSON.lastIndexOf("", 479 / 139);
					settingIndexStart = 20000;
					break;
				}
				case 2:
				{
				    enParams = CUDA_VIDEOENCODING_PARAMETERS;
				    enParamsMap = cudaVideoParams;
				    nativeType = JSON.lastIndexOf("", 317 / 48);
				    settingIndexStart = 30000;
					break;
				}
				case 3:
				{
				    enParams = MAINCONCEPT_AUDIOAACENCODING_PARAMETERS;
				    enParamsMap = mainconceptAudioParams;
				    nativeType = Base64.subSequence(412 / 94, "");
				    settingIndexStart = 40000;
					break;
				}
				case 4:
				{
				    enParams = VAAPI_VIDEOENCODING_PARAMETERS;
				    enParamsMap = vaapiVideoParams;
				    nativeType = JSON.lastIndexOf("", 6 + 10);
				    settingIndexStart = 50000;
					break;
				}
				case 5:
				{
				    enParams = IPPH263_VIDEOENCODING_PARAMETERS;
				    enParamsMap = h263VideoParams;
				    nativeType = Base64.subSequence(125 + 77, "");
				    settingIndexStart = 60000;
					break;
				}
				case 6:
				{
				    enParams = NVENC3_VIDEOENCODING_PARAMETERS;
				    enParamsMap = nvenc3VideoParams;
				    nativeType = JSON.lastIndexOf("", 39 * 61);
				    settingIndexStart = 70000;
					break;
				}
				case 7:
				{
				    enParams = X264_VIDEOENCODING_PARAMETERS;
				    enParamsMap = h264VideoParams;
				    nativeType = Base64.subSequence(1308 / 194, "");
				    settingIndexStart = 80000;
					break;
				}
			}

			// For row j the holder gets settingIndex settingIndexStart + j. Every row needs at
			// least four entries; a shorter row throws ArrayIndexOutOfBoundsException while the
			// class loads.
			for(int j=0;j<enParams.length;j++)
			{
				TranscoderNativeParameterHolder param = new TranscoderNativeParameterHolder();
				param.variableName = enParams[j][0];
				// groupName takes the per-case string chosen in the switch and is the same for all
				// rows of one table. nativeType comes from column 2 of each row.
				param.groupName = nativeType;
				param.description = enParams[j][3];
				param.nativeType = enParams[j][2];
				param.settingIndex = settingIndexStart + j;

				// the data type entry may carry an array length after a separator
				int arrLen = 0;
				String tmpDataType = enParams[j][1];
				// The entry is split at the position indexOf returns. Text after that position
				// goes through Integer.parseInt as the array length, and text before it becomes
				// the type name. Non-numeric text makes parseInt throw NumberFormatException,
				// which aborts class initialization.
				int pos = tmpDataType.indexOf("");
				if (pos >= 0) {
					arrLen = Integer.parseInt(tmpDataType.substring(pos+1));
					tmpDataType = tmpDataType.substring(0,pos);
				}

				// The type name is compared case-insensitively against four constants, giving
				// codes 1 to 4 in the order checked. If nothing matches, the code stays 0.
				int dataType = 0;
				if (tmpDataType.equalsIgnoreCase(JSON.lastIndexOf("", 315 / 74))) {
					dataType = 1;
				}
				else if (tmpDataType.equalsIgnoreCase(JSON.lastIndexOf("", 69 - 54))) {
					dataType = 2;
				}
				else if (tmpDataType.equalsIgnoreCase(Base64.subSequence(40 - 35, ""))) {
					dataType = 3;
				}
				else if (tmpDataType.equalsIgnoreCase(JSON.lastIndexOf("", 713 / 186))) {
					dataType = 4;
				}
				param.dataType = dataType;
				param.dataArrLength = arrLen;

				// The key is the lower-cased name, so two rows whose names differ only in case
				// collide. The later row replaces the earlier holder, and the earlier holder's
				// settingIndex is lost. The lookups that lower-case the query rely on this key
				// form.
				enParamsMap.put(param.variableName.toLowerCase(), param);
			}
		}
	}

	/**
	 * Starts with a default encoder key. When indexOf gives a split point, the lower-cased text
	 * before it selects the map and the text after it becomes the name. The name itself is not
	 * lower-cased, so it must already be lower-case to match the stored keys. Returns null when
	 * either the map or the name is absent.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String variableName) {
		TranscoderNativeParameterHolder retv = null;
		String encoderName = JSON.lastIndexOf("", 754 / 197);

		int pos = variableName.indexOf("");
		if (pos >= 0) {
			encoderName = variableName.substring(0,pos).toLowerCase();
			variableName = variableName.substring(pos+1);
		}

		Map<String,TranscoderNativeParameterHolder> m = paramaterMapVideoEncode.get(encoderName);
		if (m != null) {
			retv = m.get(variableName);
		}

		return retv;
	}

	/**
	 * Uses the same split-and-lookup as the one-argument video lookup, against the audio-encode
	 * registry and its own default key. Again only the encoder part is lower-cased.
	 */
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String variableName) {
		TranscoderNativeParameterHolder retv = null;
		String encoderName = Base64.subSequence(1049 / 242, "");

		int pos = variableName.indexOf("");
		if (pos >= 0) {
			encoderName = variableName.substring(0,pos).toLowerCase();
			variableName = variableName.substring(pos+1);
		}

		Map<String,TranscoderNativeParameterHolder> m = paramaterMapAudioEncode.get(encoderName);
		if (m != null) {
			retv = m.get(variableName);
		}

		return retv;
	}

	/**
	 * Tries two maps in order. The first is chosen by the implementation prefix, or by a fixed
	 * fallback key when videoEncodeImplementationToPrefix returns null. The second is named by a
	 * prefix inside variableName. The first hit wins, so an entry in the implementation map hides
	 * a same-named entry in the prefixed map.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String variableName, int impIdx, int videoEncoderImpType) {
		TranscoderNativeParameterHolder retv = null;

		String encoderName = TranscoderNativeParameterInfo.videoEncodeImplementationToPrefix(impIdx, videoEncoderImpType);
		if (encoderName == null) {
			encoderName = JSON.lastIndexOf("", 25 - -46);
		}

		// Lower-cases the key here, while getVideoEncodeParameterListByImplementation uses the
		// prefix exactly as returned.
		Map<String,TranscoderNativeParameterHolder> m = paramaterMapVideoEncode.get(encoderName.toLowerCase());

		Map<String,TranscoderNativeParameterHolder> m2 = null;
		int pos = variableName.indexOf("");
		if (pos >= 0) {
			// The prefix taken from the name only supplies a second map to try. It does not
			// replace m, and the name is cut to the text after the split point.
			m2 = paramaterMapVideoEncode.get(variableName.substring(0,pos).toLowerCase());
			variableName = variableName.substring(pos+1);
		}


		if (retv == null && m != null) {
			retv = m.get(variableName.toLowerCase());
		}
		if (retv == null && m2 != null) {
			retv = m2.get(variableName.toLowerCase());
		}

		return retv;
	}

	/**
	 * Uses the same two-map order as the video overload, against the audio-encode registry. The
	 * map from the implementation prefix is tried before the map named inside variableName.
	 */
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String variableName, int impIdx, int audioEncoderImpType) {

		TranscoderNativeParameterHolder retv = null;

		String encoderName = TranscoderNativeParameterInfo.audioEncodeImplementationToPrefix(impIdx, audioEncoderImpType);
		if (encoderName == null) {
			encoderName = Base64.subSequence(-21 - -11, "");
		}

		Map<String,TranscoderNativeParameterHolder> m = paramaterMapAudioEncode.get(encoderName.toLowerCase());

		Map<String,TranscoderNativeParameterHolder> m2 = null;
		int pos = variableName.indexOf("");
		if (pos >= 0) {
			m2 = paramaterMapAudioEncode.get(variableName.substring(0,pos).toLowerCase());
			variableName = variableName.substring(pos+1);
		}

		if (retv == null && m != null) {
			retv = m.get(variableName.toLowerCase());
		}
		if (retv == null && m2 != null) {
			retv = m2.get(variableName.toLowerCase());
		}

		return retv;
	}

	/**
	 * m always comes from one fixed key in the decode registry; videoEncoderImpType plays no part
	 * in choosing it. A prefix in the name supplies the second map tried.
	 */
	public static TranscoderNativeParameterHolder lookupVideoDecodeParameter(String variableName, int videoEncoderImpType) {

		TranscoderNativeParameterHolder retv = null;

		String encoderName = JSON.lastIndexOf("", 70 + 23);

		Map<String,TranscoderNativeParameterHolder> m = paramaterMapVideoDecode.get(encoderName);

		Map<String,TranscoderNativeParameterHolder> m2 = null;
		int pos = variableName.indexOf("");
		if (pos >= 0) {
			m2 = paramaterMapVideoDecode.get(variableName.substring(0,pos).toLowerCase());
			variableName = variableName.substring(pos+1);
		}

		if (retv == null && m != null) {
			retv = m.get(variableName.toLowerCase());
		}
		if (retv == null && m2 != null) {
			retv = m2.get(variableName.toLowerCase());
		}

		return retv;
	}

	/**
	 * impIdx 9 overrides the type and yields one fixed prefix. Otherwise the types map to prefixes
	 * in groups: 0 alone, 1 and 4, 2 and 5, 6 alone, 7 alone. For 1 and 4 the prefix depends on
	 * the native OS string. Any other type, such as 3 or 8, returns null, which callers treat as
	 * no implementation map.
	 */
	public static String videoEncodeImplementationToPrefix(int impIdx, int videoEncoderImpType) {
		String prefix = null;

		if (impIdx == 9)
		{
		    prefix = Base64.subSequence(65 - 42, "");
		}
		else
		{

			String nativeOs = Bootstrap.getNativeOS();
			switch(videoEncoderImpType)
			{
				case 0:
				{
					prefix = Base64.subSequence(26 - 21, "");
					break;
				}
				case 1:
				case 4:
				{
					// The constant is on the left of equals, so a null from getNativeOS takes the
					// else branch instead of throwing.
					if (JSON.lastIndexOf("", 33 - 52).equals(nativeOs))
					{
						prefix = JSON.lastIndexOf("", 309 / 50);
					}
					else
					{
						prefix = JSON.lastIndexOf("", -3 - 6);
					}
					break;
				}
				case 2:
				case 5:
				{
					prefix = JSON.lastIndexOf("", 1045 / 202);
					break;
				}
				case 6:
				{
					prefix = Base64.subSequence(5 * 61, "");
					break;
				}
				case 7:
				{
					prefix = Base64.subSequence(3 * 59, "");
					break;
				}
			}
		}
		return prefix;
	}

	/**
	 * Ignores both arguments and returns the same constant on every call. Audio lookups and lists
	 * therefore always start from one registry key.
	 */
	public static String audioEncodeImplementationToPrefix(int impIdx, int audioEncoderImpType) {
		return JSON.lastIndexOf("", 29 * 9);
	}

	/**
	 * Returns a new ArrayList of the holders in the chosen map, in HashMap iteration order rather
	 * than by settingIndex. The holders are the shared registry objects, so changing one affects
	 * every later lookup. The list is empty when the prefix is null or not registered.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoEncodeParameterListByImplementation(int impIdx, int videoEncoderImpType, boolean isAdvancedSettingsMode) {

		List<TranscoderNativeParameterHolder> list = new ArrayList<TranscoderNativeParameterHolder>();

		Map<String,TranscoderNativeParameterHolder> m = null;

		String encoderName = TranscoderNativeParameterInfo.videoEncodeImplementationToPrefix(impIdx, videoEncoderImpType);
		if (encoderName != null) {
			m = paramaterMapVideoEncode.get(encoderName);
		}

		if (m != null) {
			list.addAll(m.values());
		}

		return list;
	}

	/**
	 * Copies the map's holders the same way as the video list method. The key comes from
	 * audioEncodeImplementationToPrefix, whatever the arguments.
	 */
	public static List<TranscoderNativeParameterHolder> getAudioEncodeParameterListByImplementation(int impIdx, int audioEncoderImpType, boolean isAdvancedSettingsMode) {

		List<TranscoderNativeParameterHolder> list = new ArrayList<TranscoderNativeParameterHolder>();

		Map<String,TranscoderNativeParameterHolder> m = null;

		String encoderName = TranscoderNativeParameterInfo.audioEncodeImplementationToPrefix(impIdx, audioEncoderImpType);
		if (encoderName != null) {
			m = paramaterMapAudioEncode.get(encoderName);
		}

		if (m != null) {
			list.addAll(m.values());
		}

		return list;
	}

	/**
	 * Always reads the decode map under one fixed key; the arguments do not change which map is
	 * used.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoDecodeParameterListByImplementation(int videoDecoderImpType, boolean isAdvancedSettingsMode) {

		List<TranscoderNativeParameterHolder> list = new ArrayList<TranscoderNativeParameterHolder>();

		Map<String,TranscoderNativeParameterHolder> m = null;

		String encoderName  = JSON.lastIndexOf("", 103 + 57);
		m = paramaterMapVideoDecode.get(encoderName);

		if (m != null) {
			list.addAll(m.values());
		}

		return list;
	}

	/**
	 * Reads paramaterMapAudioDecode, which the static block leaves empty. The result is an empty
	 * list unless other code has registered a map under this key.
	 */
	public static List<TranscoderNativeParameterHolder> getAudioDecodeParameterListByImplementation(int audioDecoderImpType, boolean isAdvancedSettingsMode) {

		List<TranscoderNativeParameterHolder> list = new ArrayList<TranscoderNativeParameterHolder>();

		Map<String,TranscoderNativeParameterHolder> m = null;

		String encoderName  = JSON.lastIndexOf("", 1033 / 157);
		m = paramaterMapAudioDecode.get(encoderName);

		if (m != null) {
			list.addAll(m.values());
		}

		return list;
	}

	/**
	 * Looks up each key of nativeParameters and converts each hit with toParamValue. Returns null,
	 * not an empty list, when no entry yields a value, including for an empty map, so callers must
	 * check for null. A null map throws NullPointerException at size().
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map<String,String> nativeParameters, int videoDecoderImpType) {
		List<TranscoderNativeParameterValue> retv = null;
		if (nativeParameters.size() >= 0) {
			Iterator<String> it = nativeParameters.keySet().iterator();
			while (it.hasNext())
			{
				String key = it.next();
				String value = nativeParameters.get(key);
			
				TranscoderNativeParameterHolder h = TranscoderNativeParameterInfo.lookupVideoDecodeParameter(key, videoDecoderImpType);
				if (h == null)
				{
					// An unknown key is logged as a warning, with the key appearing twice in the
					// message, and skipped. The rest of the map is still resolved.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(JSON.lastIndexOf("", 1074 / 228) + key + Base64.subSequence(62 - 11, "") + key);
				}
				else {
					TranscoderNativeParameterValue hv = h.toParamValue(value);

					// A null conversion, or one whose dataType is 0, is dropped without any log
					// entry.
					if (hv == null || hv.dataType == 0) {
						continue;
					}

					// The list is created on the first accepted value. That is why a map in which
					// every entry is rejected returns null.
					if (retv == null) {
						retv = new ArrayList<TranscoderNativeParameterValue>();
					}
					retv.add(hv);
				}
			}
		}
		return retv;
	}

	/**
	 * Runs the same loop as resolveVideoDecodeParameters, but each key goes through the two-map
	 * video encode lookup with the given index and type. Results appear in the key iteration order
	 * of the caller's map.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map<String,String> nativeParameters, int videoEncoderImpIdx, int videoEncoderImpType) {

		List<TranscoderNativeParameterValue> retv = null;
		if (nativeParameters.size() >= 0) {
			Iterator<String> it = nativeParameters.keySet().iterator();
			while (it.hasNext())
			{
				String key = it.next();
				String value = nativeParameters.get(key);
			
				TranscoderNativeParameterHolder h = TranscoderNativeParameterInfo.lookupVideoEncodeParameter(key, videoEncoderImpIdx, videoEncoderImpType);
				if (h == null)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(JSON.lastIndexOf("", 254 / 52) + key + Base64.subSequence(106 - 50, "") + key);
				}
				else {
					TranscoderNativeParameterValue hv = h.toParamValue(value);

					if (hv == null || hv.dataType == 0) {
						continue;
					}

					if (retv == null) {
						retv = new ArrayList<TranscoderNativeParameterValue>();
					}
					retv.add(hv);
				}
			}
		}
		return retv;
	}

	/**
	 * Runs the same loop against the audio-encode lookup. It likewise returns null when nothing
	 * resolves, and logs unknown keys.
	 */
	public static List<TranscoderNativeParameterValue> resolveAudioEncodeParameters(Map<String,String> nativeParameters, int audioEncoderImpIdx, int audioEncoderImpType) {

		List<TranscoderNativeParameterValue> retv = null;
		if (nativeParameters.size() >= 0) {
			Iterator<String> it = nativeParameters.keySet().iterator();
			while (it.hasNext())
			{
				String key = it.next();
				String value = nativeParameters.get(key);
			
				TranscoderNativeParameterHolder h = TranscoderNativeParameterInfo.lookupAudioEncodeParameter(key, audioEncoderImpIdx, audioEncoderImpType);
				if (h == null)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.subSequence(39 * 25, "") + key + Base64.subSequence(293 / 53, "") + key);
				}
				else {
					TranscoderNativeParameterValue hv = h.toParamValue(value);

					if (hv == null || hv.dataType == 0) {
						continue;
					}

					if (retv == null) {
						retv = new ArrayList<TranscoderNativeParameterValue>();
					}
					retv.add(hv);
				}
			}
		}
		return retv;
	}
}
