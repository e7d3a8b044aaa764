package com.syvadex.sg.apigeemon;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.util.ReflectionTestUtils;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ApigeemonPgV1ControllerTest {

	@Autowired
	private TestRestTemplate rest;

	@Autowired
	private ApigeemonPgV1Controller controller;

	@Test
	void answersTheTimeFromPostgres() {
		assertThat(rest.getForObject("/.status", String.class))
				.startsWith("STATUS=SUCCESS\nAPP=apigee-postgresql\n")
				.containsPattern("\nPOSTGRES_DB=\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d");
	}

	@Test
	void failsWithTheDriversMessageWhenNothingListens() throws Exception {
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		ReflectionTestUtils.setField(controller, "jdbcPort", String.valueOf(closedPort));
		try {
			assertThat(rest.getForObject("/.status", String.class))
					.startsWith("STATUS=FAILURE\n")
					.contains("\nPOSTGRES_DB=Connection to 127.0.0.1:" + closedPort + " refused");
		} finally {
			ReflectionTestUtils.setField(controller, "jdbcPort", "5432");
		}
	}
}
