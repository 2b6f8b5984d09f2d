/*
 * Brings up a JMX server controller and a SERVER log service in temporary folders, logs one coded
 * SEVERE message, and polls the server log files until the finished message appears. It then
 * checks the message's attributes and formatted text. The same test adds service statistics and
 * reconfigures the service without changing the statistics folder, expecting no statistics file to
 * be written yet. A second test covers a log code whose key is missing from its resource bundle.
 * The controller is started before the log service is created and is stopped only after that
 * service is destroyed.
 */
package com.esri.arcgis.discovery.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.logging.impl.LogCodeImpl;
import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.logging.impl.LogServiceMXBean;
import com.esri.arcgis.discovery.logging.impl.LogServiceType;
import com.esri.arcgis.discovery.statistics.ServiceStatistics;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.JMXServerController;

class LoggerTest {

    @Test
    void codedMessageReachesLogFileThroughJmxLogService(@TempDir Path dir) throws Exception {
        String etc = dir.resolve("etc").toString();
        String logs = dir.resolve("logs").toString();
        String stats = dir.resolve("stats").toString();
        JMXServerController controller = new JMXServerController();
        controller.start(etc, LogServiceType.SERVER);
        controller.createLogService(null, dir.resolve("logconfig.json").toString(), logs, stats, LogServiceType.SERVER);
        try {
            // The logger name "folders" is what appears as the message's target attribute below.
            Logger logger = LoggerFactory.getLogger("folders", logs, etc, stats);
            // FOLDER_IN_USE is expected to carry code 6002, and "maps" fills the folder
            // placeholder of its text.
            logger.log(Level.SEVERE, CommonLogCode.FOLDER_IN_USE.params("maps"));

            // Server log files are written under logs, in a folder named for the fully qualified
            // local host name, then a server folder.
            File serverLogs = new File(logs, IPUtil.getFQLocalHost() + File.separator + "server");
            String text = "";
            // Messages reach the file asynchronously, so the loop waits up to 100 * 100 ms = 10 s
            // for the closing Msg tag. Each pass rereads every server-*.log, and the last one
            // found is the one checked.
            for (int i = 0; i < 100 && !text.contains("</Msg>"); i++) {
                Thread.sleep(100);
                for (File f : FileUtil.findFiles(serverLogs, "server-"))
                    if (f.getName().endsWith(".log"))
                        text = Files.readString(f.toPath());
            }
            assertTrue(text.contains("type=\"SEVERE\" code=\"6002\" target=\"folders\""), text);
            assertTrue(text.contains(">The folder 'maps' is in use.</Msg>"), text);

            // a new configuration that keeps the statistics folder leaves the interval's statistics to its end
            LogServiceMXBean service = LogService.getLogServiceMXBean(etc);
            ServiceStatistics stat = new ServiceStatistics("Maps/Roads.MapServer");
            // One received request, so the statistics sent below are not empty.
            stat.receievedRequest();
            service.addStatistics(List.of(stat));
            LogConfig config = service.getConfiguration();
            // Raising the maximum file size by one makes the new configuration differ from the
            // current one while keeping the same statistics folder.
            config.setMaxLogFileSize(config.getMaxLogFileSize() + 1);
            service.configure(config);
            // The folder is created first so that Files.walk does not fail when the service has
            // not made it yet.
            try (Stream<Path> files = Files.walk(Files.createDirectories(Path.of(stats)))) {
                assertFalse(files.anyMatch(Files::isRegularFile));
            }
        } finally {
            controller.destroyLogService(etc);
            controller.stop();
        }
    }

    @Test
    void codeMissingFromItsBundleGivesItsKeyAndParams() {
        // Code 6999 with the key NO_SUCH_CODE, which the CommonLogCode bundle lacks.
        LogCodeImpl code = new LogCodeImpl(6999, "NO_SUCH_CODE");
        code.params("maps", null);
        // With no text in the bundle, the message falls back to the key followed by the parameters
        // separated by spaces; the null parameter adds nothing.
        assertEquals("NO_SUCH_CODE maps", code.message(ResourceBundle.getBundle(CommonLogCode.class.getName())));
    }
}
