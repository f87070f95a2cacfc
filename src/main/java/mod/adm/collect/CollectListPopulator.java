package mod.adm.collect;

import com.tektools.datamodel.utils.CollectionDatabaseHandler;
import com.tektools.kernel.Module;
import com.tektools.utils.DataConnection;
import com.tektools.utils.DataManager;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

/**
 * Collect list populator. populates the collection list table with devices from the
 * device table which are above the threshold of the LastCollectTime. This process
 * runs on a separate thread.
 */
class CollectListPopulator implements Runnable
{
// ===========
// Private Members
// ===========
  // Logger
  private Logger m_Logger = Logger.getLogger(CollectListPopulator.class.getName());

  private final Thread m_InternalThread;
  
  // Needed to get server setup parameter: stCollectorFreqMinutes
  private final CollectionDatabaseHandler m_CollectionDatabaseHandler = new CollectionDatabaseHandler();

  // Halt flag
  private boolean m_Halt;

  // Default of 1,800,000 ms, used when the parameter cannot be parsed or skips the pass
  private static final long DEFAULT_FREQUENCY = 30 * 60 * 1000; // = 30min

// ===========
// Constructor
// ===========
  /**
   * Constructor.
   */
  public CollectListPopulator()
  {
    // Initialise internal thread
    m_InternalThread = new Thread(this, CollectListPopulator.class.getName());
    m_InternalThread.start();
  }

// ===========
// Private Methods
// ===========
  /**
   * Populates the collection list from devices from the
   * device table which are above the threshold of the LastCollectTime.
   * @param frequency Frequency.
   */
  private void populateCollectionList(long frequency)
  {
    DataManager dataManager = DataManager.getInstance();
    DataConnection connection = null;

    try
    {
      connection = dataManager.getConnection();

      // Devices last collected before this time are due for collection
      long cutoffTime = System.currentTimeMillis() - frequency;

      // Fetch devices which need to be collected from
      ResultSet resultSet = connection.executeQuery(
          "SELECT MAX(a.DeviceId) DeviceId, MAX(a.LastCollectTime) LastCollectTime" +
          ", a.parentDeviceId, a.deviceIPAddress" +
          " FROM devices a, agent_types b, device_to_agent_types c" +
          " WHERE a.DeviceId=c.DeviceId" +
          " AND c.agenttypeid=b.agenttypeid" +
          " AND b.collectionmodeid=1" +
          " AND a.Active=1" +
          " AND a.Retire =0" +
          " AND  (a.LastCollectTime < "+ cutoffTime+
          " OR a.LastCollectTime IS NULL)"+
          " GROUP BY a.deviceIPAddress");
    
      while (resultSet.next())
      {
        try
        {
          int deviceId = resultSet.getInt("DeviceId");
          // getLong returns 0 for SQL NULL, so a never-collected host is inserted with time 0.
          long lastCollectTime = resultSet.getLong("LastCollectTime");
          String deviceIpAddress = resultSet.getString("deviceIPAddress");
    
          m_Logger.info("Adding " + deviceId + ", " + lastCollectTime + ", " + deviceIpAddress +
              " to collection list");

          connection.executeUpdate(
              "insert into collection_list("+
              " DeviceId, deviceIPAddress,priority "+
              ",time) values ("+
              deviceId+",'"+escapeSqlLiteral(deviceIpAddress)+
              "',5,"+lastCollectTime+")");
        }
        catch(SQLException se)
        {
          String msg = se.getMessage();
          // A host already in collection_list is recognised by the "Duplicate entry" message text
          // and skipped so the remaining hosts still get inserted. Any other error aborts the
          // whole pass.
          if(msg!=null && msg.indexOf("Duplicate entry")!=-1)
          {
            ; //ignore the error (i.e. we have inserted the record twice)
          }
          else
          {
            throw se;
          }
        }
      }
    }
    catch(SQLException e)
    {
      // A transient state is only logged; the next scheduled poll retries.
      String state = e.getSQLState();
      if( "08S01".equals(state) || "40001".equals(state) )
      {
        m_Logger.warn("Database connectivity issue ["+state+"], will retry...");
      }
      else
      {
        m_Logger.error("Non-recoverable database error ["+state+"]: ",e);
        Module.redirectException(e);
      }
    }
    finally
    {
      if (connection != null)
      {
        dataManager.releaseConnection(connection);
      }
    }
  }

  private static String escapeSqlLiteral(String value)
  {
    if (value == null)
    {
      return null;
    }
    StringBuffer sb = new StringBuffer(value.length());
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      if (c == '\\')
        sb.append("\\\\");
      else if (c == '\'')
        sb.append("''");
      else
        sb.append(c);
    }
    return sb.toString();
  }

// ===========
// Public Methods
// ===========
  /**
   * Run method.
   */
  public void run()
  {
    NDC.push("Collect list populator");

    while(!m_Halt)
    {
      // Note when this poll started so the next one stays on schedule
      long startTime = System.currentTimeMillis();

      long frequency = DEFAULT_FREQUENCY;
      try 
      {
        // Converts minutes to milliseconds, e.g. 15 becomes 900,000. Long.parseLong(null) also
        // throws NumberFormatException, so a missing value falls back to the default too.
        frequency = Long.parseLong(
          m_CollectionDatabaseHandler.getSSPValue("stCollectorFreqMinutes")
        ) * 60L * 1000L;
      }
      catch(NumberFormatException e) {m_Logger.warn("Number format exception received trying to convert server "+
      "setup parameter 'stCollectorFreqMinutes, using default of "+ frequency);} 

      // A non-positive frequency skips population for this pass.
      if (frequency > 0)
      {
        populateCollectionList(frequency);
      }

      long endTime = System.currentTimeMillis();

      // Keeps polls on a fixed grid measured from the start of each pass. With 30 min, a 2 min
      // pass sleeps 28 min, and a 32 min pass also sleeps 28 min. A skipped pass sleeps 30 min.
      long sleepTime = frequency > 0 ? frequency - ((endTime - startTime) % frequency) : DEFAULT_FREQUENCY;
      try
      {
        m_Logger.info("Delaying for " + sleepTime / 60000 +
            "min(s) until collection list population");
        Thread.sleep(sleepTime);
      }
      catch(InterruptedException e)
      {
        // An interrupt from halt() ends the loop at once instead of rechecking the flag.
        break;
      }
    }

    NDC.remove();
  }

  /**
   * Halt method.
   */
  public void halt()
  {
    m_Halt = true;
    m_InternalThread.interrupt();
  }
}
