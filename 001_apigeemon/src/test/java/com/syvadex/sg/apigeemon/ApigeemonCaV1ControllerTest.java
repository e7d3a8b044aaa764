package com.syvadex.sg.apigeemon;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import com.syvadex.sg.apigeemon.stubs.ApigeeComponentStub;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "app.nodetool=../stubs/nodetool")
class ApigeemonCaV1ControllerTest {

	@Autowired
	private TestRestTemplate rest;

	@Test
	void reportsTheRingDownOnceAMemberStopsAnswering() throws Exception {
		ServerSocket member = new ServerSocket(0);
		ApigeeComponentStub.main(new String[] {"0", "7199", "jmxrmi", "cassandra", "cassandra",
				"localhost:7199,localhost:" + member.getLocalPort()});
		assertThat(rest.getForObject("/.status", String.class)).startsWith("STATUS=SUCCESS\nAPP=apigee-cassandra\n")
				.containsPattern("\nHEAP_USAGE=\\d+\n").endsWith("\nCASSANDRA_RING=Cassandra is UP\n");
		member.close();
		assertThat(rest.getForObject("/.status", String.class)).startsWith("STATUS=FAILURE\n")
				.endsWith("\nCASSANDRA_RING=Cassandra is DOWN\n");
	}
}
