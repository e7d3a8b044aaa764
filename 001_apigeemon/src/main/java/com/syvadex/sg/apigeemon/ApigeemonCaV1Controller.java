/*
 * Serves a plain-text health report for a local Cassandra node. Each request first runs nodetool
 * ring with credentials passed through a temporary password file, and reports failure when the
 * output mentions down. It then connects over JMX to read heap use, uptime and CPU load, and
 * writes the values as KEY=value lines. Any exception returns only its message instead.
 */
package com.syvadex.sg.apigeemon;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ApigeemonCaV1Controller {
	private static final Logger log = LoggerFactory.getLogger(ApigeemonCaV1Controller.class);

	@Value("${app.jmxPort}")
	private String appjmxPort;
	
	@Value("${app.jmxNS}")
	private String appjmxNS;
	
	@Value("${app.appName}")
	private String appName;
	
	@Value("${app.cassandraUsername}")
	private String jmxUsername;
	
	@Value("${app.cassandraPassword}")
	private String jmxPassword;
	
	@Value("${app.nodetool}")
	private String nodetool;
	
	/**
	 * No HTTP method restriction is set, so any request to /.status runs the full nodetool and JMX
	 * check.
	 */
	@RequestMapping("/.status")
	public String index(){

		try{
			String attr[] = new String[6];//STATUS, HEAP_USAGE, UP_TIME, CPU_LOAD, HOST, MESSAGE
			
			// Starts as SUCCESS, and only the nodetool output check below changes it to FAILURE;
			// JMX errors end in the catch instead.
			attr[0] = "SUCCESS";

			//Get the local host name
			String hostname = InetAddress.getLocalHost().getHostName();
			String jmxRmiStr = new StringBuilder("service:jmx:rmi://localhost/jndi/rmi://")
			                                .append(hostname).append(":")
			                                .append(appjmxPort).append("/")
			                                .append(appjmxNS).toString();	
			
			//Hand nodetool the password in a file only this user can read, not on its command line
			Path passwordFile = Files.createTempFile("nodetool", ".password");
			// One line of username, a space and the password, the layout nodetool reads through
			// -pwf.
			Files.writeString(passwordFile, jmxUsername + " " + jmxPassword + "\n");
			
			//Run nodetool directly so the credentials are not interpreted by a shell
			String[] cmd = {nodetool,
			                "-u", jmxUsername,
			                "-pwf", passwordFile.toString(),
			                "-h", "localhost", "ring"};
			
			try {
				Process p = Runtime.getRuntime().exec(cmd);
		    
			    BufferedReader stdInput = new BufferedReader(new 
			            InputStreamReader(p.getInputStream()));
		    
			    BufferedReader stdError = new BufferedReader(new 
			            InputStreamReader(p.getErrorStream()));
		    
			    StringBuilder sb = new StringBuilder();
			    String s = null;
			    // Stdout is read to the end before stderr, and both go into one buffer, so error
			    // text is also part of the down check.
			    while ((s = stdInput.readLine()) != null) {
			    	sb.append(s).append("\n");
			    	}
			    while ((s = stdError.readLine()) != null) {
			    	sb.append(s).append("\n");
			    	}
			    // Lowercasing lets a Down node state in the ring listing match, and newlines are
			    // removed before the substring test.
			    if (sb.toString().toLowerCase().trim().replaceAll("\n", "").contains("down")) {
					attr[0] = "FAILURE";
					attr[5] = "Cassandra is DOWN";
				}
			    else {
			    	attr[5] = "Cassandra is UP";
			    }
			} finally {
				// Runs whether or not nodetool threw, so the credentials file is removed before
				// the request continues.
				Files.delete(passwordFile);
			}

			//Set up the environment map
		    Map<String, String[]> env = new HashMap<String, String[]>();
			String[] credentials = {jmxUsername, jmxPassword};
			// The JMX RMI connector takes CREDENTIALS as a two-element String array, username
			// first.
			env.put(JMXConnector.CREDENTIALS, credentials);
			
			JMXServiceURL jmxUrl = new JMXServiceURL(jmxRmiStr);
			// Try-with-resources closes the connector after the attribute reads, or as soon as one
			// of them throws.
			try (JMXConnector jmxConnector = JMXConnectorFactory.connect(jmxUrl, env)) {
	
				Object memobj = jmxConnector.getMBeanServerConnection()
				                          .getAttribute(new ObjectName("java.lang:type=Memory"), 
				                                        "HeapMemoryUsage");
				CompositeData cd = (CompositeData) memobj;
				// HeapMemoryUsage is a MemoryUsage composite, and its used entry is the heap bytes
				// in use.
				attr[1]= cd.get("used").toString();
			
				//Get the up-time
				Object uptimeobj = jmxConnector.getMBeanServerConnection()
				                             .getAttribute(new ObjectName("java.lang:type=Runtime"), 
				                                           "Uptime");
				long uptime = (Long)uptimeobj;
				// Uptime is in milliseconds, so 3723004 becomes 01:02:03.004.
				String formattedDuration = DurationFormatUtils
				                             .formatDurationHMS(uptime);
				attr[2] = formattedDuration;
			
				//Get the process CPU load
				Object cpuobj = jmxConnector.getMBeanServerConnection()
				                     .getAttribute(new ObjectName("java.lang:type=OperatingSystem"), 
				                                   "ProcessCpuLoad");
			
				// ProcessCpuLoad is a fraction from 0.0 to 1.0, or negative when the platform
				// cannot report it.
				attr[3] = Double.toString((Double)cpuobj);
			
				//Get the host part of the runtime name (pid@host)
				Object serverobj = jmxConnector.getMBeanServerConnection()
				                     .getAttribute(new ObjectName("java.lang:type=Runtime"), 
				                                   "Name");
			
				attr[4] = String.valueOf(serverobj).substring(String.valueOf(serverobj).indexOf("@") + 1);
			}
			
			//Create the response string
			StringBuffer response = new StringBuffer();
			response.append("STATUS=" + attr[0] + "\n");
			response.append("APP=" + appName + "\n");
			response.append("HOST=" + hostname + "\n");
			response.append("HEAP_USAGE=" + attr[1] + "\n");
			response.append("UP_TIME=" + attr[2] + "\n");
			response.append("CPU_LOAD=" + attr[3] + "\n");
			response.append("CASSANDRA_RING=" + attr[5] + "\n");
			return response.toString();
		} catch(Exception e){
			// An I/O, JMX or cast failure at any step replaces the whole report with the exception
			// message alone.
			return e.getMessage();
		}
	}
}
