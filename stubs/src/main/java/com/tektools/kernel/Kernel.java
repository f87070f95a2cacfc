package com.tektools.kernel;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.xmlrpc.WebServer;
import org.apache.xmlrpc.XmlRpcHandler;

/**
 * Stand-in for the kernel, a program: java com.tektools.kernel.Kernel <options file>. It builds
 * the module named by kernel.module through a ModuleClassLoader for
 * <kernel.root>/agent/modules/<type>, starts it, serves its public REMOTE_<name> methods over
 * XML-RPC on kernel.xmlrpc.port as <module class>.<name>, and stops it at shutdown.
 */
public class Kernel
{
	private static Logger logger = Logger.getLogger(Kernel.class.getName());

	public static void main(String[] args)
		throws Exception
	{
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.INFO);
		Properties options = new Properties();
		try(FileReader reader = new FileReader(args[0]))
		{
			options.load(reader);
		}
		final Module module;
		try
		{
			module = load(options);
		}
		catch(Exception e)
		{
			logger.error("Module " + options.getProperty("kernel.module") + " failed to load: " + e.getMessage(), e);
			System.exit(1);
			return;
		}
		module.start();
		final WebServer server = serve(module, Integer.parseInt(options.getProperty("kernel.xmlrpc.port")));
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			public void run()
			{
				server.shutdown();
				module.stop();
			}
		});
	}

	/**
	 * Builds the module named in the options through a new ModuleClassLoader, whose next loader
	 * is that of <kernel.root>/agent/modules. Makes the install root's module and
	 * webapps/ROOT/bin folders when missing.
	 */
	public static Module load(Properties options)
		throws Exception
	{
		Module.options = options;
		String className = options.getProperty("kernel.module");
		File root = new File(options.getProperty("kernel.root"));
		File modules = new File(root, "agent" + File.separator + "modules");
		File path = new File(modules, Module.typeOf(className));
		path.mkdirs();
		new File(root, "webapps" + File.separator + "ROOT" + File.separator + "bin").mkdirs();
		Module.loader = new ModuleClassLoader(path, new ModuleClassLoader(modules, null));
		try
		{
			return (Module)Module.loader.loadClass(className).getConstructor().newInstance();
		}
		catch(InvocationTargetException e)
		{
			throw cause(e);
		}
	}

	/** Serves <module class>.<name> calls on the loopback port by the module's REMOTE_<name>. */
	public static WebServer serve(final Module module, int port)
	{
		WebServer server = new WebServer(port, InetAddress.getLoopbackAddress());
		server.addHandler(module.getClass().getName(), new XmlRpcHandler()
		{
			public Object execute(String method, Vector params)
				throws Exception
			{
				String name = "REMOTE_" + method.substring(method.lastIndexOf('.') + 1);
				for(Method m : module.getClass().getMethods())
				{
					if(!m.getName().equals(name) || m.getParameterCount() != params.size())
						continue;
					try
					{
						return m.invoke(module, params.toArray());
					}
					catch(InvocationTargetException e)
					{
						throw cause(e);
					}
				}
				throw new NoSuchMethodException(method);
			}
		});
		server.start();
		return server;
	}

	/** What the constructor or method threw. */
	private static Exception cause(InvocationTargetException e)
	{
		return e.getCause() instanceof Exception ? (Exception)e.getCause() : e;
	}
}
