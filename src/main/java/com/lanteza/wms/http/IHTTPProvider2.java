/*
 * Adds init, a check whether a file path is handled, and settable request filters and
 * authentication method.
 */
package com.lanteza.wms.http;

public interface IHTTPProvider2 extends IHTTPProvider
{
	public void init();

	public boolean canHandle(String filePath);

	public String getRequestFilters();

	public void setRequestFilters(String filter);

	public String getAuthenticationMethod();

	public void setAuthenticationMethod(String authenticationMethod);
}
