/*
 * Check that a ConnectionCounter runs on a ConnectionHolder with given bytes, returning a boolean
 * verdict.
 */
package com.lanteza.wms.client;

public interface IConnectionValidator
{
	public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] checkBytes);
}
