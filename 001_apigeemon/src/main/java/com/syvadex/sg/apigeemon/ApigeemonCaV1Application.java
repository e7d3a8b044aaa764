/*
 * Boots the Spring application, whose component scan of this package registers the status REST
 * controller.
 */
package com.syvadex.sg.apigeemon;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ApigeemonCaV1Application {
	public static void main(String[] args) {
		SpringApplication.run(ApigeemonCaV1Application.class, args);
	}
}
