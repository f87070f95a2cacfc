/*
 * Sets up the collector module: it reads the collector's timeout, worker and check-list frequency
 * options into the shared worker factory and enforces the storage disk license. It then creates
 * the list digestor and populator and records the JVM's heap size, process id and JMX port in a
 * services properties file. All of this runs in the constructor, before start is called, and start
 * does nothing. The license check either queries the database directly or, in integration mode,
 * works from the disk counter's array lists. stop halts the two list workers, and
 * REMOTE_forceCollection queues one collection through the same factory singleton.
 */
package mod.adm.collect;

import com.tektools.kernel.LicenseManager;
import com.tektools.kernel.Module;
import com.tektools.kernel.StorageArray;
import com.tektools.kernel.TotalDiskCounter;
import com.tektools.kernel.config.ConfigurationException;
import com.tektools.utils.Collectible;
import com.tektools.utils.DataConnection;
import com.tektools.utils.DataManager;
import com.tektools.utils.license.LicenseUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class Collector extends Module {
    private Logger logger = Logger.getLogger(Collector.class.getName());

    private CollectListDigestor collectListDigestor;
    private CollectListPopulator collectListPopulator;
    private TotalDiskCounter totalDiskCounter;
    private LicenseManager licenseManager;

    public Collector() throws IOException {
        logger.info("Initializing collector");

        CollectWorkerFactory factory = CollectWorkerFactory.getInstance();

        // Option keys are built from the module type, as "module.<type>.CheckListFrequency". This
        // option is required: a missing value throws ConfigurationException, and a non-numeric
        // value throws NumberFormatException from parseLong.
        String opt = Module.getOption("module." + getType() + ".CheckListFrequency");
        if (opt == null)
            throw new ConfigurationException("Configuration does not contain CheckListFrequency option");
        long checkListFrequency = Long.parseLong(opt);
        logger.info("Check list frequency: " + checkListFrequency);

        // The timeout and worker options are optional. When one is absent the factory keeps the
        // value it already holds, and that value is still logged.
        opt = Module.getOption("module." + getType() + ".SocketTimeout");
        if (opt != null)
            factory.setSocketTimeout(Integer.parseInt(opt));
        logger.info("Socket timeout: " + factory.getSocketTimeout());

        opt = Module.getOption("module." + getType() + ".ConnectTimeout");
        if (opt != null)
            factory.setConnectTimeout(Integer.parseInt(opt));
        logger.info("Connect timeout: " + factory.getConnectTimeout());

        opt = Module.getOption("module." + getType() + ".MaxCollectWorkers");
        if (opt != null)
            factory.setMaxWorkers(Integer.parseInt(opt));
        logger.info("Max collect workers: " + factory.getMaxWorkers());

        // Both objects must exist before the license check, because the integration-mode path
        // reads arrays from the disk counter and hands any overage to the license manager.
        licenseManager = new LicenseManager();
        totalDiskCounter=new TotalDiskCounter();
        logger.info("License check to be done here.");
        if (totalDiskCounter.isOrionIntegrationMode()) {
            checkLicenseOveragesInOrionIntegrationMode();
        }else {
            checkLicenseOverages();
        }

        // The license check finishes before the digestor and populator are created, so any
        // LastCollectTime changes are already written when they are built.
        collectListDigestor = new CollectListDigestor(factory, checkListFrequency);
        collectListPopulator = new CollectListPopulator();
        // Runs last, and its failures are only logged, so a bad memory setting never stops the
        // module from being built.
        populateCollectorAllocatedMemory();
    }

    public void start()
    {
    }

    public void stop()
    {
        // The populator is halted before the digestor.
        collectListPopulator.halt();
        collectListDigestor.halt();
    }

    /**
     * Wraps one device id and OS with the target host and port into a Collectible and passes it
     * straight to the factory. It returns true whenever assignCollectWorker does not throw.
     */
    public boolean REMOTE_forceCollection(String os, String ipaddr,
                                          int port, int devId) throws Exception {
        Collectible collectible = new Collectible();
        collectible.addDevice(devId, os);
        collectible.setHost(ipaddr);
        collectible.setPort(port);
        CollectWorkerFactory.getInstance().assignCollectWorker(collectible);
        return true;
    }

    /**
     * Sums the disks of non-retired storage arrays. When that total is over the license, it sets
     * LastCollectTime to 0 on every such array and then restores it array by array in deviceId
     * order. The license is checked against the running total before the current array's disks are
     * added. With arrays of 60, 50 and 30 disks, the checks are made with 0, 60 and 110.
     */
    public void checkLicenseOverages() {
        int strgArrayDiskCount = 0;
        int updatedRecords = 0;
        int diskCount = 0;
        DataManager dataManager = DataManager.getInstance();
        DataConnection connection = null;

        try{
            connection = dataManager.getConnection();

            String query = "SELECT sum(numberOfDisks) FROM ent_san_storage_current a INNER JOIN devices b WHERE a.deviceId = b.deviceId AND b.retire=0";
            // Devices with retire = 1 are not counted in the disk count.
            logger.info("DiskCount query -> "+ query);
            ResultSet rs = connection.executeQuery(query);
            // The SUM query returns one row. When no rows match, SUM is SQL NULL and getInt reads
            // it as 0.
            while (rs.next()) {
                strgArrayDiskCount = rs.getInt(1);
                logger.info("Initial Used DiskCount -> "+ strgArrayDiskCount);
            }

            if(!LicenseUtils.getInstance().isStorageLicensed(strgArrayDiskCount)) {
                //if strgArrayDiskCount is greater than avilaableDiskCount then diable all storage devices.
                String updateQuery = "UPDATE devices b INNER JOIN ent_san_storage_current a ON a.deviceId=b.deviceId SET b.LastCollectTime = 0 WHERE b.retire=0";
                // Devices with retire = 1 are not affected by this query.
                updatedRecords = connection.executeUpdate(updateQuery);
                logger.info("Updated "+ updatedRecords + " records.");

                String arraysQuery = "SELECT a.deviceId, b.numberOfDisks FROM devices a INNER JOIN ent_san_storage_current b ON a.deviceId = b.deviceId and a.retire=0 ORDER BY a.deviceId ASC";
                // Devices with retire = 1 are not affected by this query.
                logger.info("Arrays List query -> "+ arraysQuery);
                ResultSet arrayResults = connection.executeQuery(arraysQuery);
                // We need to put all the devices available below license count
                // As ResultSet is sorted in ascending order this should put the oldest devices in the license limits
                while(arrayResults.next()){
                    int deviceId = arrayResults.getInt("deviceId");
                    int numberOfDisks = arrayResults.getInt("numberOfDisks");

                    // diskCount grows only for restored arrays. Once a check fails the total stops
                    // changing, so each later array is checked against that same total.
                    if(LicenseUtils.getInstance().isStorageLicensed(diskCount)){
                        // The timestamp is wall-clock milliseconds, and it is concatenated
                        // straight into the SQL text.
                        String collectTimeQuery = "UPDATE devices b SET b.LastCollectTime =  "+ System.currentTimeMillis()+ " WHERE b.deviceId = "+deviceId;
                        logger.info("Update query -> "+ collectTimeQuery);
                        updatedRecords = connection.executeUpdate(collectTimeQuery);
                        logger.info("Updated "+updatedRecords + " records.");
                        diskCount = diskCount+numberOfDisks;
                        logger.info("DiskCount -> "+ diskCount);
                    }else{
                        logger.info("DiskCount has exceeded the license Count when updating, license check returned false.");
                    }
                }
            }else {
                logger.info("DiskCount is well within the license limit, so no processing needs to be done to disable arrays.");
            }

        }catch(SQLException e){
            logger.warn("SQLException: " + e.getMessage(), e);
        } catch (Exception e) {
            logger.warn("Error: "+e.getMessage(), e);
        }finally {
            dataManager.releaseConnection(connection);
        }
    }

    /**
     * The disk counter returns a map keyed "Total Disk Count", "Unique" and "Duplicate". The
     * unique set and the duplicate map are passed to the license manager only when the total is
     * over the license.
     */
    public void checkLicenseOveragesInOrionIntegrationMode() {
        int strgArrayDiskCount = 0;
        List<StorageArray> stmArrays=totalDiskCounter.getSTMArrays();
        List<StorageArray> srmArrays=totalDiskCounter.getSRMArrays();

        Map<String,Object> arraysMap = totalDiskCounter.getUniqueAndDuplicateArraysInSTMAndSRMAlongWithTotalDiskCount(stmArrays, srmArrays);
        strgArrayDiskCount = (Integer) arraysMap.get("Total Disk Count");

        if(!LicenseUtils.getInstance().isStorageLicensed(strgArrayDiskCount)) {
            Set<StorageArray> uniqueArrays =(Set<StorageArray>) arraysMap.get("Unique");
            Map<String,StorageArray> duplicateArrays =(Map<String,StorageArray>) arraysMap.get("Duplicate");
            licenseManager.checkAndUpdateLicenseForSTMDevicesInOrionIntegrationMode(uniqueArrays,duplicateArrays);
        }
        else{
            logger.info("DiskCount is well within the license limit, so no processing needs to be done to disable arrays.");
        }
    }




    /**
     * Derives the collector's maximum heap in megabytes from its launcher config. It stores it as
     * "<MB>@<pid>" under "collector", and the JMX port under "collector-jmxport", in
     * configServices.properties.
     */
    public void populateCollectorAllocatedMemory()
    {
        logger.info("Inside populateCollectorAllocatedMemory method");
        String moduleDirectory=null,configPath="",os=null,fileName=null,memory=null;
        File servicesConfig=null;
        String configName="configServices.properties",serviceConfigPath=null,PID=null,jmxPort=null;
        try {
            os = System.getProperty("os.name");
            // Null when the JVM was started without this system property.
            jmxPort = System.getProperty("com.sun.management.jmxremote.port"); // JMX port of the running JVM
            logger.info("Inside populateCollectorAllocatedMemory method : jmxPort is : " + jmxPort);
            PID = ManagementFactory.getRuntimeMXBean().getName();
            // The runtime MXBean name is commonly "pid@hostname", so the text before '@' is taken
            // as the process id.
            PID = PID.substring(0,PID.indexOf("@"));
            moduleDirectory = getPath().getAbsolutePath();
            // The install root is everything before the first "agent" in the module path. The
            // services file always lives under its webapps/ROOT/bin directory.
            configPath = moduleDirectory.substring(0, moduleDirectory.indexOf("agent"));
            logger.info("Inside populateCollectorAllocatedMemory method : moduleDirectory is : " + moduleDirectory);
            serviceConfigPath = configPath+"webapps"+File.separator+"ROOT"+File.separator+"bin"+ File.separator;

            if (os.indexOf("Windows") != -1) {
                configPath = configPath+"webapps"+File.separator+"ROOT"+File.separator +"bin"+File.separator;
                fileName = "SolarWinds.Storage.Collector.ini";
            } else {
                configPath = configPath + "bin" + File.separator;
                fileName = "collector.sh";
            }

            logger.info("Inside populateCollectorAllocatedMemory method : configPath is : " + configPath + " and fileName is : " + fileName);
            memory = obtainMemoryFromConfig(configPath, fileName, os);
            // Converts to megabytes: "1024M" gives 1024, "2G" gives 2048, and "512K" gives 0
            // because of integer division. A bare byte count such as "1073741824" gives 1024.
            memory = memory.trim().toUpperCase();
            logger.info("Inside populateCollectorAllocatedMemory method : memory is : " + memory);
            if (memory.indexOf("M") != -1) {
                memory = memory.substring(0, memory.length() - 1);
            } else if (memory.indexOf("K") != -1) {
                memory = memory.substring(0, memory.length() - 1);
                memory = String.valueOf(Long.parseLong(memory) / 1024);
            } else if (memory.indexOf("G") != -1) {
                memory = memory.substring(0, memory.length() - 1);
                memory = String.valueOf(Long.parseLong(memory) * 1024);
            } else {
                memory = String.valueOf(Long.parseLong(memory) / (1024 * 1024));
            }
            logger.info("Inside populateCollectorAllocatedMemory method : moduleDirectory is : " + moduleDirectory);
            servicesConfig = new File(serviceConfigPath + configName);
            // For example "2048@4312", the heap size joined to the process id.
            memory = memory+"@"+PID;

            // createNewFile returns false when the file already exists, and both branches then
            // write the same two keys. When creation fails and no file exists, nothing is written.
            if (servicesConfig.createNewFile()) {
                updateServicesProperties(servicesConfig, "collector", memory);
                logger.info("Inside populateCollectorAllocatedMemory method : updating jmxPort collector is : " + jmxPort);
                updateServicesProperties(servicesConfig, "collector-jmxport", jmxPort);
            } else if (servicesConfig.exists()) {
                updateServicesProperties(servicesConfig, "collector", memory);
                updateServicesProperties(servicesConfig, "collector-jmxport", jmxPort);
            }
            logger.info("after updateServicesProperties");
        }catch (IOException e){
            logger.error("IO Exception during changing services in configuration file" +e);
        }catch (Exception e){
            logger.error("Exception during changing services in configuration file" +e);
        }
    }

    /**
     * On Windows, the first value containing -Xmx is taken with its first four characters dropped,
     * so "-Xmx1024m" gives "1024m". Otherwise the text between -Xmx and the next space in EXT_ARGS
     * is used, so "-Xms256m -Xmx2g -server" gives "2g"; a quote or the end of EXT_ARGS also ends
     * it. Errors are logged and value is returned as far as it got.
     */
    public String obtainMemoryFromConfig(String collectorConfigPath,String fileName,String os){
        logger.info("Inside obtainMemoryFromConfig method : collectorConfigPath is : " + collectorConfigPath + ",fileName : " + fileName + ",os is :" + os);
        Properties properties=null;
        Iterator iter =null;
        FileReader reader =null;
        String key=null,value=null;
        try {
            properties = new Properties();
            reader = new FileReader(collectorConfigPath + fileName);
            // Properties.load also parses the KEY=value lines of the shell script, which is how
            // EXT_ARGS becomes a key.
            properties.load(reader);
            iter = properties.keySet().iterator();

            // A Properties key set iterates in hash order, not file order, so "first" among
            // several -Xmx values is not the order they appear in the file.
            if(os.indexOf("Windows") != -1) {
                while (iter.hasNext()) {
                    key = (String) iter.next();
                    value = (String) properties.get(key);
                    if (value.indexOf("-Xmx") != -1) {
                        value = value.substring(4, value.length());
                        break;
                    }
                }
            }
            else{
                while (iter.hasNext()){
                    key = (String)iter.next();
                    value = (String)properties.get(key);
                    logger.info("Inside obtainMemoryFromConfig method : key is : " + key + ",value : " + value);
                    if(key.equalsIgnoreCase("EXT_ARGS")){
                        // The appended space guarantees that indexOf(" ") finds an end after -Xmx;
                        // without it the last argument would make indexOf return -1 and substring
                        // would throw.
                        value = value.replace('"', ' ') + " ";
                        value = value.substring(value.indexOf("-Xmx")+4, value.indexOf(" ",value.indexOf("-Xmx")));
                        logger.info("Inside obtainMemoryFromConfig method : key is : " + key + ",value : " + value);
                        break;
                    }
                }
            }
        }catch (Exception e){
            logger.error("Exception in obtainMemoryFromConfig method ",e);
        }finally {
            try { if (reader != null) reader.close(); } catch (IOException e) {}
        }
        logger.info("Inside obtainMemoryFromConfig method : collectorConfigPath is : " + collectorConfigPath + ",fileName : " + fileName +",value is :"+value);
        return value;
    }

    /**
     * Loads the whole file, replaces or adds one key, and rewrites the file, so two calls in a row
     * each do a full read and write. Comments and key order in the file are not kept.
     */
    public void updateServicesProperties(File configFile,String serviceName,String configValue)throws FileNotFoundException , IOException{
        logger.info("Inside updateServicesProperties method : configValue is : " + configValue+", serviceName is : "+serviceName);
        Properties properties=new Properties();
        try (FileReader reader = new FileReader(configFile)) {
            properties.load(reader);
        }

        Iterator iter = properties.keySet().iterator();
        String key=null;
        boolean found = false;

        // The loop only looks for an exact, case-sensitive key match. Both branches put the same
        // key and value, so the result is the same whether or not the key was found.
        while(iter.hasNext()){
            key =(String)iter.next();

            if(serviceName.equals(key)) {
                found = true;
                properties.put(key,configValue);
                break;
            }
        }
        logger.info("found is : " + found);

        if(!found) {
            properties.setProperty(serviceName,configValue);
            logger.info("writing new entry to config file : " + found);
        }
        // Opening the stream truncates the file, which is why it has to be fully loaded first.
        // store also writes a timestamp comment line at the top.
        try (FileOutputStream out = new FileOutputStream(configFile)) {
            properties.store(out,null);
        }
        logger.info("after updating the properties:");

    }

}
