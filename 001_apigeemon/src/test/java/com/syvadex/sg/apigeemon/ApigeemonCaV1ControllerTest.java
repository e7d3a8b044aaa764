/*
 * Runs the whole application on a random port and checks the Cassandra monitor's GET /.status page
 * against ApigeeComponentStub, started in this JVM, and against a script run as nodetool. The
 * Spring context and its controller are shared by all tests, so each field swapped by reflection
 * is put back in a finally block.
 */
package com.syvadex.sg.apigeemon;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;

import javax.management.MBeanServerFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.util.ReflectionTestUtils;

import com.syvadex.sg.apigeemon.stubs.ApigeeComponentStub;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "app.nodetool=../stubs/nodetool")
class ApigeemonCaV1ControllerTest {

	@Autowired
	private TestRestTemplate rest;

	@Autowired
	private ApigeemonCaV1Controller controller;

	@Test
	void reportsTheRingDownOnceAMemberStopsAnswering() throws Exception {
		// An unaccepted ServerSocket still completes connects through its backlog, so this ring
		// member answers until it is closed.
		ServerSocket member = new ServerSocket(0);
		// JMX listens on 7199 with user and password cassandra, and the ring lists 7199 itself
		// plus the socket above.
		ApigeeComponentStub.main(new String[] {"0", "7199", "jmxrmi", "cassandra", "cassandra",
				"localhost:7199,localhost:" + member.getLocalPort()});
		assertThat(rest.getForObject("/.status", String.class)).startsWith("STATUS=SUCCESS\nAPP=apigee-cassandra\n")
				.containsPattern("\nHEAP_USAGE=\\d+\n").endsWith("\nCASSANDRA_RING=Cassandra is UP\n");
		member.close();
		assertThat(rest.getForObject("/.status", String.class)).startsWith("STATUS=FAILURE\n")
				.endsWith("\nCASSANDRA_RING=Cassandra is DOWN\n");
	}

	@Test
	void handsNodetoolThePasswordInAFileNotOnItsCommandLine(@TempDir Path dir) throws Exception {
		// The script saves its arguments to args. Splitting them on single spaces assumes the temp
		// path holds no space.
		Path nodetool = Files.writeString(dir.resolve("nodetool"), "#!/bin/sh\necho \"$@\" > " + dir.resolve("args") + "\n");
		nodetool.toFile().setExecutable(true);
		ReflectionTestUtils.setField(controller, "nodetool", nodetool.toString());
		try {
			rest.getForObject("/.status", String.class);
			String[] args = Files.readString(dir.resolve("args")).trim().split(" ");
			// args[3] is matched against itself, so only its position is checked. The file it
			// names must be gone once the request returns.
			assertThat(args).containsExactly("-u", "cassandra", "-pwf", args[3], "-h", "localhost", "ring");
			assertThat(Path.of(args[3])).doesNotExist();
		} finally {
			ReflectionTestUtils.setField(controller, "nodetool", "../stubs/nodetool");
		}
	}

	@Test
	void closesTheJmxConnectionWhenAnMBeanIsMissing() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		LocateRegistry.createRegistry(port);
		// A null environment means no authenticator, and the fresh MBeanServer holds no
		// java.lang:type=Memory.
		JMXConnectorServer bare = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(
				"service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi"), null, MBeanServerFactory.newMBeanServer());
		bare.start();
		ReflectionTestUtils.setField(controller, "appjmxPort", String.valueOf(port));
		try {
			// The body is just the missing MBean's name, and the server must have no connection
			// left open.
			assertThat(rest.getForObject("/.status", String.class)).isEqualTo("java.lang:type=Memory");
			assertThat(bare.getConnectionIds()).isEmpty();
		} finally {
			bare.stop();
			ReflectionTestUtils.setField(controller, "appjmxPort", "7199");
		}
	}
}
