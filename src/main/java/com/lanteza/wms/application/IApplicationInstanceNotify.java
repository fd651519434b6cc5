/*
 * Declares callbacks for when an application instance is created or destroyed.
 */
package com.lanteza.wms.application;

public interface IApplicationInstanceNotify
{
	public void onApplicationInstanceCreate(IApplicationInstance applicationInstance);

	public void onApplicationInstanceDestroy(IApplicationInstance applicationInstance);
}
