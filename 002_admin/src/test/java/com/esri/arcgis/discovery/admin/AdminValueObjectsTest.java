/*
 * Checks that the admin value objects read back what they write, mostly by sending each one
 * through its JSON form and comparing fields, and that some helpers behave as the admin code
 * needs: a filter on extension file names, the job date conversions under concurrent use, the
 * reading of a job's results file, and a thread that deletes storage folders. Each test stands
 * alone. Tests that touch the disk work inside JUnit temporary folders, so nothing from one run
 * carries into the next.
 */
package com.esri.arcgis.discovery.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.esri.arcgis.discovery.admin.services.Extension;
import com.esri.arcgis.discovery.admin.services.ExtensionManager;
import com.esri.arcgis.discovery.admin.services.PortalProperties;
import com.esri.arcgis.discovery.admin.services.jobs.EsriJob;
import com.esri.arcgis.discovery.admin.services.jobs.JobSearchQuery;
import com.esri.arcgis.discovery.admin.services.jobs.JobSearchResults;
import com.esri.arcgis.discovery.admin.services.jobs.JobStatistics;
import com.esri.arcgis.discovery.admin.services.jobs.util.JobsUtil;
import com.esri.arcgis.discovery.admin.services.search.DataSources;
import com.esri.arcgis.discovery.admin.services.search.IndexingOptions;
import com.esri.arcgis.discovery.json.JSONObject;

class AdminValueObjectsTest {

    @Test
    void extensionRoundTripsThroughJson() throws Exception {
        // The JSON gives enabled as the string "true", and the asserts below expect isEnabled to
        // be true, so the string form must be accepted. The second parse reads the output of
        // toJSON(false), so a field that is written under one key and read under another fails the
        // round trip.
        Extension ext = Extension.fromJSONString("MapServer", "{\"typeName\":\"WMSServer\",\"enabled\":\"true\",\"capabilities\":\"Map\","
                + "\"maxUploadFileSize\":10,\"allowedUploadFileTypes\":\"png\",\"properties\":{\"title\":\"Roads\"}}");
        Extension back = Extension.fromJSONString("MapServer", ext.toJSON(false).toString());
        assertEquals("WMSServer", back.getType());
        assertTrue(back.isEnabled());
        assertEquals("Map", back.getCapabilities());
        assertEquals(10, back.getMaxUploadFileSize());
        assertEquals("png", back.getAllowedUploadFileTypes());
        assertEquals(Map.of("title", "Roads"), back.getExtensionProperties());
        // The JSON has no typeName, so there is no type to build an extension from, and parsing
        // must throw AdminException.
        assertThrows(AdminException.class, () -> Extension.fromJSONString("MapServer", "{\"enabled\":true}"));

        // The filter class is loaded by name and its constructor made accessible before use; it
        // takes an ExtensionManager.
        Constructor<?> filter = Class.forName("com.esri.arcgis.discovery.admin.services.ExtensionFilter").getDeclaredConstructor(ExtensionManager.class);
        filter.setAccessible(true);
        FilenameFilter extensions = (FilenameFilter) filter.newInstance(new ExtensionManager());
        // The directory argument is null, so for these cases the filter must decide on the file
        // name alone: "soe_Roads.soe" passes and "Roads.xml" does not.
        assertTrue(extensions.accept(null, "soe_Roads.soe"));
        assertFalse(extensions.accept(null, "Roads.xml"));
    }

    @Test
    void statusAndPortalPropertiesReadWhatIsWritten() {
        Status status = new Status();
        // The configured state and the real-time state get different values, so a swap of the two
        // fields in writing or reading shows up.
        status.setConfiguredState(State.STARTED);
        status.setRealTimeState(State.STOPPED);
        Status back = Status.fromJSONString(Status.toJSON(status).toString());
        assertEquals(State.STARTED, back.getConfiguredState());
        assertEquals(State.STOPPED, back.getRealTimeState());

        PortalProperties portal = new PortalProperties("{\"portalItems\":[{\"itemID\":\"abc\",\"type\":\"MapServer\"}]}");
        // The first item id comes from itemID of the first entry in portalItems. A flag that is
        // absent, such as isHosted, reads as false, and properties built empty give "" rather than
        // null.
        assertEquals("abc", portal.getFirstItemId());
        assertFalse(portal.getBoolean("isHosted"));
        assertEquals("", new PortalProperties().getFirstItemId());
    }

    @Test
    void jobResultsAndStatisticsAreWrittenUnderTheirKeys(@TempDir Path jobs) throws Exception {
        // The list holds a null after the job, but only entry 0 of the written array is checked.
        // The total of 7 and the count of 1 are set independently and must each come back under
        // their own key.
        JobSearchResults results = new JobSearchResults().setSearchResults(Arrays.asList(new EsriJob("j1", "esriJobSucceeded"), null))
                .setQuery(new JobSearchQuery(Map.of("status", "esriJobSucceeded"))).setTotalNumberOfHits(7).setNumberOfResults(1)
                .setStart(1).setNextStart(2);
        JSONObject json = JobSearchResults.toJSON(results);
        assertEquals(7, json.getInt(JobSearchResults.TOTAL_NUMBER_OF_RESULTS));
        assertEquals(1, json.getInt(JobSearchResults.NUMBER_OF_RESULTS));
        assertEquals(2, json.getInt(JobSearchResults.NEXT_START));
        assertEquals("esriJobSucceeded", json.getJSONObject(JobSearchResults.QUERY).getString("status"));
        // Each job is written as an object from its id to its status, here
        // {"j1":"esriJobSucceeded"}.
        assertEquals("esriJobSucceeded", json.getJSONArray(JobSearchResults.SEARCH_RESULTS).getJSONObject(0).getString("j1"));

        JSONObject stats = JobStatistics.toJSON(new JobStatistics().setTotalNumberOfJobs(4).setNumberOfJobsCancelled(1)
                .setNumberOfJobsFailed(1).setNumberOfJobsSucceeded(2));
        // The statistics are written as exactly four keys, one for each counter that was set.
        assertEquals(4, stats.length());
        assertEquals(4, stats.getInt("total"));
        assertEquals(2, stats.getInt("succeeded"));

        // The chosen time ends in 123 ms, so the round trip must keep the milliseconds.
        long epoch = 1700000000123L;
        assertEquals(epoch, JobsUtil.dateAsStringToEpochTime(JobsUtil.dateAsStringFromEpochTime(epoch)));
        // request threads format and parse at once
        List<Callable<Long>> threads = Collections.nCopies(4, () -> {
            for (long time = epoch; time < epoch + 5000 * 86400000L; time += 86400000L)
                if (JobsUtil.dateAsStringToEpochTime(JobsUtil.dateAsStringFromEpochTime(time)) != time)
                    return time;
            return null;
        });
        // Future.get rethrows an exception thrown inside a task, so a failed parse also fails the
        // test.
        for (Future<Long> thread : new ForkJoinPool(4).invokeAll(threads))
            assertNull(thread.get());

        // a job's folder and its results file: the response properties, then the job's JSON
        Files.createDirectories(jobs.resolve("scratch"));
        Path result = Files.createDirectories(jobs.resolve("j1")).resolve("results.dat");
        // The file holds two JSON objects back to back. readTimeStamps takes the job id and the
        // start and submit times out of the message texts. The queued time is not part of the
        // expected map.
        Files.writeString(result, "{\"Content-Type\":\"text/plain\"}{\"messages\":[{\"description\":\"Job ID: j1\"},{\"description\":"
                + "\"Job started at 2024-01-01 10:00:05.000 (submitted 2024-01-01 10:00:00.000, queued 5000 ms)\"}]}");
        assertEquals(List.of("j1"), JobsUtil.getFileNamesInDirectory(jobs.toString()));
        assertEquals(Map.of("esriJobId", "j1", "startTime", "2024-01-01 10:00:05.000", "submitTime", "2024-01-01 10:00:00.000"),
                JobsUtil.readTimeStamps(JobsUtil.readResults(result.toFile())));
    }

    @Test
    void searchDataSourcesAndStartTimeReadWhatIsWritten() throws Exception {
        List<String> paths = Arrays.asList("/data/roads", "/data/rivers");
        assertEquals(paths, DataSources.fromJSON(DataSources.toJSON(new DataSources(paths)).toString()).getDataPaths());
        assertEquals(paths, DataSources.toArray(DataSources.toJSON(new DataSources(paths))));
        assertEquals(Collections.emptyList(), DataSources.fromJSON(DataSources.toJSON(new DataSources(Collections.<String>emptyList())).toString()).getDataPaths());
        // An object with a paths key is refused, while a bare JSON array of paths is accepted.
        assertThrows(Exception.class, () -> DataSources.fromJSON("{\"paths\":[]}"));
        assertEquals(paths, DataSources.fromJSON("[\"/data/roads\",\"/data/rivers\"]").getDataPaths());
        // A backslash and a comma inside a path must survive writing and reading, so a comma must
        // not split one path into two.
        List<String> marked = Arrays.asList("C:\\data\\roads", "/data/roads,rivers");
        assertEquals(marked, DataSources.fromJSON(DataSources.toJSON(new DataSources(marked)).toString()).getDataPaths());

        assertTrue(IndexingOptions.validateStartTime(IndexingOptions.getDefaultStartTime()));
        // A date with hours and minutes but no seconds is refused with AdminException.
        assertThrows(AdminException.class, () -> IndexingOptions.validateStartTime("2024-01-01 10:00"));
    }

    @Test
    void storageCleanupDeletesTheGivenFolders(@TempDir Path dir) throws Exception {
        File store = dir.resolve("store").toFile();
        File tmp = dir.resolve("tmp/a").toFile();
        store.mkdirs();
        tmp.mkdirs();
        // Only the store folder and the temp folder are given; the other two arguments are null.
        // The thread is joined before the asserts, so the deletions are finished when the folders
        // are checked.
        Thread cleanup = new StorageCleanupThread(SiteManager.getInstance(), store.getPath(), null, tmp.getPath(), null);
        cleanup.start();
        cleanup.join();
        assertFalse(store.exists());
        assertFalse(tmp.exists());
    }
}
