/*
 * Runs an embedded Tomcat on a free loopback port, with TokenFilter mapped over every path in
 * front of a servlet that prints each request parameter as name=value. Three requests are checked.
 * With encrypted=true, a username and password encrypted with the site's public key through
 * TokenHandlerTest.encrypt must reach the servlet decrypted. A plain password must pass unchanged.
 * A value that is not ciphertext is expected to end with status 500.
 */
package com.esri.arcgis.discovery.security.token.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.security.token.handler.TokenHandlerTest;

class TokenFilterTest {

    /** Echoes the parameters that reach it, as the README's example does. */
    static class EchoServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // The expected strings rely on the parameter names coming out in the order the query
            // sends them.
            for (String name : Collections.list(req.getParameterNames()))
                resp.getWriter().println(name + "=" + req.getParameter(name));
        }
    }

    static String get(int port, String query) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/arcgis/admin?" + query).openConnection();
        // A status other than 200 is returned as text, such as "500", so it can be compared like a
        // body. getInputStream would throw on an error status.
        if (c.getResponseCode() != 200)
            return String.valueOf(c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void encryptedParametersReachTheServletDecrypted(@TempDir Path dir) throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(dir.toString());
        // Port 0 binds a free port. The actual port is read after start through getLocalPort.
        tomcat.getConnector().setPort(0);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        Context context = tomcat.addContext("/arcgis", dir.toString());
        FilterDef filter = new FilterDef();
        filter.setFilterName("token");
        // The filter is given by class name, so Tomcat creates the instance itself.
        filter.setFilterClass(TokenFilter.class.getName());
        context.addFilterDef(filter);
        FilterMap map = new FilterMap();
        map.setFilterName("token");
        map.addURLPattern("/*");
        context.addFilterMap(map);
        Tomcat.addServlet(context, "echo", new EchoServlet());
        context.addServletMappingDecoded("/*", "echo");
        tomcat.start();
        try {
            int port = tomcat.getConnector().getLocalPort();
            String[] key = SiteManager.getInstance().getPublicAndModulus();
            String query = "encrypted=true&username=" + TokenHandlerTest.encrypt(key, "siteadmin")
                    + "&password=" + TokenHandlerTest.encrypt(key, "s3cret");
            assertEquals("encrypted=true\nusername=siteadmin\npassword=s3cret\n", get(port, query));
            assertEquals("password=plain\n", get(port, "password=plain"));
            // "notencrypted" is not hex ciphertext, so decryption cannot succeed, and the test
            // expects status 500.
            assertEquals("500", get(port, "encrypted=true&password=notencrypted"));
        } finally {
            tomcat.stop();
            // destroy follows stop to release the server's resources.
            tomcat.destroy();
        }
    }
}
