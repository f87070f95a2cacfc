package com.tektools.kernel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Stand-in for the kernel's module class loader: a URLClassLoader over a module folder that
 * defines the module's own classes (mod.*) itself before asking its parent, which is the next
 * loader when there is one.
 */
public class ModuleClassLoader extends URLClassLoader
{
	private final File path;
	private final ModuleClassLoader nextLoader;

	public ModuleClassLoader(File path, ModuleClassLoader nextLoader)
		throws MalformedURLException
	{
		super(new URL[] { path.toURI().toURL() },
			nextLoader != null ? nextLoader : ModuleClassLoader.class.getClassLoader());
		this.path = path;
		this.nextLoader = nextLoader;
	}

	public File getPath()
	{
		return path;
	}

	public ModuleClassLoader getNextLoader()
	{
		return nextLoader;
	}

	public String getDataManagerContextId()
	{
		return path.getName();
	}

	protected Class<?> loadClass(String name, boolean resolve)
		throws ClassNotFoundException
	{
		if(!name.startsWith("mod."))
			return super.loadClass(name, resolve);
		synchronized(getClassLoadingLock(name))
		{
			Class<?> c = findLoadedClass(name);
			if(c == null)
			{
				URL url = getResource(name.replace('.', '/') + ".class");
				if(url == null)
					throw new ClassNotFoundException(name);
				try(InputStream in = url.openStream())
				{
					byte[] bytes = in.readAllBytes();
					c = defineClass(name, bytes, 0, bytes.length);
				}
				catch(IOException e)
				{
					throw new ClassNotFoundException(name, e);
				}
			}
			if(resolve)
				resolveClass(c);
			return c;
		}
	}
}
