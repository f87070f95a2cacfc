/*
 * Checks the collector's lifecycle through CollectorTestCase.start(): the options it logs, the
 * names of its populator, digestor and worker threads, and that stop ends them. Kernel.load must
 * fail when CheckListFrequency is missing. A disk-count licence check runs over
 * ent_san_storage_current, with a second path in integration mode. Start also writes a heap size,
 * pid and JMX port entry into webapps/ROOT/bin/configServices.properties.
 */
import com.tektools.kernel.Kernel;
import com.tektools.kernel.Module;
import com.tektools.kernel.config.ConfigurationException;

import java.io.File;
import java.io.FileReader;
import java.util.Properties;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The collector's start: options, the two jobs, stop, the licence check and the heap record. */
public class CollectorTest extends CollectorTestCase
{
	/**
	 * Finds threads by name among all live threads, so the assertions depend on the names the
	 * module gives its threads.
	 */
	private static boolean threadAlive(String name)
	{
		for(Thread thread : Thread.getAllStackTraces().keySet())
		{
			if(thread.getName().equals(name) && thread.isAlive())
				return true;
		}
		return false;
	}

	@Test
	public void startReadsOptionsRunsBothJobsAndStopHaltsThem()
		throws Exception
	{
		options.setProperty("module.collect.MaxCollectWorkers", "5");
		// A licensed, due host whose port refuses: a worker is made and goes back to the pool
		sql("INSERT INTO agent_types VALUES (1,'Linux',1,1)",
			"INSERT INTO devices (DeviceId, deviceIPAddress, rmagentport) VALUES (1,'127.0.0.1'," + freePort() + ")",
			"INSERT INTO device_to_agent_types VALUES (1,1)");
		Module module = start();

		assertTrue(logged("Initializing collector"));
		// 300 comes from the base options; the two 10000 ms timeouts are the values logged when
		// neither option is set.
		assertTrue(logged("Check list frequency: 300"));
		assertTrue(logged("Socket timeout: 10000"));
		assertTrue(logged("Connect timeout: 10000"));
		assertTrue(logged("Max collect workers: 5"));
		// With no stCollectorFreqMinutes row, the populator waits 29 of a 30-minute frequency.
		awaitLog("Delaying for 29min(s) until collection list population");
		awaitLog("Collect worker final collect status indicates error");
		assertTrue(threadAlive("CollectListDigestor"));
		assertTrue(threadAlive("mod.adm.collect.CollectListPopulator"));
		assertTrue(threadAlive("CollectWorker"));

		module.stop();
		// Each of the three threads must end within await's 20 seconds.
		await("threads halted", () -> !threadAlive("CollectListDigestor")
			&& !threadAlive("mod.adm.collect.CollectListPopulator") && !threadAlive("CollectWorker"));
	}

	@Test
	public void missingCheckListFrequencyFailsTheBuild()
		throws Exception
	{
		// This removes the option that createDatabaseAndRoot always sets; Kernel.load itself must
		// throw, before any start.
		options.remove("module.collect.CheckListFrequency");
		try
		{
			Kernel.load(options);
			fail("built without CheckListFrequency");
		}
		catch(ConfigurationException e)
		{
			assertEquals("Configuration does not contain CheckListFrequency option", e.getMessage());
		}
	}

	private void storageArrays()
		throws Exception
	{
		// Devices 1 to 3 are active with disk counts 60, 50 and 30; device 4 is retired with 70.
		sql("INSERT INTO devices (DeviceId, Retire, LastCollectTime) VALUES (1,0,111),(2,0,222),(3,0,333),(4,1,444)",
			"INSERT INTO ent_san_storage_current VALUES (1,'S1',60),(2,'S2',50),(3,'S3',30),(4,'S4',70)");
	}

	@Test
	public void refusedLicenceDisablesEveryNonRetiredArray()
		throws Exception
	{
		storageArrays();
		start();

		// 140 = 60 + 50 + 30: the retired array's 70 is left out.
		assertTrue(logged("Initial Used DiskCount -> 140"));
		// The refusal resets LastCollectTime to 0 for devices 1 to 3 and leaves the retired
		// device's 444.
		assertEquals("1,0;2,0;3,0;4,444", query("SELECT DeviceId, LastCollectTime FROM devices ORDER BY DeviceId"));
		int refused = 0;
		for(String line : log.toArray(new String[0]))
		{
			if(line.startsWith("DiskCount has exceeded the license Count"))
				refused++;
		}
		// One refusal line is expected for each non-retired array.
		assertEquals(3, refused);
	}

	@Test
	public void integrationModeHandsTheArraysToTheLicenceManager()
		throws Exception
	{
		options.setProperty("kernel.integrationMode", "true");
		storageArrays();
		start();

		assertTrue(logged("Unique arrays to check against the license: "));
		for(String serial : new String[] { "S1, 60", "S2, 50", "S3, 30" })
			assertTrue(serial, logged("[" + serial + " disks]"));
		// In integration mode the stamps are left as they were, and the module goes on to its
		// statistics and delay lines.
		assertEquals("1,111;2,222;3,333;4,444", query("SELECT DeviceId, LastCollectTime FROM devices ORDER BY DeviceId"));
		awaitLog("Data manager statistics");
		awaitLog("Delaying for");
	}

	private Properties services()
		throws Exception
	{
		Properties services = new Properties();
		try(FileReader reader = new FileReader(new File(root, "webapps/ROOT/bin/configServices.properties")))
		{
			services.load(reader);
		}
		return services;
	}

	@Test
	public void startRecordsHeapPidAndJmxPort()
		throws Exception
	{
		System.setProperty("com.sun.management.jmxremote.port", "9010");
		new File(root, "webapps/ROOT/bin").mkdirs();
		// An existing key must survive the module's write into the file.
		java.nio.file.Files.write(new File(root, "webapps/ROOT/bin/configServices.properties").toPath(), "other=kept\n".getBytes());
		start();

		Properties services = services();
		// The value is "<megabytes>@<pid>"; 512 comes from the -Xmx512m that createDatabaseAndRoot
		// writes.
		assertEquals("512@" + ProcessHandle.current().pid(), services.getProperty("collector"));
		assertEquals("9010", services.getProperty("collector-jmxport"));
		assertEquals("kept", services.getProperty("other"));
	}

	@Test
	public void heapSizeFormsAreRecordedInMegabytes()
		throws Exception
	{
		Module module = start();
		// 2g is 2 × 1024 = 2048, 524288k / 1024 = 512, and a plain 536870912 bytes / 1048576 =
		// 512.
		String[][] forms = { { "2g", "2048" }, { "524288k", "512" }, { "536870912", "512" } };
		for(String[] form : forms)
		{
			writeExtArgs("-Xms256m -Xmx" + form[0] + " -server");
			// Called again after each rewrite of collector.sh, so each form is read fresh.
			module.getClass().getMethod("populateCollectorAllocatedMemory").invoke(module);
			assertEquals(form[0], form[1] + "@" + ProcessHandle.current().pid(), services().getProperty("collector"));
		}
	}
}
