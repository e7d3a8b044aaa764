package com.syvadex.sg.apigeemon;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/*
 *  THIS CONTROLLER POLLS EACH NODE IDENTIFIES USED FOR APIGEE
 *  GIVES YOU A NICE STATUS PAGE
 * 
 * */

@RestController
public class ApigeemonMainV1Controller {

	private static final Logger log = LoggerFactory.getLogger(ApigeemonMainV1Controller.class);
	/**
	 * Each of the eight fields takes a comma-separated host list from the matching app.* property;
	 * with no default given, Spring fails at startup if a property cannot be resolved. The lists
	 * are split anew on every request, so no parsed state is kept between calls.
	 */
	@Value("${app.ms}")
	private String ms;
	@Value("${app.mp}")
	private String mp;
	@Value("${app.ro}")
	private String ro;
	@Value("${app.ca}")
	private String ca;
	@Value("${app.zk}")
	private String zk;
	@Value("${app.ps}")
	private String ps;
	@Value("${app.pg}")
	private String pg;
	@Value("${app.qs}")
	private String qs;
	
	
	/**
	 * With no method restriction, any HTTP method on this path runs the poll; the returned String
	 * is written directly as the response body.
	 */
	@RequestMapping({"/.status"})
	public String index(){
	
		// The same separator closes each host's block and also each group on the page.
		String line = "---------------------\n";
		try{					
			// Slot i holds the text for list i, in the order printed below: 0 under MGMT SERVER
			// through 7 under QPID SERVER. A slot stays null, and prints as "null", only if its
			// list splits to zero entries, as "," does; an empty property still yields one empty
			// host.
			String[] attr = new String[8];
	        URL httpcheck;
	        String httpStr = "http://?/.status";	        
	        // split does not trim, so any spaces around commas stay part of the host string.
	        String[] arrMS = ms.split(",");
	        String[] arrMP = mp.split(",");
	        String[] arrRO = ro.split(",");
	        String[] arrCA = ca.split(",");
	        String[] arrZK = zk.split(",");
	        String[] arrPS = ps.split(",");
	        String[] arrPG = pg.split(",");
	        String[] arrQS = qs.split(",");
	        
	        
	        StringBuilder sbMS = new StringBuilder();
	        // Each host adds its name line, then the body lines or the failure lines, then the
	        // separator, all to one shared builder.
	        for (String host : arrMS) {	
	         	sbMS.append(host).append("\n");
	         	try {
		        	httpcheck = new URL(httpStr.replace("?", host));
		            URLConnection hc = httpcheck.openConnection();
		            BufferedReader in = new BufferedReader(
		                    new InputStreamReader(hc.getInputStream()));
		            String inputLine;
		            while ((inputLine = in.readLine()) != null) {
		            	sbMS.append(inputLine).append("\n");
		            }
		        	in.close();
	         	} catch (Exception e) {
	         		// The failure is recorded inline and the loop moves on, so one unreachable
	         		// host does not stop the rest; a null exception message is appended as "null".
	         		sbMS.append("STATUS=FAILURE\n").append(e.getMessage()).append("\n");
	         	}
	        	sbMS.append(line);
	        	// The slot is overwritten after every host, so after the last host it holds the
	        	// whole group, for example two hosts giving two name-body-separator blocks.
	        	attr[0]=sbMS.toString();
	        }

	        // Each of the next seven blocks repeats the pattern above for the next list, storing
	        // its text at the next attr index.
	        StringBuilder sbMP = new StringBuilder();
	        for (String host : arrMP) {	
	         	sbMP.append(host).append("\n");
	         	try {
		        	httpcheck = new URL(httpStr.replace("?", host));
		            URLConnection hc = httpcheck.openConnection();
		            BufferedReader in = new BufferedReader(
		                    new InputStreamReader(hc.getInputStream()));
		            String inputLine;
		            while ((inputLine = in.readLine()) != null) {
		            	sbMP.append(inputLine).append("\n");
		            }
		        	in.close();
	         	} catch (Exception e) {
	         		sbMP.append("STATUS=FAILURE\n").append(e.getMessage()).append("\n");
	         	}
	            sbMP.append(line);
	        	attr[1]=sbMP.toString();
	        }
	        
	        StringBuilder sbRO = new StringBuilder();
	        for (String host : arrRO) {	
	         	sbRO.append(host).append("\n");
	         	try {
		        	httpcheck = new URL(httpStr.replace("?", host));
		            URLConnection hc = httpcheck.openConnection();
		            BufferedReader in = new BufferedReader(
		                    new InputStreamReader(hc.getInputStream()));
		            String inputLine;
		            while ((inputLine = in.readLine()) != null) {
		            	sbRO.append(inputLine).append("\n");
		            }
		        	in.close();
	         	} catch (Exception e) {
	         		sbRO.append("STATUS=FAILURE\n").append(e.getMessage()).append("\n");
	         	}
	            sbRO.append(line);
	        	attr[2]=sbRO.toString();
	        }
	        
	        StringBuilder sbCA = new StringBuilder();
	        for (String host : arrCA) {	
	         	sbCA.append(host).append("\n");
	         	try {
		        	httpcheck = new URL(httpStr.replace("?", host));
		            URLConnection hc = httpcheck.openConnection();
		            BufferedReader in = new BufferedReader(
		                    new InputStreamReader(hc.getInputStream()));
		            String inputLine;
		            while ((inputLine = in.readLine()) != null) {
		            	sbCA.append(inputLine).append("\n");
		            }
		        	in.close();
	         	} catch (Exception e) {
	         		sbCA.append("STATUS=FAILURE\n").append(e.getMessage()).append("\n");
	         	}
	            sbCA.append(line);
	        	attr[3]=sbCA.toString();
	        }
	        
	        StringBuilder sbZK = new StringBuilder();
	        for (String host : arrZK) {	
	         	sbZK.append(host).append("\n");
	         	try {
		        	httpcheck = new URL(httpStr.replace("?", host));
		            URLConnection hc = httpcheck.openConnection();
		            BufferedReader in = new BufferedReader(
		                    new InputStreamReader(hc.getInputStream()));
		            String inputLine;
		            while ((inputLine = in.readLine()) != null) {
		            	sbZK.append(inputLine).append("\n");
		            }
		        	in.close();
	         	} catch (Exception e) {
	         		sbZK.append("STATUS=FAILURE\n").append(e.getMessage()).append("\n");
	         	}
	            sbZK.append(line);
	        	attr[4]=sbZK.toString();
	        }

	        // This group's text goes into slot 5, which prints under POSTGRES SERVER.
	        StringBuilder sbPS = new StringBuilder();
	        for (String host : arrPS) {	
	         	sbPS.append(host).append("\n");
	         	try {
		        	httpcheck = new URL(httpStr.replace("?", host));
		            URLConnection hc = httpcheck.openConnection();
		            BufferedReader in = new BufferedReader(
		                    new InputStreamReader(hc.getInputStream()));
		            String inputLine;
		            while ((inputLine = in.readLine()) != null) {
		            	sbPS.append(inputLine).append("\n");
		            }
		        	in.close();
	         	} catch (Exception e) {
	         		sbPS.append("STATUS=FAILURE\n").append(e.getMessage()).append("\n");
	         	}
	            sbPS.append(line);
	        	attr[5]=sbPS.toString();
	        }


	        // This group's text goes into slot 6, which prints under POSTGRES DB.
	        StringBuilder sbPG = new StringBuilder();
	        for (String host : arrPG) {	
	         	sbPG.append(host).append("\n");
	         	try {
		        	httpcheck = new URL(httpStr.replace("?", host));
		            URLConnection hc = httpcheck.openConnection();
		            BufferedReader in = new BufferedReader(
		                    new InputStreamReader(hc.getInputStream()));
		            String inputLine;
		            while ((inputLine = in.readLine()) != null) {
		            	sbPG.append(inputLine).append("\n");
		            }
		        	in.close();
	         	} catch (Exception e) {
	         		sbPG.append("STATUS=FAILURE\n").append(e.getMessage()).append("\n");
	         	}
	            sbPG.append(line);
	        	attr[6]=sbPG.toString();
	        }

	        // The last group fills slot 7, the final one in the output order.
	        StringBuilder sbQS = new StringBuilder();
	        for (String host : arrQS) {	
	         	sbQS.append(host).append("\n");
	         	try {
		        	httpcheck = new URL(httpStr.replace("?", host));
		            URLConnection hc = httpcheck.openConnection();
		            BufferedReader in = new BufferedReader(
		                    new InputStreamReader(hc.getInputStream()));
		            String inputLine;
		            while ((inputLine = in.readLine()) != null) {
		            	sbQS.append(inputLine).append("\n");
		            }
		        	in.close();
	         	} catch (Exception e) {
	         		sbQS.append("STATUS=FAILURE\n").append(e.getMessage()).append("\n");
	         	}
	            sbQS.append(line);
	        	attr[7]=sbQS.toString();
	        }

        
        
			// Each section prints a heading line, the group text (already ending in a separator),
			// a blank line, and one more separator.
			StringBuffer response = new StringBuffer();		
			response.append("MGMT SERVER\n" + attr[0] + "\n");
			response.append(line);		
			response.append("MSG PROCESSOR\n" + attr[1] + "\n");
			response.append(line);
			response.append("ROUTER\n" + attr[2] + "\n");
			response.append(line);
			response.append("CASSANDRA\n" + attr[3] + "\n");
			response.append(line);
			response.append("ZOOKEEPER\n" + attr[4] + "\n");
			response.append(line);
			response.append("POSTGRES SERVER\n" + attr[5] + "\n");
			response.append(line);
			response.append("POSTGRES DB\n" + attr[6] + "\n");
			response.append(line);
			response.append("QPID SERVER\n" + attr[7] + "\n");
			response.append(line);
			return response.toString();
		

		}catch (Exception e) {
			// The trace goes to standard error rather than through the class logger. The caller
			// receives only the message, which may be null, with none of the partial group
			// results.
			e.printStackTrace();
			return e.getMessage();			
		} 
	}

}
