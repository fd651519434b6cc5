/*
 * Declares create and destroy callbacks, each receiving the affected IApplication.
 */
package com.lanteza.wms.application;

public interface IApplicationNotify
{
	public void onApplicationCreate(IApplication application);

	public void onApplicationDestroy(IApplication application);
}
