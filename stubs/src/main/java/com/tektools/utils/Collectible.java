/*
 * Devices keep the order they were added in, and the device id and OS type come from the first
 * one, so either getter throws IndexOutOfBoundsException until addDevice has run. The username is
 * fixed as collector and the realm is null.
 */
package com.tektools.utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the kernel's collection job bean: the host to collect from, its devices in the
 * order they were added, and the archive being processed.
 */
public class Collectible
{
	/** A device of the host: its id and type. */
	public static class Device
	{
		public final int id;
		public final String type;

		Device(int id, String type)
		{
			this.id = id;
			this.type = type;
		}
	}

	private final List<Device> devices = new ArrayList<Device>();
	private String host;
	private int port;
	private String password;
	private boolean sslEnabled;
	private String coreVersion;
	private InputStream inputStream;
	private Throwable error;
	private String moduleType;
	private String moduleVersion;
	private String archiveName;
	private String archiveExtension;
	private String archiveIndex;
	private String dataType;

	public void addDevice(int id, String type)
	{
		devices.add(new Device(id, type));
	}

	public List<Device> getDevices()
	{
		return devices;
	}

	/** The first device's id. */
	public int getDeviceId()
	{
		return devices.get(0).id;
	}

	/** The first device's type. */
	public String getOsType()
	{
		return devices.get(0).type;
	}

	/** The account the collector signs in with at the agents. */
	public String getUsername()
	{
		return "collector";
	}

	/** Any realm. */
	public String getAuthRealm()
	{
		return null;
	}

	public String getHost() { return host; }
	public void setHost(String host) { this.host = host; }
	public int getPort() { return port; }
	public void setPort(int port) { this.port = port; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public boolean isSslEnabled() { return sslEnabled; }
	public void setSslEnabled(boolean sslEnabled) { this.sslEnabled = sslEnabled; }
	public String getCoreVersion() { return coreVersion; }
	public void setCoreVersion(String coreVersion) { this.coreVersion = coreVersion; }
	public InputStream getInputStream() { return inputStream; }
	public void setInputStream(InputStream inputStream) { this.inputStream = inputStream; }
	public Throwable getError() { return error; }
	public void setError(Throwable error) { this.error = error; }
	public void setModuleType(String moduleType) { this.moduleType = moduleType; }
	public void setModuleVersion(String moduleVersion) { this.moduleVersion = moduleVersion; }
	public String getArchiveName() { return archiveName; }
	public void setArchiveName(String archiveName) { this.archiveName = archiveName; }
	public String getArchiveExtension() { return archiveExtension; }
	public void setArchiveExtension(String archiveExtension) { this.archiveExtension = archiveExtension; }
	public String getArchiveIndex() { return archiveIndex; }
	public void setArchiveIndex(String archiveIndex) { this.archiveIndex = archiveIndex; }
	public void setDataType(String dataType) { this.dataType = dataType; }
}
