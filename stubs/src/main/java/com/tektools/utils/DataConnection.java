package com.tektools.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stand-in for the kernel's pooled connection: each query and update runs on a new statement,
 * so a result can still be read while other statements run.
 */
public class DataConnection
{
	private final DataManager dataManager;
	private final Connection connection;

	DataConnection(DataManager dataManager, Connection connection)
	{
		this.dataManager = dataManager;
		this.connection = connection;
	}

	public ResultSet executeQuery(String sql)
		throws SQLException
	{
		dataManager.countStatement();
		return connection.createStatement().executeQuery(sql);
	}

	public int executeUpdate(String sql)
		throws SQLException
	{
		dataManager.countStatement();
		return connection.createStatement().executeUpdate(sql);
	}

	public PreparedStatement prepareStatement(String sql)
		throws SQLException
	{
		dataManager.countStatement();
		return connection.prepareStatement(sql);
	}

	void close()
	{
		try
		{
			connection.close();
		}
		catch(SQLException e)
		{
		}
	}
}
