package com.tektools.kernel.persist;

import com.tektools.utils.Collectible;

/**
 * Stand-in for the kernel's archive processor: process answers 0 when the archive was taken,
 * 1 when it held no data and 2 on an error, set on the collectible.
 */
public interface ArchiveProcessor
{
	public void initialize(Collectible collectible);

	public int process(Collectible collectible);

	public void deinitialize(Collectible collectible);
}
