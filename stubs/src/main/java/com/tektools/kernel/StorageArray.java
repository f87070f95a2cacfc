/*
 * Final id, serial and disk count; toString is what the licence manager logs.
 */
package com.tektools.kernel;

/** Stand-in for the kernel's storage array: a row of ent_san_storage_current. */
public class StorageArray
{
	private final int deviceId;
	private final String serialNumber;
	private final int numberOfDisks;

	public StorageArray(int deviceId, String serialNumber, int numberOfDisks)
	{
		this.deviceId = deviceId;
		this.serialNumber = serialNumber;
		this.numberOfDisks = numberOfDisks;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public int getNumberOfDisks()
	{
		return numberOfDisks;
	}

	public String toString()
	{
		return "array " + deviceId + " [" + serialNumber + ", " + numberOfDisks + " disks]";
	}
}
