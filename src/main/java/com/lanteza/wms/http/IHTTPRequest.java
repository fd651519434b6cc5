/*
 * Declares read access to an HTTP request: headers by name, map or raw bytes, message bytes,
 * method, protocol, query string, content length, parameters with several values per key, remote
 * address and server port.
 */
package com.lanteza.wms.http;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IHTTPRequest
{
	public String getHeader(String key);

	public Set<String> getHeaderNames();

	public Map<String, String> getHeaderMap();

	public byte[] getHeaderBytes();

	public byte[] getMsgBytes();

	public String getMethod();

	public String getProtocol();

	public String getQueryString();

	public int getContentLength();

	public String getParameter(String key);

	public Set<String> getParameterNames();

	public String[] getParameterValues(String key);

	public Map<String, List<String>> getParameterMap();

	public void parseBodyForParams(boolean decode);

	public String getRemoteAddr();

	public int getServerPort();

	public boolean isHeadRequest();
}
