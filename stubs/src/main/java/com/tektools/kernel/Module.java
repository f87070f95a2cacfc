package com.tektools.kernel;

import java.io.File;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Stand-in for the kernel's module base class. The kernel itself is not part of this project:
 * Kernel (in this folder) sets the options and the loader of the module being built.
 */
public abstract class Module
{
	private static Logger logger = Logger.getLogger(Module.class.getName());

	static Properties options = new Properties();
	static ModuleClassLoader loader;

	public abstract void start();

	public abstract void stop();

	/** The kernel option of that name, null when absent. */
	public static String getOption(String name)
	{
		return options.getProperty(name);
	}

	/** The loader of the module being loaded. */
	public static ModuleClassLoader getLoader()
	{
		return loader;
	}

	/** The kernel's error chain is not here: the exception is logged with its trace. */
	public static void redirectException(Exception e)
	{
		logger.error("Exception redirected by module: " + e.getMessage(), e);
	}

	/** The last part of the package of the named module class, e.g. collect. */
	static String typeOf(String className)
	{
		String pkg = className.substring(0, className.lastIndexOf('.'));
		return pkg.substring(pkg.lastIndexOf('.') + 1);
	}

	public String getType()
	{
		return typeOf(getClass().getName());
	}

	public File getPath()
	{
		return ((ModuleClassLoader)getClass().getClassLoader()).getPath();
	}
}
