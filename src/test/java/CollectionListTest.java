import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The populator filling collection_list and the digestor handing licensed hosts to workers. */
public class CollectionListTest extends CollectorTestCase
{
	@Test
	public void populatorListsDueHostsOnceAndSkipsDuplicates()
		throws Exception
	{
		// No workers: the digestor leaves licensed hosts listed
		options.setProperty("module.collect.MaxCollectWorkers", "0");
		long now = System.currentTimeMillis();
		long twoMinutesAgo = now - 120000;
		sql("INSERT INTO agent_types VALUES (1,'Linux',1,1),(2,'Manual',1,2)",
			"INSERT INTO devices (DeviceId, deviceIPAddress, LastCollectTime) VALUES" +
			" (1,'due',"+twoMinutesAgo+"),(2,'never',NULL),(3,'recent',"+now+"),(4,'listed',NULL),(5,'manual',NULL)",
			"INSERT INTO devices (DeviceId, deviceIPAddress, Active, Retire) VALUES (6,'inactive',0,0),(7,'retired',1,1)",
			"INSERT INTO device_to_agent_types VALUES (1,1),(2,1),(3,1),(4,1),(5,2),(6,1),(7,1)",
			"INSERT INTO collection_list VALUES ('listed',4,1,42)",
			"INSERT INTO server_setup_parameters VALUES ('stCollectorFreqMinutes','1')");
		start();
		awaitLog("Delaying for 0min(s)");
		assertEquals("due,1,5," + twoMinutesAgo + ";listed,4,1,42;never,2,5,0",
			query("SELECT deviceIPAddress, DeviceId, priority, time FROM collection_list ORDER BY deviceIPAddress"));

		// Without the parameter the frequency is 30 minutes: a host collected 2 minutes ago is not due
		stopAll();
		sql("DELETE FROM server_setup_parameters", "DELETE FROM collection_list");
		log.clear();
		start();
		awaitLog("Delaying for 29min(s)");
		assertEquals("listed;never", query("SELECT deviceIPAddress FROM collection_list ORDER BY deviceIPAddress"));

		// A frequency of 0 skips the pass and waits 30 minutes
		stopAll();
		sql("INSERT INTO server_setup_parameters VALUES ('stCollectorFreqMinutes','0')", "DELETE FROM collection_list");
		log.clear();
		start();
		awaitLog("Delaying for 30min(s)");
		assertEquals("", query("SELECT * FROM collection_list"));
	}

	@Test
	public void digestorDropsUncollectableHostsAndAssignsLicensedOnes()
		throws Exception
	{
		options.setProperty("module.collect.SocketTimeout", "3000");
		long now = System.currentTimeMillis();
		// An agent that accepts connections and never answers keeps its host in collection
		try(ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
		{
			sql("INSERT INTO agent_types VALUES (1,'Linux',1,1),(2,'Oracle',2,1)",
				"INSERT INTO devices (DeviceId, parentDeviceId, deviceIPAddress, rmagentport, Active, Retire, LastCollectTime) VALUES" +
				" (1,0,'127.0.0.1',"+silent.getLocalPort()+",1,0,"+now+"),(2,1,'127.0.0.1',"+silent.getLocalPort()+",1,0,"+now+")," +
				" (3,0,'retired',1,1,1,"+now+"),(4,0,'inactive',1,0,0,"+now+"),(5,0,'unlicensed',1,1,0,"+now+")",
				"INSERT INTO device_to_agent_types VALUES (1,1),(2,2),(3,1),(4,1),(5,2)",
				// The child is listed: it is collected through its licensed parent
				"INSERT INTO collection_list VALUES ('127.0.0.1',2,5,0),('retired',3,5,0),('inactive',4,5,0),('unlicensed',5,5,0)");
			start();
			awaitLog("Collection in progress for: 127.0.0.1");
			assertEquals("127.0.0.1", query("SELECT deviceIPAddress FROM collection_list"));
		}
		assertEquals(true, logged("Assigning collect worker to: 127.0.0.1"));
		assertEquals(true, logged("Will not collect from retired:1: device not active [1] or has been retired [1]"));
		assertEquals(true, logged("Will not collect from inactive:1: device not active [0] or has been retired [0]"));
		assertEquals(true, logged("Cannot collect data from unlicensed:1, please assign a license to parent device!"));
	}
}
