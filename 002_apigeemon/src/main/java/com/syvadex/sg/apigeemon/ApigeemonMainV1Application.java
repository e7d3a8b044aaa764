package com.syvadex.sg.apigeemon;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/* 
 * API GEE MONITOR SPRING BOOT APPLICATION WITH REST API 
 * 
 * */

@SpringBootApplication
public class ApigeemonMainV1Application {
	
	
	/**
	 * Starts Spring; component scanning from this package registers the status controller.
	 */
	public static void main(String[] args) {
		SpringApplication.run(ApigeemonMainV1Application.class, args);
	}



}
