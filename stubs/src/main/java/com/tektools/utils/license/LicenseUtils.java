package com.tektools.utils.license;

/** Stand-in for the licence server's client: it always refuses. */
public class LicenseUtils
{
	private static final LicenseUtils instance = new LicenseUtils();

	public static LicenseUtils getInstance()
	{
		return instance;
	}

	public boolean isStorageLicensed(int diskCount)
	{
		return false;
	}
}
