/*
 * Command-line entry point that registers three subcommand objects with JCommander, parses the
 * arguments and runs whichever subcommand was named. A helper builds a Geode client cache that
 * points at one locator. Argument errors and runtime failures are printed rather than thrown.
 */
package com.vmware.vcops.analytics.utils;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterException;
import com.vmware.vcops.platform.gemfire.SecureClientCacheFactory;
import com.vmware.vcops.platform.utils.ExceptionUtils;

import org.apache.geode.cache.client.ClientCache;
import org.apache.geode.cache.client.ClientCacheFactory;

/**
 * Command line tool to perform various operations on the Analytics Cache.
 */
public class CacheClientTool {

	/**
	 * Sets Geode logging to errors only and adds one pool locator at the given address on the
	 * fixed port 6061. Nothing in this class closes the returned cache.
	 */
	static ClientCache connectAsClient(String ipAddress) {
		ClientCacheFactory cacheFactory = new SecureClientCacheFactory()
        		.set("log-level", "error")
				.addPoolLocator(ipAddress, 6061);
		return cacheFactory.create();
	}
	
    
    /**
     * Main method to parse the subcommand and run it against the cache.
     * @param args the subcommand and its parameters
     */
    public static void main(String[] args) {
        QueryPersistenceResourceCache persCache = new QueryPersistenceResourceCache();
        QueryAnalyticsResourceCache analyticsCache = new QueryAnalyticsResourceCache();
        GenericCacheClient generic = new GenericCacheClient();
        JCommander cmd = new JCommander();
        // Each subcommand is registered under the name it reports, and the dispatch below compares
        // the parsed command against those same names.
        cmd.addCommand(persCache.getName(), persCache);
        cmd.addCommand(analyticsCache.getName(), analyticsCache);
        cmd.addCommand(generic.getName(), generic);
        try {
            cmd.parse(args);
            // JCommander returns null here when no subcommand was given, which falls through to
            // the unsupported branch and prints usage.
            String subCommand = cmd.getParsedCommand();
            if (persCache.getName().equals(subCommand)) {
                System.out.println("running subcommand:" + subCommand);
                persCache.run();
            } else if (analyticsCache.getName().equals(subCommand)) {
                System.out.println("running subcommand:" + subCommand);
                analyticsCache.run();
            } else if (generic.getName().equals(subCommand)) {
                System.out.println("running subcommand:" + subCommand);
                generic.run();
            } else {
                System.out.println("subcommand:" + subCommand + " is not supported.");
                cmd.usage();
            }
        } catch (ParameterException ex) {
            System.err.println(ex.getMessage());
            cmd.usage();
        } catch (RuntimeException ex) {
            System.err.println("error running command:" + ex.getMessage() + ExceptionUtils.getStackTrace(ex));
        }
    }
}
