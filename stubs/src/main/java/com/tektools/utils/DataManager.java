package com.tektools.utils;

import com.tektools.kernel.Module;

import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Stand-in for the kernel's data manager: each connection is a new JDBC connection to MariaDB,
 * at the kernel options db.url, db.user and db.password (defaults: the collector database on
 * localhost:3306, root, empty password), closed when released.
 */
public class DataManager
{
	private static final DataManager instance = new DataManager();

	private int opened;
	private int released;
	private int statements;

	public static DataManager getInstance()
	{
		return instance;
	}

	private static String option(String name, String fallback)
	{
		String value = Module.getOption(name);
		return value != null ? value : fallback;
	}

	public DataConnection getConnection()
		throws SQLException
	{
		DataConnection connection = new DataConnection(this, DriverManager.getConnection(
			option("db.url", "jdbc:mariadb://localhost:3306/collector"),
			option("db.user", "root"), option("db.password", "")));
		synchronized(this)
		{
			opened++;
		}
		return connection;
	}

	public void releaseConnection(DataConnection connection)
	{
		if(connection == null)
			return;
		connection.close();
		synchronized(this)
		{
			released++;
		}
	}

	synchronized void countStatement()
	{
		statements++;
	}

	public synchronized String getStatistics()
	{
		return "Data manager statistics: " + opened + " connections opened, " + released +
			" released, " + statements + " statements executed";
	}
}
