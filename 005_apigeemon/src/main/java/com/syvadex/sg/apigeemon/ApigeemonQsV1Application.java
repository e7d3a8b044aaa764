/*
 * Boots the Spring application, whose auto-configuration and component scan start the web
 * controller in this package.
 */
package com.syvadex.sg.apigeemon;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ApigeemonQsV1Application {

	public static void main(String[] args) {
		SpringApplication.run(ApigeemonQsV1Application.class, args);
	}
}
