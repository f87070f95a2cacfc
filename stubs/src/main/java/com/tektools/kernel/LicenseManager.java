package com.tektools.kernel;

import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/** Stand-in for the kernel's licence manager: it logs the arrays it is handed. */
public class LicenseManager
{
	private Logger logger = Logger.getLogger(LicenseManager.class.getName());

	public void checkAndUpdateLicenseForSTMDevicesInOrionIntegrationMode(
		Set<StorageArray> uniqueArrays, Map<String,StorageArray> duplicateArrays)
	{
		logger.info("Unique arrays to check against the license: " + uniqueArrays);
		logger.info("Duplicate arrays to check against the license: " + duplicateArrays);
	}
}
