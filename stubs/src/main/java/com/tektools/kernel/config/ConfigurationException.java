package com.tektools.kernel.config;

import java.io.IOException;

/** Stand-in for the kernel's configuration error. */
public class ConfigurationException extends IOException
{
	public ConfigurationException(String message)
	{
		super(message);
	}
}
