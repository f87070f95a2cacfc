/*
 * Gives each test a fresh MariaDB database built from src/main/schema.sql, an install root in a
 * temporary folder with bin/collector.sh, and kernel options naming mod.adm.collect.Collector. The
 * static appender copies every rendered log message into the shared log that awaitLog and logged
 * search; it is cleared before each test. Options must be set before start(), since Kernel.load
 * reads them. Every module and agent started is remembered and stopped by stopAll after the test.
 * await polls every 100 ms for up to 20 seconds.
 */
import com.sun.net.httpserver.HttpServer;
import com.tektools.agent.Agent;
import com.tektools.kernel.Kernel;
import com.tektools.kernel.Module;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.fail;

/**
 * Runs the module as the kernel does (Kernel.load, start, stop), against a MariaDB database
 * made from the schema, with an install root in a temporary folder.
 */
public abstract class CollectorTestCase
{
	/**
	 * The URL has no database name, so it also works before collector_test exists.
	 */
	static final String SERVER = "jdbc:mariadb://localhost:3306/";
	/**
	 * The list is static and synchronized, so module threads can append to it while the test reads
	 * it.
	 */
	static final List<String> log = Collections.synchronizedList(new ArrayList<String>());

	static
	{
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.INFO);
		Logger.getRootLogger().addAppender(new AppenderSkeleton()
		{
			protected void append(LoggingEvent event)
			{
				// Only the rendered message is kept; the level and logger name are dropped.
				log.add(event.getRenderedMessage());
			}

			public void close()
			{
			}

			public boolean requiresLayout()
			{
				return false;
			}
		});
	}

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	protected File root;
	protected Properties options = new Properties();
	private final List<Module> modules = new ArrayList<Module>();
	private final List<HttpServer> agents = new ArrayList<HttpServer>();

	@Before
	public void createDatabaseAndRoot()
		throws Exception
	{
		// db.url is not set yet, so sql() connects to the bare server to drop and recreate the
		// database.
		sql("DROP DATABASE IF EXISTS collector_test", "CREATE DATABASE collector_test");
		options.setProperty("db.url", SERVER + "collector_test");
		// The schema is split on ';'; the empty pieces this leaves are skipped by sql().
		sql(new String(Files.readAllBytes(Paths.get("src/main/schema.sql"))).split(";"));
		root = temp.newFolder("root");
		new File(root, "bin").mkdirs();
		// The default heap that CollectorTest expects to see recorded as 512.
		writeExtArgs("-Xms256m -Xmx512m -server");
		options.setProperty("kernel.root", root.getPath());
		options.setProperty("kernel.module", "mod.adm.collect.Collector");
		options.setProperty("module.collect.CheckListFrequency", "300");
		log.clear();
	}

	@After
	public void stopAll()
	{
		// CollectionListTest also calls this in the middle of a test; clearing both lists keeps
		// the later @After call from stopping the same objects twice.
		for(Module module : modules)
			module.stop();
		for(HttpServer agent : agents)
			agent.stop(0);
		modules.clear();
		agents.clear();
	}

	protected void writeExtArgs(String extArgs)
		throws Exception
	{
		Files.write(new File(root, "bin/collector.sh").toPath(), ("EXT_ARGS=\"" + extArgs + "\"\n").getBytes());
	}

	protected Module start()
		throws Exception
	{
		// The module is recorded before start, so stopAll stops it even if start throws.
		Module module = Kernel.load(options);
		modules.add(module);
		module.start();
		return module;
	}

	/** Starts an agent stand-in on a free loopback port, serving the folder. */
	protected HttpServer agent(File folder, String osType, String password)
		throws Exception
	{
		// No keystore is passed, so the agent serves plain HTTP and reports Core-Version 5.1.2.
		HttpServer agent = Agent.start(0, folder, "5.1.2", osType, password, null, null);
		agents.add(agent);
		return agent;
	}

	protected static int freePort()
		throws Exception
	{
		// The socket is closed before the port is returned, so a connection to that port is
		// refused unless something else binds it.
		try(ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	/** Runs the statements on the test database (on the server before it exists). */
	protected void sql(String... statements)
		throws Exception
	{
		// Falls back to the bare server URL until createDatabaseAndRoot sets db.url.
		try(Connection c = DriverManager.getConnection(options.getProperty("db.url", SERVER), "root", "");
			Statement s = c.createStatement())
		{
			for(String statement : statements)
			{
				if(statement.trim().length() > 0)
					s.execute(statement);
			}
		}
	}

	/** The rows as "a,b;c,d". */
	protected String query(String sql)
		throws Exception
	{
		StringBuilder rows = new StringBuilder();
		// A NULL column is appended as "null", as in "null,null".
		try(Connection c = DriverManager.getConnection(options.getProperty("db.url"), "root", "");
			ResultSet rs = c.createStatement().executeQuery(sql))
		{
			while(rs.next())
			{
				if(rows.length() > 0)
					rows.append(';');
				for(int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					rows.append(i > 1 ? "," : "").append(rs.getString(i));
			}
		}
		return rows.toString();
	}

	protected static boolean logged(String fragment)
	{
		// Iterating a synchronized list requires holding its lock while appenders may add.
		synchronized(log)
		{
			for(String line : log)
			{
				if(line != null && line.contains(fragment))
					return true;
			}
		}
		return false;
	}

	protected static void await(String what, Callable<Boolean> condition)
		throws Exception
	{
		// The condition is checked before each sleep, and the test fails once 20 seconds pass
		// without it holding.
		for(long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(100))
		{
			if(System.currentTimeMillis() > end)
				fail("Timed out waiting for " + what);
		}
	}

	protected static void awaitLog(final String fragment)
		throws Exception
	{
		await("log: " + fragment, () -> logged(fragment));
	}

	protected void awaitQuery(final String sql, final String rows)
		throws Exception
	{
		await(sql + " -> " + rows, () -> query(sql).equals(rows));
	}
}
