package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TranscoderNativeParameterInfo {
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
}
