/*
 * An empty interface that declares no methods or constants.
 */
package com.lanteza.wms.admin;

public interface AdminServerNotifierMBean
{
}
