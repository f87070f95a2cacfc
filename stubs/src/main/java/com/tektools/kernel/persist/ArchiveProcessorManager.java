package com.tektools.kernel.persist;

import com.tektools.utils.Collectible;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.log4j.Logger;

/**
 * Stand-in for the kernel's archive processor manager. The data model that the kernel's
 * processors fill is not here: every module's processor stores each archive it is handed under
 * paths[0]/archives/<host>/, named as in the zip.
 */
public class ArchiveProcessorManager
{
	private Logger logger = Logger.getLogger(ArchiveProcessorManager.class.getName());

	private final File[] paths;
	private String dataManagerContextId;

	public ArchiveProcessorManager(File[] paths)
	{
		this.paths = paths;
	}

	public void setDataManagerContextId(String dataManagerContextId)
	{
		this.dataManagerContextId = dataManagerContextId;
	}

	public ArchiveProcessor getArchiveProcessor(final String module)
	{
		return new ArchiveProcessor()
		{
			private File folder;

			public void initialize(Collectible collectible)
			{
				folder = new File(paths[0], "archives" + File.separator + collectible.getHost());
				folder.mkdirs();
				logger.info("Archive processor for " + module + " [" + dataManagerContextId + "] storing into " + folder);
			}

			public int process(Collectible collectible)
			{
				File file = new File(folder, module + "-" + collectible.getArchiveName() + "-" +
					collectible.getArchiveIndex() + collectible.getArchiveExtension());
				try
				{
					// The stream is the zip's: it is read to the entry's end, not closed
					if(Files.copy(collectible.getInputStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING) == 0)
					{
						file.delete();
						return 1;
					}
					return 0;
				}
				catch(IOException e)
				{
					collectible.setError(e);
					return 2;
				}
			}

			public void deinitialize(Collectible collectible)
			{
			}
		};
	}
}
