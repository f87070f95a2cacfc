package com.tektools.kernel;

import com.tektools.utils.DataConnection;
import com.tektools.utils.DataManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the kernel's disk counter. The integration mode is the kernel option
 * kernel.integrationMode; the integrated server is not here, so it lists no arrays.
 */
public class TotalDiskCounter
{
	public boolean isOrionIntegrationMode()
	{
		return Boolean.parseBoolean(Module.getOption("kernel.integrationMode"));
	}

	/** The arrays of non-retired devices. */
	public List<StorageArray> getSTMArrays()
	{
		List<StorageArray> arrays = new ArrayList<StorageArray>();
		DataManager dataManager = DataManager.getInstance();
		DataConnection connection = null;
		try
		{
			connection = dataManager.getConnection();
			ResultSet rs = connection.executeQuery(
				"SELECT a.deviceId, a.serialNumber, a.numberOfDisks FROM ent_san_storage_current a" +
				" INNER JOIN devices b ON a.deviceId = b.deviceId WHERE b.retire = 0 ORDER BY a.deviceId");
			while(rs.next())
				arrays.add(new StorageArray(rs.getInt(1), rs.getString(2), rs.getInt(3)));
		}
		catch(SQLException e)
		{
			Module.redirectException(e);
		}
		finally
		{
			dataManager.releaseConnection(connection);
		}
		return arrays;
	}

	public List<StorageArray> getSRMArrays()
	{
		return new ArrayList<StorageArray>();
	}

	/**
	 * Arrays with the same serial number in both lists are duplicates (keyed by serial number),
	 * the others unique; each distinct array's disks count once in the total.
	 */
	public Map<String,Object> getUniqueAndDuplicateArraysInSTMAndSRMAlongWithTotalDiskCount(
		List<StorageArray> stmArrays, List<StorageArray> srmArrays)
	{
		Set<String> srmSerials = new HashSet<String>();
		int total = 0;
		for(StorageArray array : srmArrays)
		{
			srmSerials.add(array.getSerialNumber());
			total += array.getNumberOfDisks();
		}
		Set<StorageArray> unique = new HashSet<StorageArray>(srmArrays);
		Map<String,StorageArray> duplicate = new HashMap<String,StorageArray>();
		for(StorageArray array : stmArrays)
		{
			if(srmSerials.contains(array.getSerialNumber()))
			{
				duplicate.put(array.getSerialNumber(), array);
				continue;
			}
			unique.add(array);
			total += array.getNumberOfDisks();
		}
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("Total Disk Count", Integer.valueOf(total));
		map.put("Unique", unique);
		map.put("Duplicate", duplicate);
		return map;
	}
}
