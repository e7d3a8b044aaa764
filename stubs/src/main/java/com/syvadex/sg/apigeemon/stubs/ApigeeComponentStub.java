package com.syvadex.sg.apigeemon.stubs;

import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.rmi.registry.LocateRegistry;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;

import com.sun.net.httpserver.HttpServer;

/*
 * STAND-IN FOR ONE APIGEE EDGE COMPONENT PROCESS (MESSAGE PROCESSOR, ROUTER,
 * QPID SERVER, MANAGEMENT SERVER) OR CASSANDRA NODE, WHICH CAN'T BE HAD HERE.
 * ARGUMENTS: monPort jmxPort jmxNS [user password [ring]]
 * ANSWERS GET /v1/servers/self/up WITH true ON monPort AND SERVES THIS JVM'S
 * MBEANS OVER JMX, WITH THE SIZE OF ITS OWN REQUEST THREAD POOL AND THE
 * MEMBERS OF ITS CASSANDRA RING (host:port,...) FOR THE NODETOOL STAND-IN.
 * START IT WITH -XX:+UseParallelGC FOR THE PS_ FIGURES OF THE MESSAGE PROCESSOR MONITOR.
 * */

public class ApigeeComponentStub {

	public interface ValueMBean {
		Integer getValue();
	}

	public interface RingMBean {
		String[] getMembers();
	}

	public static void main(String[] args) throws Exception {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) Executors.newFixedThreadPool(4);
		HttpServer http = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		http.createContext("/v1/servers/self/up", exchange -> {
			// Always answers true, unlike a real Edge component, which answers false while it is
			// not up.
			exchange.sendResponseHeaders(200, 4);
			exchange.getResponseBody().write("true".getBytes());
			exchange.close();
		});
		http.setExecutor(pool);
		http.start();

		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		mbs.registerMBean(new StandardMBean((ValueMBean) pool::getPoolSize, ValueMBean.class),
				new ObjectName("THREADPOOL:type=statistics,scope=Main,name=currentPoolSize"));
		String[] ring = args.length > 5 ? args[5].split(",") : new String[0];
		mbs.registerMBean(new StandardMBean((RingMBean) () -> ring, RingMBean.class), new ObjectName(Nodetool.RING));

		Map<String, Object> env = new HashMap<String, Object>();
		if (args.length > 4) {
			String[] credentials = {args[3], args[4]};
			env.put(JMXConnectorServer.AUTHENTICATOR, (JMXAuthenticator) given -> {
				if (!(given instanceof String[]) || !Arrays.equals(credentials, (String[]) given)) {
					throw new SecurityException("Authentication failed: wrong JMX user or password");
				}
				return new Subject();
			});
		}
		LocateRegistry.createRegistry(Integer.parseInt(args[1]));
		JMXConnectorServerFactory.newJMXConnectorServer(
				new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + args[1] + "/" + args[2]), env, mbs).start();
	}
}
