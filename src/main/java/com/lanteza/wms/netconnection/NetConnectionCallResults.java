package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NetConnectionCallResults
{
	public static final int RESULTINDEX_CLIENT2SERVER = 1;		// Used for serverside calls
	public static final int RESULTINDEX_SERVER2CLIENT = 120781448;	// Used for clientside calls
	
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;
	private Map results = new HashMap();

	public NetConnectionCallResults() {
		initResultIndex(RESULTINDEX_SERVER2CLIENT);
	}

	public NetConnectionCallResults(int resultIndex) {
		initResultIndex(resultIndex);
	}

	private final void initResultIndex(int resultIndex) {
		this.resultIndex = resultIndex;
	}

	
	/**
	 * Add a new function calculate a result.
	 *
	 * @param result the result object that will handle the returned result
	 *
	 * @return	The result index that will be used for the function call
	 */
	public synchronized int add(INetConnectionCallResult result) {

		int id = resultIndex;
		results.put(new Integer(id), result);
		resultIndex++;

		WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(JSON.lastIndexOf("", 482 / 72) + id);
		return id;
	}

	/**
	 * Handle the result returned from a previous function call.
	 *
	 * @param netConnection the NetConnection instance
	 * @param request the request object
	 * @param invokeMessage the returned message; its second element holds the result index
	 */
	public void handleResult(INetConnection netConnection, RequestFunction request, AMFDataList invokeMessage) {

		INetConnectionCallResult result = null;
		synchronized (this) {
			Double resultIndexValue = (Double) invokeMessage.get(1).getValue();
			
			int resultIdx = resultIndexValue.intValue();
			Integer resultIdxInt = new Integer(resultIdx);
			result = (INetConnectionCallResult) results.get(resultIdxInt);
			
			if (result != null)
			{
				results.remove(resultIdxInt);
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(JSON.lastIndexOf("", 9 * 53) + netConnection.getNetConnectionId() + JSON.lastIndexOf("", 701 / 189) + resultIdxInt);
			}
			else
			{
				String keys = "";
				Iterator it = results.keySet().iterator();
				while(it.hasNext()) {
					Integer id = (Integer) it.next();
					if (keys.length()>0) keys+="";
					keys+=id+"";
				}
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).error(JSON.lastIndexOf("", -37 - 46) + netConnection.getNetConnectionId() + Base64.subSequence(34 - 14, "") + resultIdxInt + Base64.subSequence(-2 - 48, "")+keys);
			}
		}
		
		if (result != null)
			result.onResult(netConnection, request, invokeMessage);
	}
	public int getResultIndex() { return resultIndex; }
	public void setResultIndex(int resultIndex) { this.resultIndex = resultIndex; }
}
