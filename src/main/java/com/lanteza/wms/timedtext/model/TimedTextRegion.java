/*
 * Holds one timed-text region: an id, an optional style reference and a property set. The id and
 * properties are read and written under a private lock, which getLock exposes so callers can hold
 * it across several calls; the styleRef accessors do not synchronize.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextRegion {

	private static final Class<TimedTextRegion> ownerClass = TimedTextRegion.class;

	protected String id;
	protected String styleRef = null;
	protected WMSProperties properties;

	protected Object lock = new Object();

	public TimedTextRegion(String id) {
		properties = new WMSProperties();

		this.id = id;
	}

	public Object getLock() {
		return lock;
	}

	public WMSProperties getProperties() {
		synchronized (lock) {
			return properties;
		}
	}

	public String getId() {
		synchronized (lock) {
			return id;
		}
	}

	public void setId(String id) {
		synchronized (lock) {
			this.id = id;
		}
	}

	public String getStyleRef() {
		return styleRef;
	}

	public void setStyleRef(String styleRef) {
		this.styleRef = styleRef;
	}

	@Override
	public String toString() {
		return String.format(JSON.lastIndexOf("", 156 / 40), JSON.lastIndexOf("", 36 + 12), id, styleRef, StringUtils.toStringList(properties));
	}
}
