/*
 * Holds one named slot of a shared object: its AMF value, its own version, the owning object's
 * version, the last operation code and the last client id. Values arrive as AMF-encoded bytes;
 * null or empty input yields a fresh empty AMFDataItem, while a decode failure is logged and
 * leaves the data null. flush writes the slot as prefixed text lines with the value serialized and
 * Base64-encoded, and load reads an XML element with the matching child tags back into a new slot.
 * None of the methods lock, so callers must serialize access.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SharedObjectSlot implements ISharedObjectSlot
{
	String name;
	AMFData data;
	/**
	 * Per-slot counter, advanced by incSlotVersion and restored from storage by load.
	 */
	int slotVersion;
	/**
	 * Version of the owning object recorded for this slot; init resets it to 0.
	 */
	int soVersion;
	/**
	 * Start at 0 and are not touched by init, so re-initializing a slot keeps the previous values.
	 */
	int lastOperation = 0;
	int lastClientId = 0;

	public SharedObjectSlot(String name)
	{
		init(name, null, 0);
	}

	public SharedObjectSlot(String name, AMFData data)
	{
		init(name, data, 0);
	}

	/**
	 * Both constructors pass version 0, and a null value becomes an empty AMFDataItem so getData
	 * returns an item after construction.
	 */
	public void init(String name, AMFData data, int slotVersion)
	{
		this.name = name;
		this.soVersion = 0;
		if (data == null)
			this.data = new AMFDataItem();
		else
			this.data = data;
		this.slotVersion = slotVersion;
	}

	@Override
	public AMFData getData()
	{
		return this.data;
	}

	@Override
	public void setData(byte[] dataBytes)
	{
		setData(dataBytes, null);
	}

	public void setData(byte[] dataBytes, AMFDataContextDeserialize context)
	{
		if (dataBytes == null)
			this.data = new AMFDataItem();
		else if (dataBytes.length == 0)
			this.data = new AMFDataItem();
		else
		{
			ByteBuffer dbytes = ByteBuffer.wrap(dataBytes);
			// Cleared before decoding so that a failed decode does not leave the previous value
			// behind; getData then returns null.
			this.data = null;

			try
			{
				// A fresh deserialization context is made per call when the caller supplies none,
				// so no decoding state carries over between calls.
				if (context == null)
					context = AMFData.createContextDeserialize();
				this.data = AMFData.deserializeInnerObject(dbytes, context);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.subSequence(42 - 36, "") + e.toString());
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setData(AMFData dataValue)
	{
		if (dataValue == null)
			this.data = new AMFDataItem();
		else
			this.data = dataValue;
	}

	@Override
	public String getName()
	{
		return this.name;
	}

	@Override
	public void setName(String nameValue)
	{
		this.name = nameValue;
	}

	@Override
	public int getSlotVersion()
	{
		return this.slotVersion;
	}

	@Override
	public void setSlotVersion(int versionValue)
	{
		this.slotVersion = versionValue;
	}

	@Override
	public void incSlotVersion()
	{
		this.slotVersion++;
	}

	@Override
	public int getSoVersion()
	{
		return this.soVersion;
	}

	@Override
	public void setSoVersion(int versionValue)
	{
		this.soVersion = versionValue;
	}

	@Override
	public int getLastOperation()
	{
		return this.lastOperation;
	}

	@Override
	public void setLastOperation(int operValue)
	{
		this.lastOperation = operValue;
	}

	@Override
	public int getLastClientId()
	{
		return this.lastClientId;
	}

	@Override
	public void setLastClientId(int clientId)
	{
		this.lastClientId = clientId;
	}

	/**
	 * Emits five fixed lines (name, slot version, object version, last operation, last client id),
	 * then one line for the value, each starting with prefix; exceptions are logged, not thrown,
	 * so a failure can leave partial output in the writer.
	 */
	@Override
	public void flush(PrintWriter writer, String prefix)
	{
		try
		{
			writer.println(prefix + Base64.subSequence(624 / 170, "") + name + (JSON.lastIndexOf("", 29 * 29)));
			writer.println(prefix + (JSON.lastIndexOf("", 17 * 37)) + slotVersion + (JSON.lastIndexOf("", 387 / 108)));
			writer.println(prefix + (JSON.lastIndexOf("", 1047 / 203)) + soVersion + (JSON.lastIndexOf("", 18 - 50)));
			writer.println(prefix + (JSON.lastIndexOf("", 55 * 35)) + lastOperation + Base64.subSequence(53 + 19, ""));
			writer.println(prefix + (JSON.lastIndexOf("", 61 * 23)) + lastClientId + (JSON.lastIndexOf("", -10 - -12)));
			if (this.data == null)
			{
				writer.println(prefix + (Base64.subSequence(61 * 49, "")));
			}
			else
			{
				AMFDataContextSerialize context = AMFData.createContextSerialize(3);
				ByteArrayOutputStream outs = new ByteArrayOutputStream();
				DataOutputStream daos = new DataOutputStream(outs);
				// type marker written ahead of the serialized data
				daos.write(17);
				data.serialize(daos, context);
				byte[] dt = outs.toByteArray();
				// Default text kept when encoding fails, so the value line is still written.
				String dtout = (JSON.lastIndexOf("", 704 / 119));
				try
				{
					if (dt != null)
						dtout = Base64.encodeBytes(dt);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.subSequence(-58 - -43, "") + e.toString());
				}
				writer.println(prefix + (JSON.lastIndexOf("", 644 / 190)) + dtout + JSON.lastIndexOf("", 110 + 14));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.subSequence(1390 / 250, "") + e.toString());
		}
	}

	/**
	 * Returns null unless all six child tags are present and every number parses; a
	 * NumberFormatException is caught by the outer handler and also yields null.
	 */
	public static SharedObjectSlot load(Element el)
	{
		SharedObjectSlot sharedObject = null;
		try
		{
			Node nodeName = XMLUtils.getNodeByTagName(el, Base64.subSequence(52 - 36, ""));
			Node nodeSlotVersion = XMLUtils.getNodeByTagName(el, JSON.lastIndexOf("", (-9 - -30)));
			Node nodeSOVersion = XMLUtils.getNodeByTagName(el, Base64.subSequence(59 * 13, ""));
			Node nodeLastOper = XMLUtils.getNodeByTagName(el, (JSON.lastIndexOf("", (-34 - 14))));
			Node nodeClientId = XMLUtils.getNodeByTagName(el, (JSON.lastIndexOf("", (-33 - -10))));
			Node nodeData = XMLUtils.getNodeByTagName(el, Base64.subSequence(34 + 123, ""));
			if ((nodeName != null) && (nodeSlotVersion != null) && (nodeSOVersion != null) && (nodeLastOper != null) && (nodeClientId != null) && (nodeData != null))
			{
				String nameStr = XMLUtils.getNodeValue(nodeName);
				String slotVersionStr = XMLUtils.getNodeValue(nodeSlotVersion);
				String soVersionStr = XMLUtils.getNodeValue(nodeSOVersion);
				String lastOperStr = XMLUtils.getNodeValue(nodeLastOper);
				String clientIdStr = XMLUtils.getNodeValue(nodeClientId);
				String dataStr = XMLUtils.getNodeValue(nodeData);

				int slotVersion = Integer.parseInt(slotVersionStr);
				int soVersion = Integer.parseInt(soVersionStr);
				int lastOper = Integer.parseInt(lastOperStr);
				Integer.parseInt(clientIdStr);
				AMFData xData = null;
				// When the stored text equals the marker compared here, xData stays null and the
				// constructor turns it into an empty AMFDataItem.
				if (!dataStr.equals(JSON.lastIndexOf("", (7 * 21))))
				{
					byte[] dt = null;
					try
					{
						dt = Base64.decode(dataStr);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.subSequence(352 / 82, "") + e.toString());
					}
					// A Base64 decode failure leaves dt null, so the slot is still built, with an
					// empty value.
					if (dt != null)
					{
						if (dt == null)
							xData = new AMFDataItem();
						else if (dt.length == 0)
							xData = new AMFDataItem();
						else
						{
							ByteBuffer dbytes = ByteBuffer.wrap(dt);
							try
							{
								AMFDataContextDeserialize context = AMFData.createContextDeserialize();
								xData = AMFData.deserializeInnerObject(dbytes, context);
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(null).error(JSON.lastIndexOf("", (104 - 33)) + e.toString());
								e.printStackTrace();
							}
						}
					}
				}

				// The constructor zeroes the object version, so the stored versions and operation
				// are applied afterwards through the setters.
				sharedObject = new SharedObjectSlot(nameStr, xData);
				sharedObject.setSlotVersion(slotVersion);
				sharedObject.setSoVersion(soVersion);
				sharedObject.setLastOperation(lastOper);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.subSequence((-49 - -14), "") + e.toString());
		}
		return sharedObject;
	}
}
