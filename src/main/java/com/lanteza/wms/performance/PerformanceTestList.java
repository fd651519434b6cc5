package com.lanteza.wms.performance;

import java.util.HashMap;

/**
 * The configured performance tests by stream name.
 */
public class PerformanceTestList extends HashMap<String, PerformanceTest>
{
	/**
	 * Keys are stream names, so a second put for the same stream replaces the earlier test.
	 */
	private static final long serialVersionUID = 1L;
}
