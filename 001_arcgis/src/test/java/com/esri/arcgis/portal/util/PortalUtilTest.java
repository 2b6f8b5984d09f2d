/*
 * Tests the process, stream, template and RMI helpers in one test against a temporary directory.
 * Pid files are written, read and deleted, and child processes are started and then killed through
 * pid files or by program name and user. UTF-8 text makes a round trip through streams, a template
 * is edited twice, and a registry probe is checked before and after a registry starts on a free
 * loopback port. The step that points the home property at the temporary directory restores it in
 * a finally block, so the steps after it use the pids directory of the original home again.
 */
package com.esri.arcgis.portal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.Pipe;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PortalUtilTest {

    @Test
    void processesPidFilesTemplateAndRegistry(@TempDir Path dir) throws Exception {
        // The value returned by writePidFile names the pid file in the pids directory, and the
        // string passed in is what the file holds; deletePidFile must then report true and remove
        // that same file.
        Path ownPidFile = Path.of(PathFinder.getPidsDir(false), ProcessUtil.writePidFile("self") + ".pid");
        assertEquals("self", Files.readString(ownPidFile));
        assertTrue(ProcessUtil.deletePidFile());
        assertFalse(Files.exists(ownPidFile));

        // a child's output is collected; its pid file, owned by a user, gets it killed
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The shell prints its own pid and then execs sleep, so the sleeping process keeps the
        // printed pid; that pid is what the pid file below must name.
        Pipe pipe = ProcessUtil.execProcess(dir.toString(), "sh", new String[] { "-c", "echo $$; exec sleep 60" }, true, out);
        // Waits up to 10 seconds, polling every 20 ms, until the pipe has copied the first full
        // line (the pid) into the buffer.
        for (long end = System.currentTimeMillis() + 10000; !out.toString().contains("\n") && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        // The pid file is named after the child's pid and holds the owner string;
        // killProcessesFromPidFiles("child-owner") must match it by that content, kill the child
        // and delete the file.
        Path childPidFile = Path.of(PathFinder.getPidsDir(false), out.toString().trim() + ".pid");
        Files.writeString(childPidFile, "child-owner");
        ProcessUtil.killProcessesFromPidFiles("child-owner");
        pipe.join(10000);
        assertFalse(pipe.isAlive());
        assertFalse(Files.exists(childPidFile));
        // without an owner: the pids named by pid files, by name or by a program's own pid file; other files stay
        Process byName = new ProcessBuilder("sleep", "60").start(), byContent = new ProcessBuilder("sleep", "60").start();
        // setProperty returns the previous home, which the finally block puts back; the pids
        // directory below is therefore created under the temporary directory.
        String home = System.setProperty(PathFinder.HOME_PROPERTY, dir.toString());
        try {
            Path pids = Files.createDirectories(Path.of(PathFinder.getPidsDir(false)));
            // One process is named only by the pid file's name and the file is empty; the other is
            // named by the content of a differently named .pid file; notes.txt has another suffix
            // and must survive the kill.
            Files.writeString(pids.resolve(byName.pid() + ".pid"), "");
            Files.writeString(pids.resolve("zookeeper_server.pid"), String.valueOf(byContent.pid()));
            Files.writeString(pids.resolve("notes.txt"), "x");
            ProcessUtil.killProcessesFromPidFiles();
            assertTrue(byName.waitFor(10, TimeUnit.SECONDS) && byContent.waitFor(10, TimeUnit.SECONDS));
            assertTrue(Files.exists(pids.resolve("notes.txt")));
        } finally {
            System.setProperty(PathFinder.HOME_PROPERTY, home);
        }
        // by program name and owner; the name is this test's own copy of sleep
        Path sleep = Files.copy(Path.of("/bin/sleep"), dir.resolve("sleep" + ProcessHandle.current().pid()), StandardCopyOption.COPY_ATTRIBUTES);
        Process named = new ProcessBuilder(sleep.toString(), "60").start();
        // Kill by program name and the current user is expected to return 0 and end the process
        // within 10 seconds.
        assertEquals(0, ProcessUtil.kill(sleep.getFileName().toString(), System.getProperty("user.name")));
        assertTrue(named.waitFor(10, TimeUnit.SECONDS));
        // runCommand is expected to return the command's output in bracketed list form.
        assertEquals("[hello]", ProcessUtil.runCommand("echo hello"));
        // Non-ASCII characters make the round trip fail unless both conversions use UTF-8.
        String text = "gr\u00fc\u00dfe";
        assertEquals(text, StreamUtil.readStringFromStream(StreamUtil.convertToStream(text)));
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        StreamUtil.writeStringToStream(text, written);
        assertEquals(text, written.toString("UTF-8"));

        // each edit starts again from the backup of the first version
        Path conf = dir.resolve("server.conf");
        Files.writeString(conf, "port=@PORT@");
        new TemplateEditor(conf.toString()).replace("@PORT@", "6080").write();
        assertEquals("port=6080", Files.readString(conf));
        // The file now reads "port=6080" with no placeholder left, so "port=7080" can only appear
        // if the editor works from the saved first version.
        new TemplateEditor(conf.toString()).replace("@PORT@", "7080").write();
        assertEquals("port=7080", Files.readString(conf));
        // For a file that does not exist, the editor's data stays null after replace.
        assertNull(new TemplateEditor(dir.resolve("missing.conf").toString()).replace("@PORT@", "6080").data);

        int port;
        // Binding port 0 yields a free ephemeral port; the socket is closed right away so nothing
        // listens there when the probe runs.
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        assertFalse(RMIUtil.isRMIRegistryRunning(port));
        // The server socket factory binds the registry to loopback only; the null client factory
        // leaves client sockets at the default.
        Registry registry = LocateRegistry.createRegistry(port, null, p -> new ServerSocket(p, 0, InetAddress.getLoopbackAddress()));
        try {
            assertTrue(RMIUtil.isRMIRegistryRunning(port));
        } finally {
            // Unexporting with force frees the port and the registry's listener even if calls are
            // in progress.
            UnicastRemoteObject.unexportObject(registry, true);
        }
    }
}
