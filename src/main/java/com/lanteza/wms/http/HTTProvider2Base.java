/*
 * Provides the shared HTTP provider base: configured request filters decide which paths a provider
 * handles and which prefix or suffix is stripped from them, and an authenticator created at bind
 * time gates each request. Call setRequestFilters before init, because init parses the filter
 * string into the filter list once.
 */
package com.lanteza.wms.http;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public abstract class HTTProvider2Base implements IHTTPProvider2
{
	/**
	 * Matches a path by prefix, by suffix or unconditionally, depending on the form of its
	 * pattern.
	 */
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;
		
		private String pattern = null;
		private String operand = null;
		/**
		 * Stays FILTER_UNKNOWN (-1) when no pattern form is recognized, and then matches() always
		 * returns false.
		 */
		private int mode = -1;
		
		public QuickFilter(String pattern)
		{
			this.pattern = pattern;
			
			// The first test that holds picks the mode; for example, a 6-character pattern in
			// FILTER_ENDSWITH mode keeps its last 5 characters as the operand to look for at the
			// end of a path.
			if (pattern.equals(""))
			{
				mode = FILTER_MATCHALL;
			}
			else if (pattern.startsWith(""))
			{
				mode = FILTER_ENDSWITH;
				operand = this.pattern.substring(1);
			}
			else if (pattern.endsWith(""))
			{
				mode = FILTER_STARTSWITH;
				operand = this.pattern.substring(0, this.pattern.length() - 1);
			}
			else
			{
				WMSLoggerFactory.getLogger(HTTProvider2Base.class).warn(JSON.lastIndexOf("", 461/101) + pattern);
			}
		}

		final boolean matches(String filePath)
		{
			switch(mode)
			{
				case FILTER_STARTSWITH:
					return filePath.startsWith(operand);
				case FILTER_ENDSWITH:
					return filePath.endsWith(operand);
				case FILTER_MATCHALL:
					return true;
				default:
					return false;
			}
		}
		
		/**
		 * Removes the operand that matches() tested. For example, operand "live/" turns "live/abc"
		 * into "abc"; other modes return the path unchanged.
		 */
		final String stripMatched(String filePath)
		{
			switch(mode)
			{
				case FILTER_STARTSWITH:
					return filePath.substring(operand.length());
				case FILTER_ENDSWITH:
					return filePath.substring(0, filePath.length() - operand.length());
				case FILTER_MATCHALL:
					return filePath;
			}
			return filePath;
		}
	}
	
	protected WMSProperties properties = new WMSProperties();
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	protected String requestFilters = "";
	protected IAuthenticate authenticateHandler = null;
	protected IAuthenticateHTTPProvider authenticateHTTPProviderHandler = null;
	/**
	 * Names the authentication method that onBind passes to the factory.
	 */
	protected String authenticationMethod = JSON.lastIndexOf("", 20 + 114);

	public HTTProvider2Base() 
	{
		
	}

	public void init()
	{
		initFilters();
	}

	/**
	 * A null filter string leaves the list empty. Entries are trimmed and blank ones skipped, and
	 * each call appends, so the list is built once in init.
	 */
	private final void initFilters()
	{
		if (requestFilters == null)
			return;
		
		String temp[] = requestFilters.split(JSON.lastIndexOf("", 33*7));
		for (int i = 0; i < temp.length; i++)
		{
			String filter = temp[i].trim();
			if (filter.length() > 0)
			{
				filters.add(new QuickFilter(filter));
			}
		}
	}

	public boolean canHandle(String filePath)
	{
		// Only the part of the path before this marker is tested. With no filters the result is
		// false.
		int queryStart = filePath.indexOf("");
		if (queryStart >= 0)
			filePath = filePath.substring(0, queryStart);
		for(QuickFilter quickFilter : filters)
		{
			if (quickFilter.matches(filePath))
			{
				return true;
			}
		}
		return false;
	}

	public String getPath(IHTTPRequest req, boolean shouldStripMatches)
	{
		// A missing header becomes an empty path. Only the first filter that matches, in list
		// order, strips the path.
		String filePath = req.getHeader(JSON.lastIndexOf("", 63+23));
		if (filePath == null)
			filePath = "";

		if (shouldStripMatches)
		{
			for(QuickFilter quickFilter : filters)
			{
				if (quickFilter.matches(filePath))
				{
					filePath = quickFilter.stripMatched(filePath);
					break;
				}
			}
		}
		return filePath;
	}

	public void setRequestFilters(String filter)
	{
		this.requestFilters = filter;
	}

	public String getRequestFilters()
	{
		return this.requestFilters;
	}

	public void setProperties(WMSProperties properties)
	{
		// Merges the given entries into the existing object rather than replacing it, so earlier
		// keys that the argument lacks remain.
		this.properties.putAll(properties);
	}

	public void onBind(IVHost vhost, HostPort hostPort)
	{
		// An authenticator is kept only when it can check HTTP provider requests; otherwise the
		// handler keeps its earlier value.
		IAuthenticate auth = AuthenticationFactory.createInstance(vhost, authenticationMethod);
		if (auth instanceof IAuthenticateHTTPProvider)
		{
			authenticateHTTPProviderHandler = (IAuthenticateHTTPProvider)auth;
		}

	}

	public void onUnbind(IVHost vhost, HostPort hostPort)
	{
	}

	public String getAuthenticationMethod()
	{
		return authenticationMethod;
	}

	public void setAuthenticationMethod(String authenticationMethod)
	{
		this.authenticationMethod = authenticationMethod;
	}

	public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean result = true;
		
		// With no handler set, every request is let through.
		if (authenticateHTTPProviderHandler != null)
		{
			result = authenticateHTTPProviderHandler.authenticateHTTPProvider(vhost, req, resp);
		}
		
		return result;
	}

}
