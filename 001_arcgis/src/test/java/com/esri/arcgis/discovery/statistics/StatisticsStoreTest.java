/*
 * Writes a log configuration with statistics enabled, starts a LogService from it, feeds one batch
 * of accumulated statistics and flushes them before stopping the service. It then reads the result
 * back through StatisticsStore: usage and instance values by time bin, lifecycle events, a machine
 * filter, and the removal of old files. Flushing and stopping must come before the store is opened
 * so the data is already on disk.
 */
package com.esri.arcgis.discovery.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.impl.LogMessage;
import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.logging.impl.LogServiceType;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.TimeSpan;

class StatisticsStoreTest {

    private static final String SERVICE = "Maps/Roads.MapServer";

    /**
     * Builds a STAT-level message for SERVICE; the elapsed string carries the value of codes such
     * as response time or running instances and is left empty for plain counts.
     */
    private static LogMessage stat(StatLogCode code, String elapsed) {
        LogMessage message = new LogMessage();
        message.setLevel(Level.STAT);
        message.setCode(code.value());
        message.setSource(SERVICE);
        message.setElapsed(elapsed);
        return message;
    }

    @Test
    void statisticsAreStoredReadInBinsAndPurged(@TempDir Path dir) throws Exception {
        long now = System.currentTimeMillis();
        StatConfig statConfig = StatConfig.defaultStatConfig(dir.resolve("stats").toString());
        statConfig.setSamplingInterval(5);
        LogConfig logConfig = LogConfig.defaultLogConfig(dir.resolve("logs").toString(), null);
        logConfig.setStatConfig(statConfig);
        String configFile = dir.resolve("logconfig.json").toString();
        // The LogService constructor reads its configuration from this file, so the file has to be
        // written first.
        FileUtil.writeStringToFile(configFile, logConfig.toJSON().toString(), true);
        LogService service = new LogService(configFile, dir.resolve("logs").toString(), null, "GIS1", LogServiceType.SERVER);

        StatisticsAccumulator accumulator = new StatisticsAccumulator();
        // Two requests received, response times of 0.5 and 1.5 (average 1.0, maximum 1.5), zero
        // running instances, and one service created event.
        accumulator.addEvent(stat(StatLogCode.REQUEST_RECEIVED, ""));
        accumulator.addEvent(stat(StatLogCode.REQUEST_RECEIVED, ""));
        accumulator.addEvent(stat(StatLogCode.RESPONSE_TIME, "0.5"));
        accumulator.addEvent(stat(StatLogCode.RESPONSE_TIME, "1.5"));
        accumulator.addEvent(stat(StatLogCode.INSTANCES_RUNNING, "0"));
        accumulator.addEvent(stat(StatLogCode.SERVICE_CREATED, ""));
        service.addStatistics(accumulator.getStatistics());
        service.flushStatistics();
        service.stop();

        StatisticsStore store = new StatisticsStore(statConfig.getStatisticsDir() + File.separator + "store");
        // The two hours around now, split into 60-minute bins, give two bins: one ending at now
        // and one starting there. Events recorded after now land in bin 1, so bin 0 is empty.
        TimeSpan[] bins = new TimeSpan(now - 3600000L, now + 3600000L).splitByMinutes(60);
        List<StatisticsReader> usageReaders = store.getReaders(StatType.USAGE_STAT);
        // One reader, for the only machine that wrote statistics.
        assertEquals(1, usageReaders.size());
        StatisticsReader usage = usageReaders.get(0);
        // A filter built from the reader's machine name must resolve to the fully qualified local
        // host name.
        assertTrue(new Filter("{\"machines\":[\"" + usage.getMachineName() + "\"]}").getMachineNames()
                .contains(IPUtil.getFQLocalHost()));
        // The key "services/Maps" asks for the folder Maps, which takes in Roads.MapServer.
        HashMap<String, ServiceStatistics[]> data = usage.getData(Set.of("services/Maps"), bins);
        ServiceStatistics[] byBin = data.get("services/Maps");
        assertNull(byBin[0]);
        assertEquals(2, byBin[1].getRequestsReceived());
        assertEquals(1.0, byBin[1].getResponseTime().average());
        assertEquals(1.5, byBin[1].getResponseTime().getMaximum());
        // no instance running: the maximum is 0, not the smallest positive double
        assertEquals(0.0, store.getReaders(StatType.INSTANCE_STAT).get(0).getData(Set.of("services/Maps"), bins)
                .get("services/Maps")[1].getRunningInstances().getMaximum());

        StatisticsReader lifecycle = store.getReaders(StatType.LIFECYCLE_STAT).get(0);
        // The prefix "services/" returns events keyed by the full service path.
        ServiceLifecycleEvents events = lifecycle.getLifecycleData(Set.of("services/")).get("services/" + SERVICE);
        // The copy merged with itself holds the single created event twice; merge does not drop
        // duplicates, so adding the deleted event makes 3.
        ServiceLifecycleEvents merged = new ServiceLifecycleEvents(events);
        merged.merge(events);
        merged.deleted(now);
        merged.sort();
        assertEquals(3, merged.getServiceLifetimeEvents().size());
        // a service that two monitored names match has its events once
        assertEquals(1, lifecycle.getLifecycleData(Set.of("services/", "services/" + SERVICE))
                .get("services/" + SERVICE).getServiceLifetimeEvents().size());

        // The first usage file in this machine's folder under the store.
        File usageFile = new File(store.getPath(), IPUtil.getFQLocalHost()).listFiles((d, n) -> n.startsWith("usage"))[0];
        // Backdating the file three days puts it past the limit of 2 given to deleteOlderThan.
        assertTrue(usageFile.setLastModified(now - 3 * 86400000L));
        store.getCompactorFor(IPUtil.getFQLocalHost()).deleteOlderThan(2);
        assertFalse(usageFile.exists());
        // Only the usage file is removed, so two entries remain in the machine folder.
        assertEquals(2, new File(store.getPath(), IPUtil.getFQLocalHost()).list().length);
    }
}
