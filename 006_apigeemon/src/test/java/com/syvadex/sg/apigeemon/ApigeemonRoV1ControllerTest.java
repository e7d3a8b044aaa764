package com.syvadex.sg.apigeemon;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;

import javax.management.MBeanServerFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;

import com.sun.net.httpserver.HttpServer;
import com.syvadex.sg.apigeemon.stubs.ApigeeComponentStub;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ApigeemonRoV1ControllerTest {

	private static final String MON_PORT = freePort();
	private static final String JMX_PORT = freePort();

	@Autowired
	private TestRestTemplate rest;

	@Autowired
	private ApigeemonRoV1Controller controller;

	/**
	 * Binds port 0 to find a free port and closes the socket before returning it.
	 */
	private static String freePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return String.valueOf(socket.getLocalPort());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@BeforeAll
	static void startComponent() throws Exception {
		// Only three arguments are passed: the monitor port, the JMX port and the JMX name.
		ApigeeComponentStub.main(new String[] {MON_PORT, JMX_PORT, "jmxrmi"});
	}

	@DynamicPropertySource
	static void component(DynamicPropertyRegistry registry) {
		registry.add("app.monPort", () -> MON_PORT);
		registry.add("app.jmxPort", () -> JMX_PORT);
	}

	@Test
	void readsSelfCheckAndJvmFiguresFromTheComponent() {
		String page = rest.getForObject("/.status", String.class);
		// APP names the router, and SELF_CHECK=true comes from the stub's up answer.
		assertThat(page).startsWith("STATUS=SUCCESS\nAPP=edge-router\n").contains("\nSELF_CHECK=true\n");
		for (String key : new String[] {"HEAP_USAGE", "CONN_POOL", "ACTIVE_THREAD"}) {
			assertThat(page).containsPattern("\n" + key + "=\\d+\n");
		}
	}

	@Test
	void failsWhenTheComponentIsDown() throws IOException {
		// An HTTP server whose up check answers false, which the page must report as Router is
		// down.
		HttpServer down = HttpServer.create(new InetSocketAddress(0), 0);
		down.createContext("/v1/servers/self/up", exchange -> {
			exchange.sendResponseHeaders(200, 5);
			exchange.getResponseBody().write("false".getBytes());
			exchange.close();
		});
		down.start();
		try {
			ReflectionTestUtils.setField(controller, "appmonPort", String.valueOf(down.getAddress().getPort()));
			assertThat(rest.getForObject("/.status", String.class)).startsWith("STATUS=FAILURE\n")
					.contains("\nSELF_CHECK=Router is down\n");
		} finally {
			down.stop(0);
			ReflectionTestUtils.setField(controller, "appmonPort", MON_PORT);
		}
	}

	@Test
	void closesTheJmxConnectionWhenAnMBeanIsMissing() throws Exception {
		int port = Integer.parseInt(freePort());
		LocateRegistry.createRegistry(port);
		// With no environment and an empty MBeanServer, the connection succeeds but the Memory
		// MBean is missing.
		JMXConnectorServer bare = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(
				"service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi"), null, MBeanServerFactory.newMBeanServer());
		bare.start();
		ReflectionTestUtils.setField(controller, "appjmxPort", String.valueOf(port));
		try {
			// The body equals the missing MBean's name, and the server must show no open
			// connection.
			assertThat(rest.getForObject("/.status", String.class)).isEqualTo("java.lang:type=Memory");
			assertThat(bare.getConnectionIds()).isEmpty();
		} finally {
			bare.stop();
			ReflectionTestUtils.setField(controller, "appjmxPort", JMX_PORT);
		}
	}
}
