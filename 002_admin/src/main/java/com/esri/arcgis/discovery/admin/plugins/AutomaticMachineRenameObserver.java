/*
 * Before the node agent starts, checks whether this host's current fully qualified name differs
 * from the machine name in the local server machine config. It only acts while that stored name is
 * still registered in the connected config store. When the names differ, it deletes the local
 * machine config and renames the site machine to the current host name. It keeps the old name and
 * a flag in instance fields, so afterStart can log a warning through the logger obtained in load.
 * The protected accessors wrap static site, config-store and IP utilities, so a subclass can
 * override each lookup.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentLogCode;
import com.esri.arcgis.discovery.nodeagent.NodeAgentObserver;
import com.esri.arcgis.discovery.nodeagent.impl.StartupLogger;
import com.esri.arcgis.discovery.util.IPUtil;

import java.util.List;
import java.util.Map;

public class AutomaticMachineRenameObserver implements NodeAgentObserver {

    /**
     * Set only in beforeStart after a detected name change and never reset here, so afterStart
     * logs the rename at most once per instance.
     */
    private boolean renamed = false;
    /**
     * Machine name taken from the local config before the rename; used in the startup output and
     * the afterStart warning.
     */
    private String oldMachineName = null;
    /**
     * Assigned in load; afterStart dereferences it, so load must run before afterStart.
     */
    private Logger logger;

    /**
     * Text fragments for the startup output in beforeStart, filled once by the static initializer
     * below.
     */
    private static final String[] messages;

    static {
        String[] decoded = new String[5];
        decoded[0] = decode("\036\156\035\167");
        decoded[1] = decode("\154\177\034\066\166\127\164\025\167\157\126\177\122\072\172\135\162\033\071\176\036");
        decoded[2] = decode("\170\173\033\073\176\132\072\006\070\073\135\162\027\064\160\036\156\032\062\073\120\173\037\062\073\121\174\122\043\163\127\151\122\072\172\135\162\033\071\176");
        decoded[3] = decode("\036\156\035\167");
        decoded[4] = decode("\154\177\034\066\166\133\176\122\043\163\133\072\037\066\170\126\163\034\062\073");
        messages = decoded;
    }

    // XOR-decodes an embedded string with a five-step key
    private static String decode(String encoded) {
        // The mask is chosen by index modulo 5, so the key repeats every five characters: index 7
        // gives 7 % 5 = 2 and mask 114. Applying the same XOR twice restores the input, and an
        // empty input returns an empty string.
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 62;
                    break;
                case 1:
                    mask = 26;
                    break;
                case 2:
                    mask = 114;
                    break;
                case 3:
                    mask = 87;
                    break;
                default:
                    mask = 27;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        }
        // Interning returns the pooled instance, so equal decoded texts share one String object.
        return new String(chars).intern();
    }

    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public void load(Map<String, String> properties, NodeAgentContext context) throws NodeAgentException {
        // The properties map is ignored; only the context logger is kept.
        logger = context.getLogger();
    }

    @Override
    public void install() throws NodeAgentException {}

    @Override
    public boolean beforeStart() throws NodeAgentException {
        try {
            // True only when the store is connected, a local config exists, its machine is
            // registered in the site, and the names differ ignoring case.
            if (isLocalHostNameChanged()) {
                renamed = true;
                ServerMachineConfig config = getServerMachineConfig();
                oldMachineName = config.getMachineName();
                // Printed before any change is made, so the console shows both names even if a
                // later step throws.
                StartupLogger.sysout(messages[1] + oldMachineName + messages[3] + IPUtil.getFQLocalHost());
                // The local config is removed before the site rename, so if renameServerMachine
                // throws, the deletion has already happened.
                deleteMachineConfig();
                getServerMachineManager().renameServerMachine(oldMachineName, IPUtil.getFQLocalHost());
                StartupLogger.sysout(messages[4] + oldMachineName + messages[0] + IPUtil.getFQLocalHost());
            }
        } catch (Exception e) {
            // Every failure in the check or the rename lands here and is written to startup output
            // with its exception.
            StartupLogger.error(messages[2], e);
            // throw exception only if the host is non-AWS
            if (!NodeAgentContext.isRunningOnAWS()) {
                // Wrapping the cause aborts the start; on AWS the exception is dropped and
                // beforeStart still returns true.
                throw new NodeAgentException(e);
            }
        }
        return true;
    }

    @Override
    public void afterStart() throws NodeAgentException {
        // log the machine name change
        if (renamed) {
            try {
                // Logged after start through the agent logger from load; any exception is
                // swallowed so logging cannot fail afterStart.
                logger.log(Level.WARNING, NodeAgentLogCode.MACHINE_NAME_CHANGED.params(oldMachineName, IPUtil.getFQLocalHost()));
            } catch (Exception ignore) {}
        }
    }

    @Override
    public void beforeStop() throws NodeAgentException {}

    @Override
    public void afterStop() throws NodeAgentException {}

    @Override
    public void beforeUninstall() throws NodeAgentException {}

    @Override
    public void afterUninstall() throws NodeAgentException {}

    @Override
    public void upgrade() throws NodeAgentException {}

    @SuppressWarnings("unused")
    private boolean isMachineNameInvalid() throws Exception {
        if (isConfigStoreConnected()) {
            ServerMachineConfig config = getServerMachineConfig();
            if (config != null) {
                String machineName = config.getMachineName();

                // check if this machine is part of the site
                ServerMachine siteMachine = getServerMachine(machineName);
                if (siteMachine == null) {
                    return false;
                }

                // machine name is invalid unless it is a valid name for this host
                if (IPUtil
                        .isValidNameForLocalHost(machineName)) {
                    return false;
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Example: a stored name of "NODEA" and a current name of "nodea" compare equal ignoring case,
     * so the result is false and no rename happens.
     */
    private boolean isLocalHostNameChanged() throws Exception {
        // Checked first so no config-store query is made without a connection.
        if (isConfigStoreConnected()) {
            ServerMachineConfig config = getServerMachineConfig();
            if (config != null) {
                String machineName = config.getMachineName();
                String currentMachineName = IPUtil.getFQLocalHost();

                // check if this machine is part of the site
                ServerMachine siteMachine = getServerMachine(machineName);
                if (siteMachine == null) {
                    // A machine absent from the site is never renamed, whatever its current name.
                    return false;
                }

                // only check if the local machine name has changed
                if (currentMachineName.equalsIgnoreCase(machineName)) {
                    return false;
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Each protected accessor below delegates to one static call; overriding them replaces the
     * site, config-store or network lookup used by the checks.
     */
    protected ServerMachineManager getServerMachineManager() throws AdminException {
        return SiteManager.getInstance().getServerMachineManager();
    }

    protected void deleteMachineConfig() throws Exception {
        ServerMachineConfigurator.deleteMachineConfig();
    }

    protected List<String> getAllIPsForLocalHost() throws Exception {
        return IPUtil.getAllIPsForLocalHost();
    }

    protected List<String> getAllNamesForLocalHost() throws Exception {
        return IPUtil.getAllNamesForLocalHost();
    }

    protected ServerMachine getServerMachine(String machineName) throws Exception {
        return ConfigStoreFactory.getConfigStore().getServerMachine(machineName);
    }

    protected ServerMachineConfig getServerMachineConfig() throws AdminException {
        return ServerMachineConfigurator.getServerMachineConfig();
    }

    protected boolean isConfigStoreConnected() {
        return ConfigStoreFactory.isConnected();
    }
}
