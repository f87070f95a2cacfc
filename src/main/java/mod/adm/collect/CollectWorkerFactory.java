/*
 * Eager singleton that keeps a bounded pool of collect workers, at most one per host at a time.
 * All the workers share a single multi-threaded HTTP connection manager whose timeouts the factory
 * controls. Borrowing a worker marks its host as busy, and returning it clears the mark. Shutdown
 * closes the pool and then the shared connection manager.
 */
package mod.adm.collect;

import com.tektools.kernel.Module;
import com.tektools.kernel.ModuleClassLoader;
import com.tektools.kernel.persist.ArchiveProcessorManager;
import com.tektools.utils.Collectible;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

public class CollectWorkerFactory
{
	private static Logger logger = Logger.getLogger(CollectWorkerFactory.class.getName());

	/**
	 * Built at class load, so the constructor's calls to the Module class loader run then.
	 */
	private static final CollectWorkerFactory singleton = new CollectWorkerFactory();

	private final WorkerPool collectWorkerPool;
	private final ArchiveProcessorManager archiveProcessorManager;
	private final MultiThreadedHttpConnectionManager connectionManager =
		new MultiThreadedHttpConnectionManager();

	/**
	 * Extends the generic pool with a set of hosts that currently have a worker, so that no host
	 * is collected twice at once.
	 */
	private class WorkerPool extends GenericObjectPool
	{
		private final Set active;

		public WorkerPool()
		{
			super(new PoolableWorkerFactory());

			// Once the pool holds its maximum of active workers, a borrow throws
			// NoSuchElementException instead of blocking, which the digestor catches.
			setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_FAIL);

			active = new TreeSet();
		}

		/**
		 * Returns null if the host is already being collected. The check and the add share one
		 * lock, so two callers cannot both get a worker for the same host. If the pool borrow
		 * throws, the host is not marked.
		 */
		public Object borrowObject(String host)
			throws Exception
		{
			CollectWorker worker = null;

			synchronized(active)
			{
				if(!active.contains(host))
				{
					worker = (CollectWorker)super.borrowObject();
					active.add(host);
				}
			}

			return worker;
		}

		/**
		 * The worker's collectible must be set, because its host is the key that gets unmarked.
		 * Both the unmark and the return happen under the same lock as borrowing.
		 */
		public void returnObject(Object obj)
			throws Exception
		{
			CollectWorker worker = (CollectWorker)obj;

			synchronized(active)
			{
				Collectible collectible = worker.getCollectible();
				String host = collectible.getHost();
				active.remove(host);

				super.returnObject(obj);
			}
		}
	}

	private class PoolableWorkerFactory extends BasePoolableObjectFactory
	{
		public Object makeObject()
			throws Exception
		{
			// Each new worker shares the factory's connection manager and is started as soon as it
			// is created, before any collectible is assigned.
			CollectWorker worker =
				new CollectWorkerImpl(connectionManager);

			worker.setObjectPool(collectWorkerPool);
			worker.setArchiveProcessorManager(archiveProcessorManager);
			worker.start();

			return worker;
		}

		public void destroyObject(Object obj)
			throws Exception
		{
			CollectWorker worker = (CollectWorker)obj;

			// Called when the pool discards a worker, for example on close(), so that the worker's
			// thread is stopped.
			worker.halt();
		}
	}

	private CollectWorkerFactory()
	{
		// The pool must exist before setMaxWorkers is called, since that call writes to it. The
		// defaults are 20 workers and 10,000 ms connect and socket timeouts.
		collectWorkerPool = new WorkerPool();
		setMaxWorkers(20);
		setConnectTimeout(10000);
		setSocketTimeout(10000);

		// Archives are looked for under the path of this module's loader and under the path of the
		// next loader in its chain.
		archiveProcessorManager = new ArchiveProcessorManager(
			new File[]
			{
				Module.getLoader().getPath(),
				Module.getLoader().getNextLoader().getPath()
			}
		);

		archiveProcessorManager.setDataManagerContextId(
			((ModuleClassLoader)getClass().getClassLoader()).getDataManagerContextId()
		);
	}

	public static CollectWorkerFactory getInstance()
	{
		return singleton;
	}

	public int getNumActiveWorkers()
	{
		return collectWorkerPool.getNumActive();
	}
// ------------------------------------------------------------------------------

	public void setConnectTimeout(int timeout)
	{
		connectionManager.getParams().setConnectionTimeout(timeout);
	}

	public int getConnectTimeout()
	{
		return connectionManager.getParams().getConnectionTimeout();
	}

	public void setSocketTimeout(int timeout)
	{
		connectionManager.getParams().setSoTimeout(timeout);
	}

	public int getSocketTimeout()
	{
		return connectionManager.getParams().getSoTimeout();
	}

// ------------------------------------------------------------------------------

	public int getMaxWorkers()
	{
		return collectWorkerPool.getMaxActive();
	}

	public void setMaxWorkers(int maxWorkers)
	{
		collectWorkerPool.setMaxActive(maxWorkers);
	}

// ------------------------------------------------------------------------------

	public void assignCollectWorker(Collectible collectible)
		throws Exception
	{
		String host = collectible.getHost();
		// A null worker means this host already has a collection in progress. Pool exhaustion
		// instead propagates as an exception to the caller.
		CollectWorker worker = (CollectWorker)collectWorkerPool.borrowObject(host);
		if(worker != null)
		{
			logger.info("Assigning collect worker to: " + host);
			// The worker is already running, and setting its collectible is what gives it the job.
			worker.setCollectible(collectible);
		}
		else
		{
			logger.info("Collection in progress for: " + host);
		}
	}

	public void shutdown()
	{
		try
		{
			// The pool is closed first, so idle workers are destroyed before their shared
			// connections go away.
			collectWorkerPool.close();
			// Only this factory's connections: shutdownAll takes its locks in the opposite order
			// to a worker releasing a connection, and the two can deadlock.
			connectionManager.shutdown();
		}
		catch(Exception e)
		{
			logger.warn("Exception received during close of worker pool",e);
		}
	}
}
