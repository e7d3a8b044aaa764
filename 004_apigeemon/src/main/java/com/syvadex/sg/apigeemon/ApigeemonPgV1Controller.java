/*
 * Serves a plain-text health report at /.status by connecting to PostgreSQL on the loopback
 * address with injected settings and running a configured query. Database errors become FAILURE
 * plus the exception message; a failed host lookup returns only its message.
 */
package com.syvadex.sg.apigeemon;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController 
public class ApigeemonPgV1Controller {
	private static final Logger log = LoggerFactory.getLogger(ApigeemonPgV1Controller.class);

	@Value("${app.appName}")
	private String appName;

	@Value("${jdbcDriver}")
	private String jdbcDriver;
	@Value("${userName}")
	private String userName;
	@Value("${password}")
	private String password;
	@Value("${jdbcPort}")
	private String jdbcPort;
	@Value("${query1}")
	private String query1;
		
	@RequestMapping(value = "/.status")
	public String index() {
		try {
			// Slot 0 holds the status word and slot 1 the database result or error text; slot 1
			// stays null, printed as "null", if the query returns no rows.
			String[] attr = new String[2];

			String hostname = InetAddress.getLocalHost().getHostName();
			try {
				attr[0] = "SUCCESS";
				Class.forName(jdbcDriver);
				String jdbcStr = "jdbc:postgresql://127.0.0.1:" + jdbcPort + "/";
				try (Connection connection = DriverManager.getConnection(jdbcStr, userName, password);
						Statement st = connection.createStatement()) {
					// With several rows, the loop keeps only the last row's time column; the
					// result set closes with its statement.
					ResultSet rs1 = st.executeQuery(query1);
					while (rs1.next()) {
						attr[1] = rs1.getString("time");
					}
				}
			} catch (Exception e) {
				attr[0] = "FAILURE";
				attr[1] = e.getMessage();
			}

			StringBuffer response = new StringBuffer();
			response.append("STATUS=" + attr[0] + "\n");
			response.append("APP=" + appName + "\n");
			response.append("HOST=" + hostname + "\n");
			response.append("POSTGRES_DB=" + attr[1] + "\n");
			return response.toString();

		} catch (Exception e) {
    		return e.getMessage();
		}
	}
}
