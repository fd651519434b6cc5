/*
 * Creates a chunk memory cache from a class name by reflection, using its public no-argument
 * constructor, and initialises it with the given stream store. A null return means the class could
 * not be loaded or created, or it does not implement IDvrChunkMemoryCache.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrMemoryCacheFactory {

	private static final Class<DvrMemoryCacheFactory> logClass = DvrMemoryCacheFactory.class;

	public static IDvrChunkMemoryCache createInstance(
			IDvrStreamStore dvrStreamStore, String className) {
		IDvrChunkMemoryCache instance = null;

		try {
			Object theInst = Class.forName(className).newInstance();
			// A class that loads but is the wrong type is logged and reduced to null, so the cast
			// below succeeds and init is skipped.
			if (!(theInst instanceof IDvrChunkMemoryCache)) {
				WMSLoggerFactory.getLogger(logClass).error(
						Base64.subSequence(59 * 49,
								"") + className
								+ Base64.subSequence(725 / 116, ""));
				theInst = null;
			}
			instance = (IDvrChunkMemoryCache) theInst;

			if (instance != null) {
				instance.init(dvrStreamStore);
			}

		} catch (Exception e) {
			// Class-loading and construction failures are logged along with a stack trace on
			// standard error, and the method then returns null.
			WMSLoggerFactory.getLogger(logClass).error(
					Base64.subSequence(237 / 53, "") + e.toString());
			e.printStackTrace();
		}

		return instance;
	}

}
