/*
 * Starts one loopback server whose single handler checks the Basic password (the text after the
 * first colon) before looking at the method. GET then zips the folder's files in name order. POST
 * deletes each file whose name, without its last extension, matches a posted entry: the line
 * perf-cpu=1,2 removes perf-cpu-1.zip and perf-cpu-2.zip. Any other method gets 405, an
 * IOException gets 500, and the exchange is closed in every case.
 */
package com.tektools.agent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * Stand-in for the agent on a monitored host, a program:
 * java com.tektools.agent.Agent <port> <archive folder> <Core-Version> <OS-Type> [<password> [<keystore> <keystore password>]]
 * It serves /module.data on the loopback port, over HTTPS when a keystore is given. GET answers
 * a zip of the folder's files with the Core-Version and OS-Type headers, or 401 when a password
 * was given and the request's Basic password differs. POST takes the purge table
 * (<module>-<archive>=<index>,<index> lines) and deletes those archives from the folder.
 */
public class Agent implements HttpHandler
{
	private static Logger logger = Logger.getLogger(Agent.class.getName());

	private final File folder;
	private final String coreVersion;
	private final String osType;
	private final String password;

	private Agent(File folder, String coreVersion, String osType, String password)
	{
		this.folder = folder;
		this.coreVersion = coreVersion;
		this.osType = osType;
		this.password = password;
	}

	public static void main(String[] args)
		throws Exception
	{
		BasicConfigurator.configure();
		start(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3],
			args.length > 4 ? args[4] : null, args.length > 6 ? new File(args[5]) : null,
			args.length > 6 ? args[6] : null);
	}

	/** Starts an agent; port 0 takes a free one (HttpServer.getAddress() tells it). */
	public static HttpServer start(int port, File folder, String coreVersion, String osType,
		String password, File keystore, String keystorePassword)
		throws Exception
	{
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
		HttpServer server;
		if(keystore == null)
		{
			server = HttpServer.create(address, 0);
		}
		else
		{
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(KeyStore.getInstance(keystore, keystorePassword.toCharArray()), keystorePassword.toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(context));
			server = https;
		}
		server.createContext("/module.data", new Agent(folder, coreVersion, osType, password));
		server.start();
		logger.info("Agent serving " + folder + " on port " + server.getAddress().getPort());
		return server;
	}

	public void handle(HttpExchange exchange)
		throws IOException
	{
		try
		{
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			String given = null;
			if(authorization != null && authorization.startsWith("Basic "))
			{
				given = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
				given = given.substring(given.indexOf(':') + 1);
			}
			if(password != null && !password.equals(given))
			{
				logger.info("Refused " + exchange.getRequestMethod() + ": wrong password");
				exchange.sendResponseHeaders(401, -1);
			}
			else if("GET".equals(exchange.getRequestMethod()))
			{
				File[] files = folder.listFiles();
				if(files == null)
					throw new IOException("No archive folder " + folder);
				Arrays.sort(files);
				exchange.getResponseHeaders().add("Core-Version", coreVersion);
				exchange.getResponseHeaders().add("OS-Type", osType);
				exchange.sendResponseHeaders(200, 0);
				try(ZipOutputStream zip = new ZipOutputStream(exchange.getResponseBody()))
				{
					for(File file : files)
					{
						zip.putNextEntry(new ZipEntry(file.getName()));
						Files.copy(file.toPath(), zip);
						zip.closeEntry();
					}
				}
				logger.info("Sent " + files.length + " archives");
			}
			else if("POST".equals(exchange.getRequestMethod()))
			{
				Set<String> purged = new HashSet<String>();
				BufferedReader reader = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.ISO_8859_1));
				for(String line = reader.readLine(); line != null; line = reader.readLine())
				{
					int equals = line.indexOf('=');
					for(String index : line.substring(equals + 1).split(","))
						purged.add(line.substring(0, equals) + "-" + index);
				}
				for(File file : folder.listFiles())
				{
					String name = file.getName();
					if(purged.contains(name.substring(0, Math.max(name.lastIndexOf('.'), 0))) && file.delete())
						logger.info("Purged " + name);
				}
				exchange.sendResponseHeaders(200, -1);
			}
			else
			{
				exchange.sendResponseHeaders(405, -1);
			}
		}
		catch(IOException e)
		{
			logger.warn("Agent failed: " + e.getMessage());
			exchange.sendResponseHeaders(500, -1);
		}
		finally
		{
			exchange.close();
		}
	}
}
