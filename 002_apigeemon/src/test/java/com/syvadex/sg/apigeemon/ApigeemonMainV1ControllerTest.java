package com.syvadex.sg.apigeemon;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;

import com.sun.net.httpserver.HttpServer;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ApigeemonMainV1ControllerTest {

	private static final String LINE = "---------------------\n";
	/**
	 * Section headings, in the order the page lists them.
	 */
	private static final String[] SECTIONS = {"MGMT SERVER", "MSG PROCESSOR", "ROUTER", "CASSANDRA", "ZOOKEEPER",
			"POSTGRES SERVER", "POSTGRES DB", "QPID SERVER"};
	private static final String NODE_A = node("STATUS=SUCCESS\nAPP=node-a\n");
	private static final String NODE_B = node("STATUS=FAILURE\nAPP=node-b\n");

	@Autowired
	private TestRestTemplate rest;

	@Autowired
	private ApigeemonMainV1Controller controller;

	/**
	 * Serves a fixed body at /.status on a free port and returns its address as localhost:port. It
	 * runs at class load, before the dynamic properties are read.
	 */
	private static String node(String body) {
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
			server.createContext("/.status", exchange -> {
				// The content length from body.length() matches the bytes written only because the
				// bodies are ASCII.
				exchange.sendResponseHeaders(200, body.length());
				exchange.getResponseBody().write(body.getBytes());
				exchange.close();
			});
			server.start();
			return "localhost:" + server.getAddress().getPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@DynamicPropertySource
	static void nodes(DynamicPropertyRegistry registry) {
		for (String list : new String[] {"ms", "mp", "ro", "ca", "zk", "ps", "pg"}) {
			registry.add("app." + list, () -> NODE_A);
		}
		// Only the qs list holds two nodes, so QPID SERVER is the one section that also shows
		// node-b.
		registry.add("app.qs", () -> NODE_A + "," + NODE_B);
	}

	@Test
	void joinsEveryNodesAnswerUnderItsSection() {
		// Each node entry is its address, a newline, its body and a dashed line, and each section
		// ends with an empty line and another dashed line. For QPID SERVER that gives the heading,
		// then the node-a entry, then the node-b entry, then the section end.
		String nodeA = NODE_A + "\nSTATUS=SUCCESS\nAPP=node-a\n" + LINE;
		String nodeB = NODE_B + "\nSTATUS=FAILURE\nAPP=node-b\n" + LINE;
		StringBuilder page = new StringBuilder();
		for (String section : SECTIONS) {
			page.append(section).append("\n").append(nodeA).append(section.equals("QPID SERVER") ? nodeB : "").append("\n").append(LINE);
		}
		assertThat(rest.getForObject("/.status", String.class)).isEqualTo(page.toString());
	}

	@Test
	void marksANodeThatIsDownAndKeepsTheOthers() throws IOException {
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// A closed port joins the router list. Its entry carries STATUS=FAILURE and the refusal
		// message, and the later sections still follow.
		ReflectionTestUtils.setField(controller, "ro", NODE_A + ",localhost:" + closedPort);
		try {
			assertThat(rest.getForObject("/.status", String.class)).startsWith("MGMT SERVER\n" + NODE_A + "\nSTATUS=SUCCESS\n")
					.contains("ROUTER\n" + NODE_A + "\nSTATUS=SUCCESS\nAPP=node-a\n" + LINE + "localhost:" + closedPort
							+ "\nSTATUS=FAILURE\nConnection refused\n" + LINE + "\n" + LINE + "CASSANDRA\n" + NODE_A)
					.endsWith("\nAPP=node-b\n" + LINE + "\n" + LINE);
		} finally {
			ReflectionTestUtils.setField(controller, "ro", NODE_A);
		}
	}
}
