/*
 * Listener told when a LicenseCounter accepts, rejects or releases a LicenseHolder, with Date and
 * stamp. Rejects carry a reason code and disconnects carry a changed flag.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface ILicenseNotify
{
	public void onAcceptLicense(LicenseCounter counter, LicenseHolder holder, Date date, long stamp);

	public void onRejectLicense(LicenseCounter counter, LicenseHolder holder, int reason, Date date, long stamp);

	public void onDisconnect(LicenseCounter counter, LicenseHolder holder, boolean changed, Date date, long stamp);
}
