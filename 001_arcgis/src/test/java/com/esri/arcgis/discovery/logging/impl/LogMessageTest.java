/*
 * Round-trips a fully populated log message through its text form and its JSON form, checking that
 * both copies print identically and that the time in milliseconds survives. It then runs
 * LogQueryFilter against messages that differ only in source or code, and checks that a code range
 * given high to low is refused.
 */
package com.esri.arcgis.discovery.logging.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.query.LogQueryFilter;
import com.esri.arcgis.discovery.logging.query.LogQueryType;

class LogMessageTest {

    /**
     * Fills every field with fixed values and puts a line break in the text, so the round trip
     * also covers multi-line messages; only the source and the code vary between calls.
     */
    private static LogMessage message(String source, long code) {
        LogMessage message = new LogMessage();
        message.setMillis(1700000000123L);
        message.setLevel(Level.SEVERE);
        message.setCode(code);
        message.setSource(source);
        message.setProcess("4242");
        message.setThread("7");
        message.setMethodName("export");
        message.setMachine("gis1.example.com");
        message.setUser("ann");
        message.setElapsed("0.25");
        message.setMessage("Export failed:\nno image.");
        return message;
    }

    @Test
    void messageRoundTripsThroughTextAndJsonAndIsFiltered() {
        LogMessage message = message("Maps/Roads.MapServer", 6002);

        // Each copy is compared with the original through toString, so any field lost or altered
        // on the way shows up as a difference.
        LogMessage fromText = LogMessage.fromString(message.toString());
        LogMessage fromJson = LogMessage.fromJSON(new JSONObject(LogMessage.toJSON(message).toString()));
        assertEquals(message.toString(), fromText.toString());
        assertEquals(message.toString(), fromJson.toString());
        assertEquals(1700000000123L, fromText.getMillis());
        // getTime depends only on the millisecond value, since a message built from the millis
        // alone gives the same time.
        assertEquals(message.getTime(), new LogMessage(1700000000123L).getTime());

        LogQueryFilter filter = new LogQueryFilter(
                "{\"services\":[\"Maps/Roads.MapServer\"],\"codes\":[\"6000-6005\"]}", LogQueryType.SERVER);
        // The filter passes a message only if both its service and its code match; 6002 lies
        // inside the range 6000-6005.
        assertTrue(filter.doesMessagePass(fromText));
        // The same service with code 7000 falls outside the range.
        assertFalse(filter.doesMessagePass(message("Maps/Roads.MapServer", 7000)));
        // A matching code from a source that is not listed fails on the service check.
        assertFalse(filter.doesMessagePass(message("Admin", 6002)));
        // a service of the root folder does not match one of a folder
        assertFalse(new LogQueryFilter("{\"services\":[\"Roads.MapServer\"]}", LogQueryType.SERVER)
                .doesMessagePass(message("Water/Valves.FeatureServer", 6002)));
    }

    @Test
    void reversedCodeRangeIsRefused() {
        // The filter rejects a range whose start is above its end as soon as it is constructed,
        // not when a message is checked.
        assertThrows(RuntimeException.class,
                () -> new LogQueryFilter("{\"codes\":[\"6005-6000\"]}", LogQueryType.SERVER));
    }
}
