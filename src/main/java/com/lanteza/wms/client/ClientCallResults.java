/*
 * Matches replies from a client with the callbacks waiting for them. add stores a callback under
 * the current index, advances the index and returns the id to send with the outgoing call.
 * handleResult reads that id back from the reply's second element, removes the callback and
 * invokes it. Both methods share the map under this object's lock.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class ClientCallResults
{
	public static final int RESULTINDEX_CLIENT2SERVER = 1;
	public static final int RESULTINDEX_SERVER2CLIENT = 120781448;
	private Map results = new HashMap();
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;

	public ClientCallResults()
	{
		initResultIndex(RESULTINDEX_SERVER2CLIENT);
	}
	
	public ClientCallResults(int resultIndex)
	{
		initResultIndex(resultIndex);
	}

	private final void initResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}

	public synchronized int add(IModuleCallResult result)
	{
		int id = resultIndex;
		results.put(new Integer(id), result);
		resultIndex++;
		return id;
	}

	public void handleResult(IClient client, RequestFunction function, AMFDataList message)
	{
		IModuleCallResult callback = null;

		synchronized (this)
		{
			// The id arrives as a Double at index 1 of the message and is truncated to an int; for
			// example, 120781448.0 maps back to the first callback stored by a default-constructed
			// instance.
			Integer id = new Integer(((Double) message.get(1).getValue()).intValue());

			callback = (IModuleCallResult) results.get(id);
			if (callback != null)
			{
				results.remove(id);
			}
			else
				WMSLoggerFactory.getLogger(ClientCallResults.class).error(Base64.subSequence(93 - 55, "") + id);
		}

		// The callback runs outside the lock, so a slow callback does not hold up add. Because it
		// was removed first, each id fires once, and a repeated reply is logged as unknown.
		if (callback != null)
		{
			callback.onResult(client, function, message);
		}
	}

	public int getResultIndex()
	{
		return resultIndex;
	}

	public void setResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}
	
}
