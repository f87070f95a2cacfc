/*
 * Checks the collect module end to end: each test builds archive folders, starts agents that serve
 * them, seeds the MariaDB tables through sql(), starts the module through the inherited start(),
 * then waits on log lines and rows. A collection is started either by the populator, when
 * stCollectorFreqMinutes makes a host due, or by calling REMOTE_forceCollection through
 * reflection. The assertions read the archive folder under the install root, the agent folders the
 * purge empties, and the agentVersion and LastCollectTime stamps in devices.
 */
import com.sun.net.httpserver.HttpServer;
import com.tektools.agent.Agent;
import com.tektools.kernel.Module;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Collecting from the agent stand-in: archives, purge, stamps, and the refused paths. */
public class CollectWorkerTest extends CollectorTestCase
{
	/**
	 * Makes a fresh temporary folder with one file per name, each holding "data of <name>", so a
	 * stored copy can be matched to its source; no names gives an empty folder.
	 */
	private File archives(String... names)
		throws Exception
	{
		File folder = temp.newFolder();
		for(String name : names)
			Files.write(new File(folder, name).toPath(), ("data of " + name).getBytes());
		return folder;
	}

	/**
	 * Sorts the names so the result does not depend on the order File.list returns; an empty
	 * folder gives "".
	 */
	private static String list(File folder)
	{
		String[] names = folder.list();
		Arrays.sort(names);
		return String.join(" ", names);
	}

	private File stored()
	{
		return new File(root, "agent/modules/collect/archives/127.0.0.1");
	}

	/** Forces a collection through the method the kernel serves over XML-RPC. */
	private void force(Module module, String os, int port, int deviceId)
		throws Exception
	{
		module.getClass().getMethod("REMOTE_forceCollection", String.class, String.class, int.class, int.class)
			.invoke(module, os, "127.0.0.1", port, deviceId);
	}

	@Test
	public void dueDeviceIsCollectedPurgedAndStamped()
		throws Exception
	{
		// Three archives that all parse, so all three are expected to be copied and then purged.
		File folder = archives("unix_5.1-cpu-1.dat", "unix_5.1-cpu-2.dat", "unix_5.1-disk-1.dat");
		// The agent reports "linux" in lower case while device 10 says Linux; the final stamps
		// expect the device to be collected anyway.
		int port = agent(folder, "linux", "secret").getAddress().getPort();
		// An HTTPS agent with a self-signed certificate, reached as localhost
		File keystore = new File(temp.getRoot(), "agent.p12");
		// keytool must exit 0; it writes a PKCS12 key pair for CN=localhost that the HTTPS agent
		// below serves.
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "agent",
			"-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
			"-storepass", "changeit").inheritIO().start().waitFor());
		// A second agent, over HTTPS with the same password, serving one mem archive.
		HttpServer https = Agent.start(0, archives("unix_5.1-mem-1.dat"), "5.1.2", "Linux", "secret", keystore, "changeit");
		// devices.password holds the Base64 form of the agent password.
		String password = Base64.getEncoder().encodeToString("secret".getBytes());
		// Device 10 is a never-collected Linux parent, so it is due under a 1-minute frequency.
		// Devices 11 and 12 are Oracle-typed children with LastCollectTime 5. Device 12's HostOS
		// is NetApp. Device 13 is reached as localhost with sslEnabled set.
		sql("INSERT INTO agent_types VALUES (1,'Linux',1,1),(2,'Oracle',2,1)",
			"INSERT INTO devices (DeviceId, parentDeviceId, deviceIPAddress, rmagentport, password, HostOS, LastCollectTime) VALUES" +
			" (10,0,'127.0.0.1',"+port+",'"+password+"','Linux',NULL),(11,10,'127.0.0.1',"+port+",'"+password+"','Oracle',5)," +
			" (12,10,'127.0.0.1',"+port+",'"+password+"','NetApp',5)",
			"INSERT INTO devices (DeviceId, deviceIPAddress, rmagentport, password, sslEnabled) VALUES (13,'localhost',"+https.getAddress().getPort()+",'"+password+"',1)",
			"INSERT INTO device_to_agent_types VALUES (10,1),(11,2),(12,2),(13,1)",
			"INSERT INTO server_setup_parameters VALUES ('stCollectorFreqMinutes','1')");
		start();

		// Waiting for both hosts to leave the collection list marks the end of both collections.
		awaitLog("Collect worker removing host from collection list: 127.0.0.1");
		awaitLog("Collect worker removing host from collection list: localhost");
		https.stop(0);
		// The agents' certificates are trusted by the workers alone, not by the rest of the JVM
		assertTrue(!HttpsURLConnection.getDefaultHostnameVerifier().verify("localhost", null));
		// The HTTPS host's archive goes into a folder named by the address string 'localhost', not
		// by its IP.
		assertTrue(new File(root, "agent/modules/collect/archives/localhost/unix_5.1-mem-1.dat").exists());
		assertEquals("", query("SELECT * FROM collection_list"));
		assertEquals("unix_5.1-cpu-1.dat unix_5.1-cpu-2.dat unix_5.1-disk-1.dat", list(stored()));
		assertEquals("data of unix_5.1-disk-1.dat", new String(Files.readAllBytes(new File(stored(), "unix_5.1-disk-1.dat").toPath())));
		// The purge POST has deleted every archive the agent sent.
		assertEquals("", list(folder));
		// All four devices get agentVersion 5.1.2, but only device 12 keeps LastCollectTime 5, so
		// "LastCollectTime > 5" gives 0 for it and 1 for the other three.
		assertEquals("10,5.1.2,1;11,5.1.2,1;12,5.1.2,0;13,5.1.2,1",
			query("SELECT DeviceId, agentVersion, LastCollectTime > 5 FROM devices ORDER BY DeviceId"));
	}

	@Test
	public void archiveNamesThresholdMarkerAndPurgeTable()
		throws Exception
	{
		// Each malformed name breaks the module_version-item-index.ext pattern at a different
		// position, checked by the log lines below. threshold-marker is not an archive.
		File folder = archives("readme.txt", "threshold-marker", "unix_5.1-cpu-1.dat", "unix_5.1-cpu-2.dat",
			"unix_5.1-cpu-3", "unix_5.1-cpu.dat", "unix_5.1.dat", "win_2.0-mem-7.log");
		// No password on either side, so the request is accepted.
		int port = agent(folder, "Linux", null).getAddress().getPort();
		// The host is listed beforehand, with device 20 at priority 5, so the forced job finds a
		// listing to keep.
		sql("INSERT INTO devices (DeviceId, deviceIPAddress) VALUES (20,'127.0.0.1')",
			"INSERT INTO collection_list VALUES ('127.0.0.1',20,5,0)");
		force(start(), "Linux", port, 20);

		// The threshold marker keeps the host listed after collecting instead of removing it.
		awaitLog("leaving host in collection list: 127.0.0.1");
		assertEquals("unix_5.1-cpu-1.dat unix_5.1-cpu-2.dat win_2.0-mem-7.log", list(stored()));
		// The purge table groups indexes per item: cpu-1 and cpu-2 become "unix_5.1-cpu [1,2]".
		assertTrue(logged("  - Purgable item: unix_5.1-cpu [1,2]"));
		assertTrue(logged("  - Purgable item: win_2.0-mem [7]"));
		// Only the three valid archives were purged; every rejected file and the marker stay with
		// the agent.
		assertEquals("readme.txt threshold-marker unix_5.1-cpu-3 unix_5.1-cpu.dat unix_5.1.dat", list(folder));
		assertTrue(logged("[readme.txt]: could not determine module position"));
		assertTrue(logged("[unix_5.1.dat]: could not determine version position"));
		assertTrue(logged("[unix_5.1-cpu.dat]: could not determine index position"));
		assertTrue(logged("[unix_5.1-cpu-3]: could not determine extension position"));
		assertEquals("127.0.0.1", query("SELECT deviceIPAddress FROM collection_list"));
		// Keeping the host listed still stamps the version and the collect time.
		assertEquals("5.1.2,1", query("SELECT agentVersion, LastCollectTime > 0 FROM devices"));
	}

	@Test
	public void wrongOsTypeOrPasswordStampsNothing()
		throws Exception
	{
		// An agent whose OS-Type differs from the Linux the job asks for.
		int windows = agent(archives("unix_5.1-cpu-1.dat"), "Windows", null).getAddress().getPort();
		File locked = archives("unix_5.1-cpu-1.dat");
		// Device 30 has no stored password, so this agent answers 401.
		int secret = agent(locked, "Linux", "secret").getAddress().getPort();
		int open = agent(archives("threshold-marker", "unix_5.1-cpu-1.dat", "unix_5.1-cpu-2.dat"), "Linux", null).getAddress().getPort();
		sql("INSERT INTO agent_types VALUES (1,'Linux',1,1)",
			"INSERT INTO devices (DeviceId, deviceIPAddress) VALUES (30,'127.0.0.1')");
		// One worker, so each job below is handed to the worker that ran the one before
		options.setProperty("module.collect.MaxCollectWorkers", "1");
		// Every job below shares this one worker.
		Module module = start();

		force(module, "Linux", windows, 30);
		awaitLog("OS-Type reported by host 'Windows' does not match expected OS-Type 'Linux'");
		awaitLog("will not update last collect time for: 127.0.0.1");
		// Clearing the log makes the next awaitLog of the same message wait for the second job,
		// not match the first.
		log.clear();
		force(module, "Linux", secret, 30);
		awaitLog("Collect worker encountered HttpException: Unauthorized");
		awaitLog("will not update last collect time for: 127.0.0.1");
		// A refused request purges nothing and stores nothing.
		assertEquals("unix_5.1-cpu-1.dat", list(locked));
		assertEquals("null,null", query("SELECT agentVersion, LastCollectTime FROM devices"));
		assertTrue(!stored().exists());

		// A job that throws (a stored password that is not Base64), after one that collected
		// with a threshold marker, stamps nothing, leaves no listing, and the worker goes on
		sql("INSERT INTO devices (DeviceId, deviceIPAddress) VALUES (31,'127.0.0.1'),(33,'127.0.0.1')");
		// Device 31 collects and, because of the marker, keeps the listing.
		force(module, "Linux", open, 31);
		awaitLog("leaving host in collection list: 127.0.0.1");
		// Device 32 is listed directly with password 'secret!', which is not Base64, so its job is
		// expected to throw.
		sql("INSERT INTO devices (DeviceId, deviceIPAddress, rmagentport, password) VALUES (32,'127.0.0.1',"+open+",'secret!')",
			"INSERT INTO device_to_agent_types VALUES (32,1)", "INSERT INTO collection_list VALUES ('127.0.0.1',32,5,0)");
		awaitLog("Collect worker encountered exception during collection");
		// After the throwing job, the listing is expected to be gone.
		awaitQuery("SELECT * FROM collection_list", "");
		// A digestor pass that began after the listing was gone, then the worker back in the pool
		log.clear();
		// A statistics line logged after the clear shows that a digestor pass ran once the listing
		// was gone.
		awaitLog("Data manager statistics");
		// The factory class is loaded through the module's class loader and reached by reflection,
		// as the module sees it.
		Object factory = module.getClass().getClassLoader().loadClass("mod.adm.collect.CollectWorkerFactory")
			.getMethod("getInstance").invoke(null);
		await("the worker back in the pool", () -> factory.getClass().getMethod("getNumActiveWorkers").invoke(factory).equals(0));
		force(module, "Linux", agent(archives("unix_5.1-disk-1.dat"), "Linux", null).getAddress().getPort(), 33);
		// Devices 30 and 32 stay unstamped; 31 and the last job's device 33 are stamped, which
		// shows the worker still ran a job after the exception.
		awaitQuery("SELECT DeviceId, LastCollectTime IS NOT NULL FROM devices ORDER BY DeviceId", "30,0;31,1;32,0;33,1");
	}
}
