/*
 * Command-line client that asks a kernel over XML-RPC to force one data collection from a single
 * agent. It sends the OS name, agent IP, agent port and device id as a four-element parameter list
 * and prints whatever the remote call returns.
 */
import java.util.Vector;

import org.apache.xmlrpc.XmlRpcClient;

/**
 * Forces a data collection from a single agent through the kernel's
 * XML-RPC interface.
 */

public class ForceCollection
{

// ===========
// Private Static Methods
// ===========
  private static void usage()
  {
    System.out.println("Collection force utility");
    System.out.println(
    "Usage: java " + ForceCollection.class.getName() +
      " <kernel url> <OS name (as specified in OSUtils DB_<os>)> <ip to collect from> <port agent is bound to> <device id>");
    System.out.println("");
    System.exit(0);
  }

// ===========
// Public Static Methods
// ===========
  public static void main(String[] args)
    throws Exception
  {
    // usage() ends the JVM with exit status 0, so main never reaches the argument parsing below
    // with the wrong number of arguments.
    if(args.length!=5)
    {
      usage();
    }

    XmlRpcClient xmlrpc = new XmlRpcClient(args[0]);

    Vector params = new Vector();
    params.add(args[1]); //OS name
    params.add(args[2]); //collectible ip
    // A non-numeric port or device id throws NumberFormatException here, before any request is
    // sent, and it propagates out of main.
    params.add(new Integer(args[3])); //port
    params.add(new Integer(args[4])); //device id


    System.out.println("ForceCollection.main(): Forcing data collecting using following params");
    System.out.println("   collector ip and url request string-->"+args[0]);
    System.out.println("   agent to collect from os-->"+args[1]);
    System.out.println("   agent to collect from ip-->"+args[2]);
    System.out.println("   agent to collect from pt-->"+args[3]);
    System.out.println("   agent to collect from id-->"+args[4]);

    // The order of the elements in params must match the parameters of the remote collector method
    // named here.
    Object result = xmlrpc.execute("mod.adm.collect.Collector.forceCollection", params );
    System.out.println(result);
  }
}
