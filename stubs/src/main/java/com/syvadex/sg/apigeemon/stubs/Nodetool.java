package com.syvadex.sg.apigeemon.stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/*
 * STAND-IN FOR CASSANDRA'S NODETOOL, RUN BY stubs/nodetool:
 * nodetool -u USER -pwf PASSWORD_FILE -h HOST [-p PORT] ring
 * (THE FILE HOLDS LINES "user password")
 * READS THE RING'S MEMBERS OVER JMX FROM THE NODE'S STAND-IN (ApigeeComponentStub)
 * AND PRINTS EACH WITH Up, OR Down WHEN NOTHING ANSWERS ON ITS PORT.
 * */

public class Nodetool {

	static final String RING = "stubs:type=Ring";

	public static void main(String[] args) {
		Map<String, String> options = new HashMap<String, String>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			options.put(args[i], args[i + 1]);
		}
		try {
			String password = null;
			for (String line : Files.readAllLines(Paths.get(options.get("-pwf")))) {
				String[] fields = line.trim().split("\\s+");
				if (fields.length > 1 && fields[0].equals(options.get("-u"))) {
					password = fields[1];
				}
			}
			Map<String, Object> env = new HashMap<String, Object>();
			env.put(JMXConnector.CREDENTIALS, new String[] {options.get("-u"), password});
			JMXConnector jmxConnector = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://"
					+ options.get("-h") + ":" + options.getOrDefault("-p", "7199") + "/jmxrmi"), env);
			String[] members = (String[]) jmxConnector.getMBeanServerConnection().getAttribute(new ObjectName(RING), "Members");
			jmxConnector.close();
			// Prints only "host:port Up|Down", judged by a TCP connect, unlike Cassandra's
			// nodetool, which prints a table of status, load, ownership and tokens.
			for (String member : members) {
				String state = "Up";
				try (Socket socket = new Socket()) {
					int colon = member.lastIndexOf(":");
					socket.connect(new InetSocketAddress(member.substring(0, colon), Integer.parseInt(member.substring(colon + 1))), 2000);
				} catch (IOException e) {
					state = "Down";
				}
				System.out.println(member + " " + state);
			}
		} catch (Exception e) {
			System.err.println("nodetool: " + e.getMessage());
			System.exit(1);
		}
	}
}
