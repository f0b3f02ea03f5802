/*
 * Command-line entry point for the persistence maintenance subcommands. main maps each registered
 * IToolCommand by its getName and hands them to JCommander, which selects the subcommand from the
 * arguments. For a known subcommand it loads persistence.properties, initialises Spring and the
 * Cassandra client, and runs the command. closeSpring runs in a finally block whatever the
 * outcome.
 */
package com.vmware.vcops.analytics.utils;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterException;
import com.vmware.statsplatform.persistence.ConfigUtil;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.vcops.kvstore.cassandra.CassandraClient;
import com.vmware.vcops.kvstore.cassandra.CassandraDAO;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.PropertiesConfiguration;

public class PersistenceTool {

	private static final PropertiesConfiguration properties = new PropertiesConfiguration();
	private static final String aliveBase = ConfigUtil.getAliveBase();
	private static final String persistencePropertiesFilePath = aliveBase
			+ File.separator + "user" + File.separator + "conf"
			+ File.separator + "persistence" + File.separator
			+ "persistence.properties";
	private static CassandraClient cassandraClient = null;
	private static SpringService theSpring = null;

	/**
	 * Any failure is printed and rethrown as a RuntimeException, which main catches and reports as
	 * a command error.
	 */
	private static void initSpring() {
		try {
			FileReader reader = new FileReader(persistencePropertiesFilePath);
			try {
				properties.load(reader);
			} finally {
				reader.close();
			}
			List<String> springFiles = new ArrayList<String>();
	        springFiles.add(ConfigUtil.getDefaultSpringConfigFileV2());
			SpringService.init(springFiles.toArray(new String[springFiles
					.size()]));
			theSpring = SpringService.getInstance();

			cassandraClient = (CassandraClient) theSpring.getBean("kvstoreDAO",
					CassandraDAO.class);
			// The Cassandra client is initialised before any command runs.
			cassandraClient.init();
		} catch (Exception ex) {
			System.err.println("error initSpring:" + ex.getMessage());
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Both fields are null-checked because this runs even when initSpring never ran or failed part
	 * way. Shutdown errors are printed and swallowed so they cannot hide the command's own
	 * outcome.
	 */
	private static void closeSpring() {
		try {
			if (cassandraClient != null) {
				cassandraClient.tearDown();
			}
			if (theSpring != null) {
				theSpring.shutdown();
			}
		} catch (Exception ex) {
			// ignore
			System.err.println("caught an error shutdown(will be ignored):"
					+ ex.getMessage());
		}
	}
	/**
	 * A command becomes available only once added here, under the name its getName returns.
	 */
	static List<IToolCommand> registeredCommands = new ArrayList<IToolCommand>();
	static {
		registeredCommands.add(new QueryResourceKindMetrics());
		registeredCommands.add(new FindUnusedMetrics());
		registeredCommands.add(new QueryActivity());
		registeredCommands.add(new RemoveMatchedMetricKeys());
		registeredCommands.add(new MoveMetricKeyToKV());
	}
	public static void main(String[] args) {

		Map<String, IToolCommand> supportedCommands = new HashMap<String, IToolCommand>();
		for (IToolCommand cmd : registeredCommands) {
			// If two commands share a name, the later one replaces the earlier.
			supportedCommands.put(cmd.getName(), cmd);
		}

		JCommander cmd = new JCommander();

		for (Map.Entry<String, IToolCommand> command : supportedCommands.entrySet()) {
			cmd.addCommand(command.getKey(), command.getValue());
		}

		try {
			cmd.parse(args);
			String subCommand = cmd.getParsedCommand();
			IToolCommand commandToRun = supportedCommands.get(subCommand);
			// When no subcommand is given, getParsedCommand yields null, so the lookup misses and
			// usage is printed.
			if (commandToRun == null) {
				System.out.println("subcommand:" + subCommand
						+ " is not supported.");
				cmd.usage();
			} else {
				System.out.println("running subcommand:" + subCommand);
				// Spring is started only for a recognised subcommand, just before it runs.
				PersistenceTool.initSpring();
				commandToRun.run();
			}
		} catch (ParameterException ex) {
			System.err.println(ex.getMessage());
			cmd.usage();
			return;
		} catch (RuntimeException ex) {
			System.err.println("error running command:" + ex.getMessage());

			return;
		} finally {
			closeSpring();
		}

	}
}
