/*
 * Serves a plain-text health report at /.status by probing services reachable through the local
 * host name. It first reads an HTTP self-check endpoint, then opens a JMX RMI connection to read
 * heap use, uptime, CPU load, a thread pool size and the thread count. The readings go into one
 * shared array, whose slots are then written out as KEY=value lines. Ports, the JMX namespace and
 * the application name come from Spring properties. Any exception cuts the report short, and the
 * exception message is returned instead.
 */
package com.syvadex.sg.apigeemon;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;

import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ApigeemonRoV1Controller {

    private static final Logger log = LoggerFactory.getLogger(ApigeemonRoV1Controller.class);
    /**
     * Port of the RMI registry used in the JMX service URL.
     */
    @Value("${app.jmxPort}")
    private String appjmxPort;
    /**
     * Path segment naming the JMX connector within that registry.
     */
    @Value("${app.jmxNS}")
    private String appjmxNS;
    /**
     * Port of the HTTP endpoint polled for the self-check.
     */
    @Value("${app.monPort}")
    private String appmonPort;
    @Value("${app.appName}")
    private String appName;

    @RequestMapping("/.status")
    public String index() {
        try {
            // Slots: 0 status, 1 heap used, 2 uptime, 3 CPU load, 4 server name, 5 pool size, 6
            // thread count, 7 self-check text; status starts as SUCCESS and only the self-check
            // can lower it.
            String[] attr = new String[8];
            attr[0]="SUCCESS";
            String hostname = InetAddress.getLocalHost().getHostName();
            String jmxRmiStr = "service:jmx:rmi://localhost/jndi/rmi://"+hostname+":"+appjmxPort+"/"+appjmxNS;
            String httpStr = "http://"+hostname+":"+appmonPort+"/v1/servers/self/up";
            URL httpcheck = new URL(httpStr);
            URLConnection hc = httpcheck.openConnection();
            BufferedReader in = new BufferedReader(new InputStreamReader(hc.getInputStream()));
            String inputLine;
            // Any line other than exactly "true" sets FAILURE; a later "true" line replaces slot
            // 7's text but leaves the FAILURE status.
            while ((inputLine = in.readLine()) != null)
            {
                if (!inputLine.equals("true")) {
                    attr[0]="FAILURE";
                    attr[7]="Router is down";
                }
                else {
                    attr[7] = inputLine;
                }
            }
            in.close();
            JMXServiceURL jmxUrl = new JMXServiceURL(jmxRmiStr);
            // Try-with-resources closes the connection even when a read or cast throws.
            try (JMXConnector jmxConnector = JMXConnectorFactory.connect(jmxUrl)) {
                Object memobj = jmxConnector.getMBeanServerConnection().getAttribute(new ObjectName("java.lang:type=Memory"), "HeapMemoryUsage");
                CompositeData cd = (CompositeData) memobj;
                attr[1] = cd.get("used").toString();

                Object uptimeobj = jmxConnector.getMBeanServerConnection().getAttribute(new ObjectName("java.lang:type=Runtime"), "Uptime");
                long uptime = (Long) uptimeobj;
                // Uptime is in milliseconds; 3723004 becomes 1:02:03.004.
                String formattedDuration = DurationFormatUtils.formatDurationHMS(uptime);
                attr[2] = formattedDuration;

                Object cpuobj = jmxConnector.getMBeanServerConnection().getAttribute(new ObjectName("java.lang:type=OperatingSystem"), "ProcessCpuLoad");
                attr[3]=Double.toString((Double) cpuobj);

                Object serverobj = jmxConnector.getMBeanServerConnection().getAttribute(new ObjectName("java.lang:type=Runtime"), "Name");
                // Keeps the text after the first @, so 4321@web1 gives web1; with no @, indexOf
                // returns -1 and the whole string is kept.
                attr[4]=String.valueOf(serverobj).substring(String.valueOf(serverobj).indexOf("@")+1);

                // If this MBean is not registered, getAttribute throws and the response becomes
                // the exception message.
                Object connpoolobj = jmxConnector.getMBeanServerConnection().getAttribute(new ObjectName("THREADPOOL:type=statistics,scope=Main,name=currentPoolSize"), "Value");
                attr[5]=Integer.toString((Integer) connpoolobj);

                Object activethreadobj = jmxConnector.getMBeanServerConnection().getAttribute(new ObjectName("java.lang:type=Threading"), "ThreadCount");
                attr[6]=Integer.toString((Integer) activethreadobj);

            }

            StringBuffer response=new StringBuffer();
            // Each line ends in a newline; unset slots print as null.
            response.append("STATUS="+attr[0]+"\n");
            response.append("APP="+appName+"\n");
            response.append("HOST="+hostname+"\n");
            response.append("HEAP_USAGE="+attr[1]+"\n");
            response.append("UP_TIME="+attr[2]+"\n");
            response.append("CPU_LOAD="+attr[3]+"\n");
            response.append("CONN_POOL="+attr[5]+"\n");
            response.append("ACTIVE_THREAD="+attr[6]+"\n");
            response.append("SELF_CHECK="+attr[7]+"\n");

            return response.toString();
        }
        catch (Exception e)
        {
            // DNS, HTTP, JMX and cast failures all end here, and the caller gets only the message,
            // which can be null.
            e.printStackTrace();
            return e.getMessage();
        }
    }
}
