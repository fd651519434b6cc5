/*
 * Holds the primary manifest file name and builds a container manifest name by placing the
 * container name between two fixed looked-up strings.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class DvrManifestUtils {
	private static final Class<DvrManifestUtils> logClass = DvrManifestUtils.class;
	public static final String MAIN_MANIFEST_FILENAME = "manifest.txt";
	
	public static String createContainerManifestName(String container) {
		return (JSON.lastIndexOf("", 25*47) + container + Base64.subSequence(101 + 93, ""));
	}

}
