/*
 * Runs one background thread that waits for a collection job, fetches a zip of monitoring data
 * from the job's agent over HTTP or HTTPS, and feeds each zip entry to the archive processor for
 * its module. run waits on this object's monitor until setCollectible hands it a job, then builds
 * an HttpClient for the job's host and credentials and calls processDataRequest, which checks the
 * Core-Version and OS-Type headers and passes the body to collect. The indexes of archives
 * processed without error are posted back through processPurgeRequest. postProcess then writes the
 * agent version and collect time to the devices table and removes the host from collection_list
 * unless a threshold marker was seen. Finally the worker returns itself to the object pool and
 * clears its job; the fields collectible, collected and thresholdFlag carry state between these
 * steps and are reset for each job.
 */
package mod.adm.collect;

import com.tektools.kernel.Module;
import com.tektools.kernel.persist.ArchiveProcessor;
import com.tektools.kernel.persist.ArchiveProcessorManager;
import com.tektools.utils.Collectible;
import com.tektools.utils.CryptUtils;
import com.tektools.utils.DataConnection;
import com.tektools.utils.DataManager;
import com.tektools.utils.net.http.HttpsProtocolFactory;
import com.tektools.utils.os.OSUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.pool.ObjectPool;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

/**
 * This class implements the collection worker that is used to consume
 * collection instances and extract the monitoring data that is contained
 * in the zip archive associated with the exchange. The collection worker
 * drives the process of archive data processing by loading processing
 * interfaces and then passing them archive instances to be processed.
 */
public class CollectWorkerImpl implements CollectWorker { 
	
	private Logger logger = Logger.getLogger(CollectWorkerImpl.class.getName());
	/**
	 * Set true by halt to end run's outer loop and to stop collect before it reads the next zip
	 * entry; start sets it back to false.
	 */
	private boolean halt = false;
	/**
	 * The current job, non-null while run is working on it; setCollectible fills it and wakes run,
	 * and run sets it back to null once the worker is back in the pool.
	 */
	private Collectible collectible;
	private ObjectPool objectPool;
	private ArchiveProcessorManager archiveProcessorManager;
	/**
	 * Set by collect when an entry named threshold-marker is found; postProcess then keeps the
	 * host in collection_list.
	 */
	private boolean thresholdFlag;
	/**
	 * Runs this object's run method; Thread.start throws IllegalThreadStateException if start is
	 * called a second time.
	 */
	private final Thread internalThread = new Thread(this, "CollectWorker");
	/**
	 * Passed to the new HttpClient that run builds for each job.
	 */
	private final HttpConnectionManager connectionManager;
	/**
	 * True only when processDataRequest returned a purge table for the current job; postProcess
	 * updates the devices table only then.
	 */
	private boolean collected;
	
	/* The all-trusting trust manager, for the connections to agents alone */ 
	private static final SSLSocketFactory sslSocketFactory;
	static { 
		// Create a trust manager that does not validate certificate chains 
		TrustManager[] trustAllCerts = new TrustManager[] { 
				new X509TrustManager() { 
					public X509Certificate[] getAcceptedIssuers() { 
						
						return new X509Certificate[0]; 
					} 
					public void checkClientTrusted(X509Certificate[] certs, String authType) {} 
					public void checkServerTrusted(X509Certificate[] certs, String authType) {} 
				} 
			}; 
		
		// Keep the all-trusting trust manager out of the JVM's defaults 
		try { 
			SSLContext sc = SSLContext.getInstance("SSL"); 
			sc.init(null, trustAllCerts, new SecureRandom()); 
			sslSocketFactory = sc.getSocketFactory(); 
				} 
		catch (Exception e) { throw new RuntimeException("Error during SSL initialization: ", e);} 
	} // End static resolution of trust manager 
	
	/**
     * Creates a new worker using the specified connection management.
     */
	protected CollectWorkerImpl(HttpConnectionManager connectionManager) {
		 this.connectionManager = connectionManager;
	}
	
    // Drain the remainder of the response, if any
    private void drainResponse(InputStream is) {
		try {
			byte[] buf = new byte[4096];
			if(is != null){
				// The loop stops early if the thread is interrupted, as halt does, so a large body
				// cannot hold the worker; a read error is swallowed because callers only drain on
				// a failure or finishing path.
				while (!Thread.currentThread().isInterrupted()) { 
					if (is.read(buf) == -1) break; 
				} 
			}
		} catch (IOException ioe) { } 		
	} // End drainResponse
    
	// Perform the data retrieval for a collectible instance
	private Hashtable processDataRequest(HttpClient httpClient){
		// Stays null unless the status is 200, both headers pass and collect returns; run takes
		// null to mean no purge request is sent.
		Hashtable purgables = null;
		// Only the path is given: host, port and protocol come from the host configuration that
		// run sets on the client.
		GetMethod getMethod = new GetMethod("/module.data");
		
		if (collectible.isSslEnabled()) {
			getMethod.setDoAuthentication(true);
			getMethod.getParams().setBooleanParameter("http.protocol.expect-continue", true);
		}	
		getMethod.getParams().setParameter("http.protocol.strict-transfer-encoding", new Boolean(true)); 
		
		try {
        	logger.info("Collect worker sending retrieval request for data");
        	
        	// Transport failures surface as HttpException or IOException and land in the handlers
        	// below.
        	int status = httpClient.executeMethod(getMethod);
        	logger.info("Collect worker http status code [" + getMethod.getStatusLine() + "]");
        	if (status == HttpStatus.SC_OK) {
                // A missing Core-Version header counts as a failure: throwing HttpException routes
                // it to the handler that records the error on the collectible and aborts the
                // method.
                Header responseHeader = getMethod.getResponseHeader("Core-Version");
                if (responseHeader != null) {
                	collectible.setCoreVersion(responseHeader.getValue());
                }else{
                	throw new HttpException("Could not determine Core-Version from headers");
                }
                
                responseHeader = getMethod.getResponseHeader("OS-Type");
                if (responseHeader != null) {
                	// Both names go through OSUtils.isAliasFor so different spellings of one OS
                	// can match, and the comparison ignores case; a null reported alias always
                	// fails.
                	String reportedOSType = OSUtils.isAliasFor( responseHeader.getValue() );
                	String expectedOSType = OSUtils.isAliasFor( collectible.getOsType() );
                	if ( reportedOSType != null && reportedOSType.equalsIgnoreCase(expectedOSType) ) {
                		;//nop
                	}else{
                		throw new HttpException("OS-Type reported by host '" + reportedOSType + "' does not match expected OS-Type '" + expectedOSType + "'");
                	}
                }else{
                	throw new HttpException("Could not determine OS-Type from headers");
                }
                
	            // The body is handed over unread; collect consumes it entry by entry through a zip
	            // stream and closes it.
	            collectible.setInputStream(getMethod.getResponseBodyAsStream());
            	purgables = collect(collectible);
	        } else {
	        	// The body is drained before throwing so the reason phrase can be recorded as the
	        	// error by the handler below.
	        	drainResponse(getMethod.getResponseBodyAsStream());
	            throw new HttpException(getMethod.getStatusLine().getReasonPhrase());
	        }
        } catch (HttpException e) {
        	logger.info("Collect worker encountered HttpException: " + e.getMessage());
        	// The error stored on the collectible later makes postProcess skip the devices
        	// updates; this handler also catches IOExceptions thrown from inside collect.
        	collectible.setError(e);
        	getMethod.abort();
        } catch (IOException e) {
        	logger.info("Collect worker encountered IOException: " + e.getMessage());
        	collectible.setError(e);
        	getMethod.abort();
        } finally {
        	// Runs on every path, giving the connection back to the connection manager.
        	getMethod.releaseConnection();
        }
		return purgables;
	} // End processDataRequest
	
	// Process the final purge request
	private void processPurgeRequest(HttpClient httpClient, Hashtable purgables) {
		PostMethod postMethod = new PostMethod("/module.data");
		
		if (collectible.isSslEnabled()) {
			postMethod.setDoAuthentication(true);
			postMethod.getParams().setBooleanParameter("http.protocol.expect-continue", true);
		}	
		try {
			// purgables must be non-null here; run calls this method only when it is.
			logger.info("Collect worker received purge table [" + purgables.size() + " items]:");
			StringBuffer buffer = new StringBuffer();
	    	// Builds one line per identifier, key=indexes; for example entries win_1.2-cpu-3.zip
	    	// and win_1.2-cpu-4.zip give the line win_1.2-cpu=3,4.
	    	for (Iterator i=purgables.entrySet().iterator(); i.hasNext(); ) {
	    		Map.Entry me = (Map.Entry)i.next();
	    		String key = (String)me.getKey();
	    		String val = ((StringBuffer)me.getValue()).toString();
	    		buffer.append(key).append("=").append(val).append("\n");
	    		logger.info("  - Purgable item: " + key + " [" + val + "]");
	    	}
	    	
	    	logger.info("Collect worker sending purge table to collectible");
	    	// Used as format-unspecified entity
			StringRequestEntity sre = new StringRequestEntity(buffer.toString(), null, null);
			postMethod.setRequestEntity(sre);
    		// The reply status is only logged: a non-200 answer does not set an error on the
    		// collectible.
    		httpClient.executeMethod(postMethod);
    		logger.info("Collect worker http status code [" + postMethod.getStatusLine() + "]");
    		// Reads the rest of the reply so the connection can be reused after release.
    		drainResponse(postMethod.getResponseBodyAsStream());
    	} catch (HttpException e) {
        	logger.info("Collect worker encountered HttpException: " + e.getMessage());
        	collectible.setError(e);
        	postMethod.abort();
        } catch (IOException e) {
        	logger.info("Collect worker encountered IOException: " + e.getMessage());
        	collectible.setError(e);
        	postMethod.abort();
        } finally {
        	postMethod.releaseConnection();
        }
	} // End processPurgeRequest
	
	// Double single quotes so a value cannot break out of an SQL string literal
	private static String escapeSql(String value) {
		// For example O'Brien becomes O''Brien; a null value is returned as null, which
		// StringBuffer.append then writes as the text null.
		return value == null ? null : value.replace("'", "''");
	}
	
	// Execute post processing after everything else has finished
	private void postProcess() {
		// The connection is released in finally on every path, including after an SQL failure.
		DataManager dataManager = DataManager.getInstance();
		DataConnection connection = null;
		try {
			connection = dataManager.getConnection();
			// Device rows change only when no error was recorded and data was collected, while the
			// collection_list removal further down runs either way.
			if (collectible.getError() == null) {
				
				if (collected) {
					String coreVersion = collectible.getCoreVersion();
					// Milliseconds since the epoch, stored as a plain number in LastCollectTime.
					long lastCollectTime = System.currentTimeMillis();
					int deviceId = collectible.getDeviceId();
					
					logger.info("Collect worker updating agent version for: " + collectible.getHost());
					
					// Sets agentVersion on the device and on every child row whose parentDeviceId
					// points to it, limited to rows with Retire = 0.
					connection.executeUpdate( new StringBuffer("UPDATE ")
							.append("devices")
							.append(" SET ")
							.append("agentVersion")
							.append(" = ")
							.append("'").append(escapeSql(coreVersion)).append("'")
							.append(" WHERE ( ")
							.append("DeviceId")
							.append(" = ")
							.append(deviceId)
							.append(" OR ")
							.append("parentDeviceId")
							.append(" = ")
							.append(deviceId)
							.append(" )")
							.append(" AND ")
							.append("Retire")
							.append(" =0 ")
							.toString());		
					
					logger.info("Collect worker updating last collect time for: " + collectible.getHost());
						
					// The WHERE clause groups as (DeviceId = id OR (parentDeviceId = id AND HostOS
					// NOT IN list)) AND Retire = 0, so the device itself is always updated
					// whatever its HostOS, but children of the listed host types keep their old
					// time.
					connection.executeUpdate("UPDATE "+
							"devices"+
							" SET LastCollectTime ="+
							lastCollectTime+
							" WHERE ("+"DeviceId"+"="+deviceId+
							" OR ( "+"parentDeviceId" +"="+deviceId+"  AND "+
							"HostOS"+" NOT IN ('"+
							"NetApp"+"','"+
							"IBM System Storage N Series" +"','"
								+"VMware ESX"+
							"','"+
							"VMware VC"+"','"+
							"VMware CLUSTER"+"','"+
							"FibreChannel"+"','"+
							"Cisco MDS"+"','"+
							"ONStor"+"','"+
							"EqualLogic PS Series"+"','"+
							"Network Switch"+"','"+
							"HP P4000 Series"+"','"+
							"HP PolyServe"+"','"+
							"Storage Array"+"','"+
							"Storage Array 3PAR"+"','"+
							"Storage Array Dell MD3K series"+"','"+
							"Storage Array EMC Symmetrix"+"','"+
							"Storage Array EMC VNX/CLARiiON"+"','"+
							"Storage Array HDS"+"','"+
							"Storage Array HP EVA"+"','"+
							"Storage Array HP XP"+"','"+
							"Storage Array IBM DS 3K/4K/5K series"+"','"+
							"Storage Array IBM DS 6K/8K series"+"','"+
							"Storage Array IBM ESS"+"','"+
							"Storage Array IBM XIV"+"','"+
							"Storage Array LSI"+"','"+
							"Storage Array Pillar"+"','"+
							"Storage Array SMI-S - DEPRECATED"+"','"+
							"Storage Array Sun StorageTek 2K/6K series"+"','"+
							"Storage Array Sun StorageTek FLX series"+"','"+
							"Storage Virtualization IBM SVC"+"','"+
							"Storage Array Dell Compellent"+"','"+
							"EMC Isilon"+"'))) AND "
							+"Retire"+" =0");
					
				}else {
					logger.info("Collect worker indicates no data available from host, will not update last collect time for: " + collectible.getHost());
				}
			} else {
				logger.info("Collect worker final collect status indicates error, will not update last collect time for: " + collectible.getHost());
			}
			
			// A threshold marker keeps the host queued for another pass; otherwise the host is
			// removed whether or not the collection succeeded.
			if (thresholdFlag) {
				logger.info("Collect worker received threshold flag from host, leaving host in collection list: " + collectible.getHost());
			}else {
				logger.info("Collect worker removing host from collection list: " + collectible.getHost());
				connection.executeUpdate(" DELETE FROM collection_list WHERE deviceIPAddress='"+escapeSql(collectible.getHost())+"'");
			}
		} catch (SQLException e) {
			String state = e.getSQLState();
			// Only these two SQL states are logged and dropped; any other SQL error goes to
			// Module.redirectException.
			if(("08S01".equals(state)) || ("40001".equals(state))) {
				// Severed connection or deadlock
				logger.warn("Database connectivity issue [" +state+ "], ignoring request to update collect worker status");
			}else{
				// Non-recoverable database error
				logger.error("Non-recoverable database error [" +state+ "]: ", e);
				// Redirect the exception up the proper chain
				Module.redirectException(e);
			}
		} catch (Exception e2) {
			// Any other exception, such as a runtime failure in a collectible getter, is only
			// logged.
			logger.warn("Encountered exception during post process", e2);
		} finally {
			dataManager.releaseConnection(connection);
		}
	} // End postProcess
	
	@Override
	public void start() {
		halt = false;
		internalThread.start();
		logger.info("Collect worker has been started");
	}

	@Override
	public void halt() {
		halt = true;
		// The interrupt ends run at once if it is waiting for a job and cuts short any drain loop;
		// collect notices the flag only between entries.
		internalThread.interrupt();
		logger.info("Collect worker has been halted");
	}

	@Override
	public void setObjectPool(ObjectPool pool) {
		objectPool = pool;
	}
	
	@Override
	public synchronized void setCollectible(Collectible collectible) {
		// This method and run synchronize on the same object, and run keeps the monitor except
		// while in wait, so a call here blocks until the worker is idle.
		this.collectible = collectible;
		if (this.collectible == null) {
			logger.info("Collect worker finished task, returning to idle");
		} 
		// Wakes run from its wait; run re-checks collectible itself, so a null job just keeps it
		// waiting.
		notifyAll();
	}

	@Override
	public synchronized Collectible getCollectible() {
		return collectible;
	}

	@Override
	public void setArchiveProcessorManager(
			ArchiveProcessorManager archiveProcessorManager) {
		this.archiveProcessorManager = archiveProcessorManager;
	}

	@Override
	public Hashtable collect(Collectible collectible) throws IOException {
		Hashtable purgables = null;
		// Wraps whatever stream the collectible holds now; closing the zip stream in finally also
		// closes that body.
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(collectible.getInputStream()));
		ArchiveProcessor processor = null;
		try {
			ZipEntry ze;
			// Cleared per call so a marker seen in an earlier body does not carry over.
			thresholdFlag = false;
			String module = null;
			boolean initialized = false;
			
			// Stops at the last entry or as soon as halt is set, leaving the rest of the body
			// unread.
			while ( (ze=zis.getNextEntry()) != null && !halt) {
				String archive = ze.getName();
				
				// The marker entry only sets the flag: its content is never read or processed.
				if(archive.equalsIgnoreCase("threshold-marker")){
					logger.warn("Collect worker encountered threshold marker archive [" + archive + "]");
					thresholdFlag = true;
					continue;
				}
				
				// Names are expected as type_version-name-index.ext; a name with no underscore, or
				// one starting with it, is skipped.
				int mindex = archive.indexOf('_');
				if (mindex <= 0) {
					logger.warn("Collect worker archive name format not recognized [" + archive + "]: could not determine module position, skipping entry");
					continue; 
				}
				// The version ends at the first hyphen after the underscore, so the version itself
				// cannot contain a hyphen.
				int vindex = archive.indexOf('-', mindex+1);
				if (vindex <= 0) {
					logger.warn("Collect worker archive name format not recognized [" + archive + "]: could not determine version position, skipping entry");
					continue; 
				}
				// The index starts after the last hyphen, which must lie past the version hyphen,
				// so the name part may itself contain hyphens, as in cpu-load.
				int hindex = archive.lastIndexOf('-');
				if (hindex <= vindex) {
					logger.warn("Collect worker archive name format not recognized [" + archive + "]: could not determine index position, skipping entry");
					continue; 
				}
				int eindex = archive.lastIndexOf('.');
				if (eindex <= hindex || eindex >= archive.length()) {
					logger.warn("Collect worker archive name format not recognized [" + archive + "]: could not determine extension position, skipping entry");
					continue; 
				}
				
				// Traced for win_1.2-cpu-3.zip: mindex 3, vindex 7, hindex 11, eindex 13 give type
				// win, version 1.2, name cpu, extension .zip and index 3.
				String type = archive.substring(0, mindex);
				String version = archive.substring(mindex+1, vindex);
				String arcname = archive.substring(vindex+1, hindex);
				String arcext = archive.substring(eindex);
				String arcindex = archive.substring(hindex+1, eindex);
				
				String archiveModule = type + "_" + version;
				// A new processor is fetched only when type_version changes, after the old one is
				// deinitialized, so alternating modules cost one fetch and one initialize per
				// switch.
				if (!archiveModule.equals(module)) {
					if (processor != null) {
						processor.deinitialize(collectible);
					}
					processor = archiveProcessorManager.getArchiveProcessor(archiveModule);
					module = archiveModule;
					initialized=false;
				}
				
				collectible.setModuleType(type);
				collectible.setModuleVersion(version);
				collectible.setArchiveName(arcname);
				collectible.setArchiveExtension(arcext);
				collectible.setArchiveIndex(arcindex);
				
				// The data type follows the OS type of the data source
				collectible.setInputStream(zis);
				if (!initialized) {
					// Called once per module run, after the first entry's fields are set, so
					// initialize sees that entry's name and index.
					processor.initialize(collectible);
					initialized=true;
				}
				collectible.setDataType(collectible.getOsType());
				long now = System.currentTimeMillis();
				int result = processor.process(collectible);
				logger.info("Archive '" + arcname + "-" + arcindex + "' processed in " + (System.currentTimeMillis() - now)/1000.0f + " sec(s)");
				// Result 1 leaves the archive out of the purge table, 2 ends the whole collection,
				// and any other value marks the archive for purge.
				switch(result) {
					case 1:
						// No data: go on to the next archive
						break;
					case 2:
						// Processing error: stop
						Throwable error = collectible.getError();
						logger.warn("Halting archive processing due to errors: " + error.toString());
						logger.debug("Collectible Error: ", error);
						// The finally block still deinitializes and closes; run then posts the
						// archives already gathered, and postProcess skips the devices updates
						// when the collectible holds an error.
						return purgables;
					default:
						if (purgables == null) {
							purgables = new Hashtable();
						}
						// Indexes are grouped per module and archive name, for example win_1.2-cpu
						// collects 3 and then 4 as 3,4.
						String identifier = module + "-" + arcname;
						StringBuffer items = (StringBuffer)purgables.get(identifier);
						if (items == null) {
							items = new StringBuffer();
							purgables.put(identifier, items);
						} else {
							items.append(",");
						}
						items.append(arcindex);
						break;
				}
			}
		} finally {
			// Call deinitialize on our processor, if necessary
			if (processor != null) {
				// Done in finally so the processor is closed out even after an exception or the
				// early return on result 2.
				processor.deinitialize(collectible);
			}
			// A failure to close is ignored so it cannot hide the result or the original
			// exception.
			try {zis.close();} catch (IOException e) {}
		}
		return purgables;
	} // End collect

	@Override
	public synchronized void run() {
		// The whole loop runs holding this object's monitor, which is released only inside wait;
		// that is what makes setCollectible block while a job is in progress.
		while(!halt) {
			// Replaces the log context label, popping whatever the previous pass pushed.
			NDC.pop();
			NDC.push("Collect worker Idle");
			// A loop, not a single wait, so a spurious wakeup or a null job goes back to waiting.
			while(collectible == null) {
				try {
					int active = objectPool.getNumActive();
					int idle = objectPool.getNumIdle();
					logger.info("Collect worker waiting for a collection job [Active Workers: " + active + ", Idle Workers: " + idle + "]");
					this.wait();
					if (collectible != null) {
						logger.info("Collect worker notified of collection job [" + collectible.getHost() + "]");
					} else {
						logger.info("Spurious wakeup encountered, will continue to wait for collection job");
					}
					} catch (InterruptedException e) {
					logger.info("Collect worker reports that it has been interrupted: stopping worker...");
					// Interruption while idle ends the thread straight away, without the
					// NDC.remove at the bottom.
					return;
				}
			}
			NDC.pop();
			NDC.push("Collect worker " + collectible.getHost() + ":" + collectible.getPort());
			// Nothing is known of this job yet: no state stays from the last one
			collected = false;
			thresholdFlag = false;
			try {
				// Create an HttpClient instance
	        	HttpClient httpclient = new HttpClient( connectionManager );
	        	
				// Localize the target host
				if (getCollectible().isSslEnabled()) {
					// HTTPS goes through a Protocol built on the class-wide socket factory for the
					// job's port; plain HTTP uses the client's default protocol.
					httpclient.getHostConfiguration().setHost(collectible.getHost(), collectible.getPort(), 
							new Protocol("https", new HttpsProtocolFactory(sslSocketFactory), collectible.getPort()));
				} else {
					httpclient.getHostConfiguration().setHost(collectible.getHost(), collectible.getPort());
				}
				
				// Now adjust the authorization scope / credentials
	        	httpclient.getState().setCredentials(
						new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, collectible.getAuthRealm()), 
						new UsernamePasswordCredentials(collectible.getUsername(), CryptUtils.decrypt(collectible.getPassword()))
						);
				
				// Turn on preemptive authorization requests
				httpclient.getParams().setAuthenticationPreemptive(true);
				
				// Tell our http client not to retry any method that fails
				httpclient.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
						  new DefaultHttpMethodRetryHandler(0, false));
				
				// Perform retrieval request
				Hashtable purgables = processDataRequest(httpclient);

				// A table exists only if at least one archive came back with a result other than 1
				// or 2; collected stays true even if the purge post then fails, but that failure
				// sets the error postProcess checks.
				if (purgables != null) {
					// Make attempt to notify collectible of purge targets
					processPurgeRequest(httpclient, purgables);
					
					//mark that collectible has been collected
					collected = true;
				}else {
					collected = false;
				}
				
			} catch (Throwable e) {
				// Throwable is caught so postProcess and the return to the pool still happen for
				// this job.
				logger.error("Collect worker encountered exception during collection", e);
			}
			// Runs for failed jobs too, so the host can still be removed from collection_list.
			postProcess();
			try {
				if (objectPool != null) {
					// Makes the worker available to borrowers again; a borrower's setCollectible
					// blocks until this thread waits, so the job cleared below cannot overwrite a
					// new one.
					objectPool.returnObject(this);
				}
			} catch (Exception e2) {
				logger.error("Collect worker encountered exception during return to pool");
			} finally {
				// Cleared in finally, while the monitor is still held, so the next pass waits for
				// a fresh job even when the pool return fails.
				collectible = null;
			}
		}
		// Reached only when halt ends the loop between jobs, clearing this thread's log context.
		NDC.remove();
	} // End run
} // End CollectWorkerImpl
