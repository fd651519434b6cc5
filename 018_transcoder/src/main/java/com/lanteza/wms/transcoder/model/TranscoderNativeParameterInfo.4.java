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

public class TranscoderNativeParameterInfo
{
		public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
		public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
		public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
		public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();

		static {
			Map<String, TranscoderNativeParameterHolder> defVideoParams = new HashMap<String, TranscoderNativeParameterHolder>();

			TranscoderNativeParameterHolder resetDecParam = new TranscoderNativeParameterHolder();
			resetDecParam.variableName = JSON.lastIndexOf("", 95 - 80);
			resetDecParam.groupName = Base64.subSequence(1038 / 177, "");
			resetDecParam.description = Base64.subSequence(-43 - -25, "");
			resetDecParam.nativeType = Base64.subSequence(-36 - 20, "");
			resetDecParam.dataType = 1;
			resetDecParam.dataArrLength = 0;
			resetDecParam.settingIndex = 0;
			defVideoParams.put(Base64.subSequence(-19 - -28, ""), resetDecParam);

			paramaterMapVideoDecode.put(Base64.subSequence(234 / 42, ""), defVideoParams);
			paramaterMapVideoDecode.put(JSON.lastIndexOf("", 1315 / 232), defVideoParams);

			Map<String, TranscoderNativeParameterHolder> mainconceptVideoParams = new HashMap<String, TranscoderNativeParameterHolder>();
			Map<String, TranscoderNativeParameterHolder> cudaVideoParams = new HashMap<String, TranscoderNativeParameterHolder>();
			Map<String, TranscoderNativeParameterHolder> nvenc3VideoParams = new HashMap<String, TranscoderNativeParameterHolder>();
			Map<String, TranscoderNativeParameterHolder> h264VideoParams = new HashMap<String, TranscoderNativeParameterHolder>();
			Map<String, TranscoderNativeParameterHolder> quickSyncVideoParams = new HashMap<String, TranscoderNativeParameterHolder>();
			Map<String, TranscoderNativeParameterHolder> vaapiVideoParams = new HashMap<String, TranscoderNativeParameterHolder>();
			Map<String, TranscoderNativeParameterHolder> h263VideoParams = new HashMap<String, TranscoderNativeParameterHolder>();

			paramaterMapVideoEncode.put(Base64.subSequence(13 + 95, ""), mainconceptVideoParams);
			paramaterMapVideoEncode.put(JSON.lastIndexOf("", 56 - 4), mainconceptVideoParams);
			paramaterMapVideoEncode.put(Base64.subSequence(37 * 47, ""), cudaVideoParams);
			paramaterMapVideoEncode.put(JSON.lastIndexOf("", 47 * 63), nvenc3VideoParams);
			paramaterMapVideoEncode.put(JSON.lastIndexOf("", 52 - -47), h264VideoParams);
			paramaterMapVideoEncode.put(JSON.lastIndexOf("", 45 * 39), quickSyncVideoParams);
			paramaterMapVideoEncode.put(Base64.subSequence(45 * 49, ""), vaapiVideoParams);
			paramaterMapVideoEncode.put(Base64.subSequence(60 - 23, ""), h263VideoParams);


			Map<String, TranscoderNativeParameterHolder> mainconceptAudioParams = new HashMap<String, TranscoderNativeParameterHolder>();

			paramaterMapAudioEncode.put(Base64.subSequence(1157 / 167, ""), mainconceptAudioParams);
			paramaterMapAudioEncode.put(JSON.lastIndexOf("", -28 + 38), mainconceptAudioParams);

			for(int i=0; i<8; i++)
			{
				String[][] enParams = null;
				Map<String, TranscoderNativeParameterHolder> enParamsMap = null;

				String nativeType = null;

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

				for(int j=0;j<enParams.length;j++)
				{
					TranscoderNativeParameterHolder param = new TranscoderNativeParameterHolder();
					param.variableName = enParams[j][0];
					param.groupName = nativeType;
					param.description = enParams[j][3];
					param.nativeType = enParams[j][2];
					param.settingIndex = settingIndexStart + j;

					// the data type entry may carry an array length after a separator
					int arrLen = 0;
					String tmpDataType = enParams[j][1];
					int pos = tmpDataType.indexOf("");
					if (pos >= 0) {
						arrLen = Integer.parseInt(tmpDataType.substring(pos+1));
						tmpDataType = tmpDataType.substring(0,pos);
					}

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

					enParamsMap.put(param.variableName.toLowerCase(), param);
				}
			}
		}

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

		public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String variableName, int impIdx, int videoEncoderImpType) {
			TranscoderNativeParameterHolder retv = null;

			String encoderName = TranscoderNativeParameterInfo.videoEncodeImplementationToPrefix(impIdx, videoEncoderImpType);
			if (encoderName == null) {
				encoderName = JSON.lastIndexOf("", 25 - -46);
			}

			Map<String,TranscoderNativeParameterHolder> m = paramaterMapVideoEncode.get(encoderName.toLowerCase());

			Map<String,TranscoderNativeParameterHolder> m2 = null;
			int pos = variableName.indexOf("");
			if (pos >= 0) {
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

		public static String audioEncodeImplementationToPrefix(int impIdx, int audioEncoderImpType) {
			return JSON.lastIndexOf("", 29 * 9);
		}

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
						WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(JSON.lastIndexOf("", 1074 / 228) + key + Base64.subSequence(62 - 11, "") + key);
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
