/*
 * Packs the compiled BasicAuthFilter class into a jar under the web application's WEB-INF/lib
 * inside a temporary Tomcat tree. It writes an encrypted password to conf/basicauth.key and starts
 * an embedded Tomcat on that tree. Requests to /app with no credentials, a wrong password and the
 * right one must get 401, 401 and 200. A host valve, loaded by name, is expected to create this
 * process's pid file when Tomcat starts, and deleting it afterwards must leave none. The helper
 * get sends one GET and returns only the status code.
 */
package com.esri.arcgis.discovery.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.security.AESCryptographer;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.portal.util.ProcessUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.Valve;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The filter runs as the installation runs it: from a jar of a web application under
 * framework/runtime/tomcat, with its password in that Tomcat's conf folder.
 */
class TomcatHostedTest {

    /**
     * The user text is the raw "name:password" pair. It is Base64-encoded into a Basic
     * Authorization header; null sends no header at all. Only the status code is read, so the body
     * is never consumed.
     */
    static int get(int port, String user) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/app/x").openConnection();
        if (user != null) {
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
        }
        return c.getResponseCode();
    }

    @Test
    void filterAndValveRunInTomcat(@TempDir Path dir) throws Exception {
        Path tomcatDir = Files.createDirectories(dir.resolve("framework/runtime/tomcat"));
        // The password is encrypted with the no-argument AESCryptographer, so the filter must
        // decrypt it with that same default key to accept "admin:s3cret".
        Files.writeString(Files.createDirectories(tomcatDir.resolve("conf")).resolve("basicauth.key"), new AESCryptographer().encrypt("s3cret"));
        Path app = Files.createDirectories(tomcatDir.resolve("webapps/app/WEB-INF/lib"));
        // Only the one class file is copied. Its entry name turns the package dots into slashes so
        // the web application's class loader can find it; nested classes of the filter would not
        // be in the jar.
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(app.resolve("filters.jar")));
                InputStream in = BasicAuthFilter.class.getResourceAsStream("BasicAuthFilter.class")) {
            jar.putNextEntry(new JarEntry(BasicAuthFilter.class.getName().replace('.', '/') + ".class"));
            in.transferTo(jar);
        }
        // The pid file path is fixed before anything starts. Deleting any leftover file first
        // means the later existence check can only pass if starting Tomcat wrote it.
        Path pidFile = Path.of(PathFinder.getPidsDir(true), ProcessUtil.getProcessID() + ".pid");
        ProcessUtil.deletePidFile();

        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(tomcatDir.toString());
        // Port 0 lets the system pick a free port. The real one is read back with getLocalPort
        // only after start.
        tomcat.getConnector().setPort(0);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        // The valve class is found by name at run time and needs a public no-argument constructor.
        tomcat.getHost().getPipeline().addValve((Valve) Class.forName("com.esri.arcgis.portal.util.TomcatValve").getConstructor().newInstance());
        Context context = tomcat.addContext("/app", tomcatDir.resolve("webapps/app").toString());
        FilterDef filter = new FilterDef();
        filter.setFilterName("basicAuth");
        filter.setFilterClass(BasicAuthFilter.class.getName());
        context.addFilterDef(filter);
        FilterMap map = new FilterMap();
        map.setFilterName("basicAuth");
        map.addURLPattern("/*");
        context.addFilterMap(map);
        // The servlet only writes "ok", so a 200 can only mean the filter let the request through.
        Tomcat.addServlet(context, "ok", new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
                resp.getWriter().write("ok");
            }
        });
        context.addServletMappingDecoded("/*", "ok");
        tomcat.start();
        try {
            assertTrue(Files.exists(pidFile));
            int port = tomcat.getConnector().getLocalPort();
            assertEquals(401, get(port, null));
            assertEquals(401, get(port, "admin:wrong"));
            assertEquals(200, get(port, "admin:s3cret"));
        } finally {
            tomcat.stop();
            tomcat.destroy();
            ProcessUtil.deletePidFile();
        }
        assertFalse(Files.exists(pidFile));
    }
}
