/*
 * Serves the started module over XML-RPC with Kernel.serve on a free loopback port, then runs
 * ForceCollection.main once for each of devices 40 and 41, capturing System.out. Each round writes
 * a new archive, then waits for the device's version stamp and an idle-worker log line before the
 * next round. At the end both devices must be stamped, the agent folder empty, and two archives
 * stored.
 */
import com.tektools.kernel.Kernel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.apache.xmlrpc.WebServer;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** ForceCollection asking the running kernel stand-in to collect two devices, one after the other. */
public class ForceCollectionTest extends CollectorTestCase
{
	@Test
	public void forcesCollectionOfTwoDevicesOverXmlRpc()
		throws Exception
	{
		File folder = temp.newFolder();
		int agentPort = agent(folder, "Linux", null).getAddress().getPort();
		sql("INSERT INTO devices (DeviceId, deviceIPAddress) VALUES (40,'127.0.0.1'),(41,'127.0.0.1')");
		int kernelPort = freePort();
		WebServer server = Kernel.serve(start(), kernelPort);
		// The console stream is kept so the finally block can restore it even if main throws.
		PrintStream console = System.out;
		try
		{
			for(int device = 40; device <= 41; device++)
			{
				Files.write(new File(folder, "unix_5.1-cpu-" + device + ".dat").toPath(), "data".getBytes());
				log.clear();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// An autoflushing stream, so the output is complete when it is read.
				System.setOut(new PrintStream(out, true));
				ForceCollection.main(new String[] { "http://localhost:" + kernelPort + "/RPC2", "Linux", "127.0.0.1",
					String.valueOf(agentPort), String.valueOf(device) });
				// The console is restored before the assertions, so their messages reach it.
				System.setOut(console);
				assertTrue(out.toString(), out.toString().contains("agent to collect from id-->" + device));
				assertTrue(out.toString(), out.toString().trim().endsWith("true"));
				awaitQuery("SELECT agentVersion FROM devices WHERE DeviceId = " + device, "5.1.2");
				// Each round waits until the worker is back in the pool before starting the next.
				awaitLog("[Active Workers: 0, Idle Workers: 1]");
			}
		}
		finally
		{
			System.setOut(console);
			server.shutdown();
		}
		assertEquals("40,1;41,1", query("SELECT DeviceId, LastCollectTime > 0 FROM devices ORDER BY DeviceId"));
		assertEquals(0, folder.list().length);
		// One archive per round: cpu-40 and cpu-41.
		assertEquals(2, new File(root, "agent/modules/collect/archives/127.0.0.1").list().length);
	}
}
