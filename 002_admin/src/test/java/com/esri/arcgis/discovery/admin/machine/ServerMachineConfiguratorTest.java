/*
 * Writes machine-config.xml through ServerMachineConfigurator and reads it back. The port
 * assignment must skip both a port that is merely excluded and a port that is actually bound. It
 * must also give each named port a distinct value inside the configured range. The final step
 * forces an in-use port into the config and expects configure to refuse it.
 */
package com.esri.arcgis.discovery.admin.machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

class ServerMachineConfiguratorTest {

    /**
     * Walks upward from `from` until it finds a port that IPUtil reports as available and that is
     * not in `not`. For example, starting at 4000 with 4000 busy and 4001 excluded, it returns
     * 4002.
     */
    private static int firstFreePort(int from, Set<Integer> not) {
        int port = from;
        while (!IPUtil.isPortAvailable(port) || not.contains(port))
            port++;
        return port;
    }

    @Test
    void writesTheMachineConfigFileWithFreePortsAndReadsItBack() throws Exception {
        // Removing any earlier config makes configure write a fresh file.
        ServerMachineConfigurator.deleteMachineConfig();
        ServerMachineConfig machine = new ServerMachineConfig(IPUtil.getFQLocalHost());
        Set<Integer> excluded = new HashSet<Integer>();
        // The first free port goes into the exclusion set, so configure has to skip it even though
        // nothing is bound to it.
        excluded.add(firstFreePort(machine.getPortRangeLowerBound(), excluded));
        try (ServerSocket taken = new ServerSocket()) {
            // The next free port outside the exclusions is bound, so it is really in use. The
            // socket stays open until the try block ends.
            taken.bind(new InetSocketAddress(firstFreePort(machine.getPortRangeLowerBound(), excluded)));

            ServerMachineConfigurator.configure(machine, excluded);

            assertTrue(new File(PathFinder.getEtcDir(false), "machine-config.xml").exists());
            ServerMachineConfig read = ServerMachineConfigurator.getServerMachineConfig();
            assertEquals(machine.getMachineName(), read.getMachineName());
            Map<String, Integer> ports = read.getAllPorts();
            // There is one port for each port name, and the set comparison on the next line proves
            // that no two names share a port.
            assertEquals(ServerMachineConfig.getAllPortNames().size(), ports.size());
            assertEquals(ports.size(), new HashSet<Integer>(ports.values()).size());
            for (int port : ports.values()) {
                assertTrue(port >= read.getPortRangeLowerBound() && port <= read.getPortRangeUpperBound());
                assertFalse(excluded.contains(port));
                assertTrue(port != taken.getLocalPort());
            }

            // a port already assigned that is now in use is refused
            machine.getAllPorts().put(ServerMachineConfig.getAllPortNames().get(0), taken.getLocalPort());
            // With the first name forced onto the bound port and no exclusions, configure throws
            // instead of silently picking another port.
            assertThrows(AdminException.class, () -> ServerMachineConfigurator.configure(machine, null));
        }
    }
}
