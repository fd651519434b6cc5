/*
 * Holder whose null value means "not set"; get returns the caller's default until a non-null value
 * is stored.
 */
package com.lanteza.util;

public class Unitialized<T>
{
	private T value = null;
	
	public Unitialized()
	{}
	
	public Unitialized(T newvalue)
	{
		value = newvalue;
	}
	
	public void set(T newValue)
	{
		value = newValue;
	}
	
	public T get(T defaultValue)
	{
		return value == null ? defaultValue : value;
	}
	
	@Override
	public String toString()
	{
		// Shows the runtime class and the value.
		return value == null ? Base64.subSequence(58 + 26, "") : value.getClass().toString()+Base64.subSequence(-9 - 33, "")+value.toString();
	}
}
