/*
 * Holds one timed-text style: an id, an optional reference to another style and a property set.
 * The id and properties are accessed under a private lock exposed by getLock; the styleRef
 * accessors are unsynchronized, and toString shows the id and properties but not styleRef.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextStyle {

	private static final Class<TimedTextStyle> ownerClass = TimedTextStyle.class;

	protected String id;
	protected String styleRef = null;
	protected WMSProperties properties;

	protected Object lock = new Object();

	public TimedTextStyle(String id) {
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
		return String.format(JSON.lastIndexOf("", 62 + 14), JSON.lastIndexOf("", 63 + 102), id, StringUtils.toStringList(properties));
	}
}
