/*
 * Contract for a pooled worker that runs on its own. The pool supplies itself and an archive
 * processor manager, start() launches it, setCollectible hands it a host, and collect returns the
 * gathered data.
 */
package mod.adm.collect;

import com.tektools.kernel.persist.ArchiveProcessorManager;
import com.tektools.utils.Collectible;

import java.util.Hashtable;

import org.apache.commons.pool.ObjectPool;

public interface CollectWorker extends Runnable
{
	public void run();

	public void start();

	public void halt();

	public void setObjectPool(ObjectPool pool);

	public void setArchiveProcessorManager(ArchiveProcessorManager arcProcessorManager);

	public void setCollectible(Collectible collectible);

	public Collectible getCollectible();

	public Hashtable collect(Collectible collectible) throws Exception;
}
