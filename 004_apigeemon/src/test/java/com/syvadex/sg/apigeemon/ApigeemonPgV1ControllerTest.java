package com.syvadex.sg.apigeemon;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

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

	@Test
	void closesTheConnectionWhenTheQueryFails() throws Exception {
		// Renaming the column makes the controller's read of column time fail after the query has
		// already run.
		ReflectionTestUtils.setField(controller, "query1", "select now() as started");
		try (Connection db = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/", "postgres", "postgres")) {
			assertThat(rest.getForObject("/.status", String.class)).startsWith("STATUS=FAILURE\n")
					.endsWith("\nPOSTGRES_DB=The column name time was not found in this ResultSet.\n");
			// The count starts at 1 so the loop runs at least once, and it polls up to 50 times at
			// 100 ms, about 5 seconds in all.
			long open = 1;
			for (int wait = 0; open > 0 && wait < 50; wait++) {
				Thread.sleep(100);
				// pg_stat_activity keeps an idle session's last query, so a leaked connection
				// would still be counted here. This polling query has different text, so it never
				// matches itself.
				ResultSet rs = db.createStatement().executeQuery(
						"select count(*) from pg_stat_activity where query = 'select now() as started'");
				rs.next();
				open = rs.getLong(1);
			}
			assertThat(open).isZero();
		} finally {
			ReflectionTestUtils.setField(controller, "query1", "select now() as time");
		}
	}
}
