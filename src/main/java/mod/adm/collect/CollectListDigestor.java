/*
 * A background thread repeatedly reads the collection_list table, turns each due host into a
 * Collectible, and hands it to the worker factory for collection. Each pass first filters hosts by
 * their device state and licence, deleting rows that cannot be collected. It then assigns a worker
 * to each remaining host and sleeps for the configured frequency. The thread starts as soon as the
 * object is constructed, and halt() stops the factory and then the loop.
 */
package mod.adm.collect;

import com.tektools.kernel.Module;
import com.tektools.utils.Collectible;
import com.tektools.utils.DataConnection;
import com.tektools.utils.DataManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

class CollectListDigestor implements Runnable
{
	private Logger logger = Logger.getLogger(CollectListDigestor.class.getName());

	private final CollectWorkerFactory collectWorkerFactory;
	private final long checkListFrequency;
	private final Thread internalThread;
	/**
	 * Loop flag for run(). halt() sets it and interrupts the thread so that a sleeping pass wakes
	 * and sees it.
	 */
	private boolean halt;

	/**
	 * Yields one row per device in the collection list, grouped by deviceid, with lower priority
	 * values served first.
	 */
	private static final String COLLECT_QUERY =
	"SELECT c.deviceid as deviceid,c.parentdeviceid as parentdeviceid,c.active as active,c.retire as retire,c.deviceipaddress as host,c.agentVersion as version,c.rmagentport as port,c.password as password, c.sslEnabled as sslenabled"+
	" FROM collection_list a"+
	" INNER JOIN device_to_agent_types b on (a.deviceid = b.deviceid)"+
	" LEFT JOIN devices c on (c.deviceid = b.deviceid)"+
	" LEFT JOIN agent_types d on (d.agenttypeid = b.agenttypeid AND d.collectionmodeid = '1')"+
	" GROUP BY deviceid"+
	" ORDER BY priority ASC";


	public CollectListDigestor(CollectWorkerFactory collectWorkerFactory,long checkListFrequency)
	{
		this.collectWorkerFactory = collectWorkerFactory;
		this.checkListFrequency = checkListFrequency;

		// Both final fields are assigned before the thread starts, so run() never sees them unset.
		internalThread = new Thread(this,"CollectListDigestor");
		internalThread.start();
	}

	/**
	 * Returns only licensed hosts that have at least one device. As a side effect, it deletes the
	 * collection_list rows of hosts it rejects, so those hosts are not offered again until the
	 * table is refilled.
	 */
	private List getCollectibles()
		throws SQLException
	{
		List collectibleDevices = new ArrayList();


		DataManager dataManager =  DataManager.getInstance();
		DataConnection connection = null;


		try
		{
			connection = dataManager.getConnection();

			ResultSet collectResultSet = connection.executeQuery(COLLECT_QUERY);

			while (collectResultSet.next())
			{
				int deviceId = collectResultSet.getInt("deviceid");
				int parentDeviceId = collectResultSet.getInt("parentdeviceid");
				int active = collectResultSet.getInt("active");
				int retire = collectResultSet.getInt("retire");
				String host = collectResultSet.getString("host");
				String version = collectResultSet.getString("version");
				int port = collectResultSet.getInt("port");
				String password = collectResultSet.getString("password");
        boolean sslEnabled = (collectResultSet.getInt("sslenabled") == 1);

        //create and populate our collectible object
        Collectible collectible = new Collectible();
        collectible.setHost(host);
        collectible.setCoreVersion(version);
        collectible.setPort(port);
        collectible.setPassword(password);
        collectible.setSslEnabled(sslEnabled);

        // Only active devices that are not retired are looked at. Any other device has its host
        // removed from the list in the else branch.
        if(active != 0 && retire != 1)
        {
        	// A child device is resolved to its parent, so the lookup collects the parent and all
        	// of its children. For example, child 8 of parent 7 queries deviceid 7 or
        	// parentdeviceid 7.
        	if(parentDeviceId != 0)
    			deviceId = parentDeviceId;
					ResultSet devicesResultSet = connection.executeQuery(
							"SELECT a.deviceid, b.agentname, b.rtutypeid"+
							" FROM device_to_agent_types a"+
							" INNER JOIN agent_types b ON (a.agenttypeid=b.agenttypeid)"+
							" INNER JOIN devices c ON (c.deviceid=a.deviceid AND c.retire='0' AND c.active='1')"+
							" WHERE (c.deviceid='"+deviceId+"'"+
							" OR c.parentdeviceid='"+deviceId+"') "+
							"ORDER BY b.rtutypeid"
					);
					// A host counts as licensed only if at least one of its devices has rtutypeid
					// 1. Every returned device is still added to the collectible, licensed or not.
					boolean enabled = false;
					while(devicesResultSet.next())
					{
						int devid = devicesResultSet.getInt("deviceid");
						String devtype = devicesResultSet.getString("agentname");
						int devrtutypeid = devicesResultSet.getInt("rtutypeid");
						if(devrtutypeid == 1)
			        enabled = true;
						collectible.addDevice(devid, devtype);
					}
					//check to see if this host has devices, and has a license to collect data from
					if(!collectible.getDevices().isEmpty() && enabled)
					{
						logger.info("Adding "+host+":"+port+" to list of licensed devices for assignment");
			    	collectibleDevices.add(collectible);
					}
					else
					{
						//if there were no devices, then nothing collected
						if(!enabled)
			        logger.info("Cannot collect data from "+host+":"+port+", please assign a license to parent device!");
						else
							logger.warn("No licensed data types associated with "+host+":"+port+" cannot collect, skipping request");
						//if not collected from, delete from collection list
						connection.executeUpdate(
							" DELETE FROM collection_list" +
							" WHERE deviceIPAddress='"+escapeSqlLiteral(host)+"'"
						);
					}
    		}
     		else
     		{
        	logger.warn("Will not collect from "+host+":"+port+": device not active ["+active+"] or has been retired ["+retire+"], removing from collection list");
        	//remove from Collection List
        	connection.executeUpdate("DELETE FROM collection_list WHERE deviceIPAddress='"+escapeSqlLiteral(host)+"'");
        }
			}
		}
		finally
    {
  		// Runs on every exit path, including an SQLException thrown from the middle of the row
  		// loop.
  		dataManager.releaseConnection(connection);
    }

		return collectibleDevices;
	}

	/**
	 * Doubles single quotes and backslashes so that a value can sit inside a quoted SQL literal.
	 * For example, a'b\c becomes a''b\\c, and null returns null.
	 */
	private static String escapeSqlLiteral(String value)
	{
		if(value == null)
			return null;
		StringBuffer sb = new StringBuffer(value.length());
		for(int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if(c == '\\')
				sb.append("\\\\");
			else if(c == '\'')
				sb.append("''");
			else
				sb.append(c);
		}
		return sb.toString();
	}

	public void run()
	{
		try
		{
			NDC.push("Collect list digestor");
			halt = false;

			// Each pass rebuilds the whole list from the database, so any host that was not
			// assigned in one pass is read again in the next.
			while(!halt)
			{
logger.info(DataManager.getInstance().getStatistics());
				try
				{
					// When the pool is exhausted, the NoSuchElementException caught below ends
					// this pass early. The remaining collectibles are skipped, but their
					// collection_list rows stay in place.
					List licensedCollectibles = getCollectibles();
					Iterator i = licensedCollectibles.iterator();
					while(i.hasNext())
					{
						Collectible collectible = (Collectible)i.next();
						collectWorkerFactory.assignCollectWorker(collectible);
					}
				}
				catch(NoSuchElementException e)
				{
					logger.warn("All available collect workers are currently assigned");
				}
				catch(SQLException e)
				{
					String state = e.getSQLState();
					// These two SQL states are treated as transient. The pass is simply dropped
					// and retried after the sleep.
					if( "08S01".equals(state) || "40001".equals(state) )
					{
						logger.warn("Database connectivity issue ["+state+"], will retry...");
					}
					else
					{
            logger.error("Non-recoverable database error ["+state+"]: ",e);
            // Any other SQL error is logged and passed to the kernel module, but the loop keeps
            // running.
            Module.redirectException(e);
          }
				}
				catch(Exception e)
				{
					logger.warn("Error assigning new collect worker: " + e.getMessage(),e);
				}

				//wait for collect freq
				try{Thread.sleep(checkListFrequency);}
				catch(InterruptedException e){}
			}
		}
		finally
		{
			// Clears this thread's logging context even if the loop exits through an unchecked
			// exception.
			NDC.pop();
		  NDC.remove();
		}
	}

	/**
	 * Shuts the worker pool and its HTTP connections down before stopping the loop. A pass that is
	 * running finishes, and the next one does not start.
	 */
	public void halt()
	{
		collectWorkerFactory.shutdown();
		halt = true;
		internalThread.interrupt();
	}
}
