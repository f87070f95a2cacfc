package com.tektools.datamodel.utils;

import com.tektools.utils.DataConnection;
import com.tektools.utils.DataManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/** Stand-in for the kernel's data model handler: server setup parameters. */
public class CollectionDatabaseHandler
{
	private Logger logger = Logger.getLogger(CollectionDatabaseHandler.class.getName());

	/** The value of the server setup parameter, null when absent or on an SQL error. */
	public String getSSPValue(String name)
	{
		DataManager dataManager = DataManager.getInstance();
		DataConnection connection = null;
		try
		{
			connection = dataManager.getConnection();
			PreparedStatement statement = connection.prepareStatement(
				"SELECT value FROM server_setup_parameters WHERE name = ?");
			statement.setString(1, name);
			ResultSet rs = statement.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		}
		catch(SQLException e)
		{
			logger.warn("Could not read server setup parameter " + name + ": " + e.getMessage(), e);
			return null;
		}
		finally
		{
			dataManager.releaseConnection(connection);
		}
	}
}
