/*
 * Listener told of a slot that is set or deleted on a shared object, registered through
 * ISharedObject.addSlotListener.
 */
package com.lanteza.wms.sharedobject;

public interface ISharedObjectSlotNotify
{
	public void onSlotSetValue(ISharedObject sharedObject, ISharedObjectSlot slot);

	public void onSlotDelete(ISharedObject sharedObject, ISharedObjectSlot slot);
}
