/*
 * Starts one service on one server machine and tracks the outcome through startup reports held in
 * the config store. The constructor reads the service's per-node minimum instance count from the
 * store. call() turns on report tracking for this machine, runs deployService, and when asked to
 * wait, polls once per second until enough reports exist; for the local host with a zero minimum
 * it instead polls until the local AppServer says the service is started. getReports then gathers
 * the stored reports and pads them with reports built from this deployer's own state, and cleanUp
 * turns tracking off, so reports must be read before cleaning up.
 */
package com.esri.arcgis.discovery.admin.services.startup;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The class is responsible for starting a service instance(s) on a given
 * ServerMachine. The class "deploys" the service by attempting to start the
 * instance(s) and records the success or failure of the startup operation.
 * If the service has already been started, it will be recorded as such.
 * When requested, it waits until the service is reported as started.
 */

public class ServiceDeployer implements Callable<Void>
{
    private FQServiceName fqServiceName = null;
    private String folderName = null;
    private String serviceName = null;
    private String serviceType = null;
    private ServerMachine machine = null;
    private String machineName = null;
    /**
     * Copied from the stored Service at construction; it sets how many reports call() waits for,
     * how many STARTED reports deployService writes and how many reports getReports pads to.
     */
    private int minInstancesPerNode = 0;
    private ConfigStore configStore = null;
    private Logger logger = null;
    /**
     * Stays TIMEOUT unless an exception path in call() changes it, so padded reports read as timed
     * out by default.
     */
    private ServiceStartupState startupState = ServiceStartupState.TIMEOUT;
    private String statusMessage = STRINGS[0];
    private boolean waitTillStarted = false;
    /**
     * Filled by the first getReports call that finds tracking active; once non-empty it is
     * returned unchanged on later calls.
     */
    private ArrayList<ServiceStartupReport> reports = new ArrayList<ServiceStartupReport>();
    /**
     * Static, so it is built before the instance initializer of statusMessage reads STRINGS[0];
     * STRINGS[2] and STRINGS[5] are used as property keys for the admin user.
     */
    private static final String[] STRINGS = {
            decode(""), decode(""), decode("\111\154\136\163\037\132\152\113\162\005\135\157\113\162"), decode(""), decode(""), decode("\111\154\136\163\037\132\152\113\162\005\135\157\113\162")
    };

    // decodes an obfuscated string literal
    private static String decode(String encoded)
    {
        // Each char is XORed with a key chosen by its index modulo 5, cycling through five fixed
        // values; running the result through the same function restores the input.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 8;
                    break;
                case 1:
                    key = 60;
                    break;
                case 2:
                    key = 14;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 90;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * serverMachine must be non-null because its name is read at once, and the service is looked
     * up here, so a missing service fails in the constructor rather than in call().
     */
    public ServiceDeployer(FQServiceName fqServiceName, ServerMachine serverMachine,
                           boolean waitTillStarted) throws Exception
    {
        Args.checkForNull(fqServiceName);
        logger = LoggerFactory.getAdminLogger(
                PathFinder.getDefaultLogHomeDir(),
                PathFinder.getEtcDir(false),
                PathFinder.getDefaultStatsDir());
        this.fqServiceName = fqServiceName;
        this.machine = serverMachine;
        this.folderName = fqServiceName.getFolderName();
        this.serviceName = fqServiceName.getServiceName();
        this.serviceType = fqServiceName.getType();
        this.machineName = serverMachine.getMachineName();
        this.waitTillStarted = waitTillStarted;
        this.configStore = ConfigStoreFactory.getConfigStore();
        Service service = configStore.getService(folderName, serviceName, serviceType);
        this.minInstancesPerNode = service.getMinInstancesPerNode();
    }

    public Void call() throws Exception
    {
        try
        {
            // Tracking is switched on with the expected instance count before deployment, since
            // deployService may itself write reports when the service is already running.
            configStore.activateServiceStartupReports(folderName, serviceName, serviceType,
                                                      machineName, minInstancesPerNode);
            deployService(fqServiceName, machine, true);
            // Without waiting the deployer returns right after deployment, and startupState stays
            // TIMEOUT for any padding done later in getReports.
            if (!waitTillStarted) return null;
            // Report counting is used unless the minimum is zero on the local host; for a remote
            // machine with a zero minimum the count check passes at once, e.g. 0 >= 0.
            if (minInstancesPerNode != 0 || !machineName.equals(IPUtil.getFQLocalHost()))
            {
                //wait until enough startup reports have been recorded
                while (true)
                {
                    // The loop has no bound of its own; it ends only when the count reaches the
                    // minimum or the thread is interrupted, which the catch turns into TIMEOUT.
                    if (configStore.getNumberOfReports(folderName, serviceName, serviceType, machineName) >= minInstancesPerNode)
                    {
                        break;
                    }
                    Thread.sleep(1000);
                }
            }
            else
            {
                //wait until the local AppServer reports the service as started
                String adminUser = AdminProperties.get(STRINGS[2]);
                String adminPassword = configStore.getSitePassword();
                AppServer appServer = AppServer.getInstance();
                while (true)
                {
                    // Any non-negative result ends the wait; only negative results keep polling.
                    if (appServer.isServiceStarted(folderName, serviceName, serviceType, adminUser, adminPassword) >= 0)
                    {
                        break;
                    }
                    Thread.sleep(1000);
                }
            }
        }
        catch (Exception e)
        {
            // An interruption marks this deployment as timed out and is rethrown so the executing
            // thread still sees it.
            if (ExceptionUtil.isInterruptedException(e))
            {
                startupState = ServiceStartupState.TIMEOUT;
                statusMessage = AgsadminLogCode.SERVICE_STARTUP_TIMEOUT.message();
                throw ExceptionUtil.getInterruptedException(e);
            }
            // When the failure contains an IOException the machine is flagged for synchronization,
            // the deployment is recorded as FAILED, and call() returns normally so the caller
            // still collects results.
            if (ExceptionUtil.contains(e, IOException.class))
            {
                SiteManager.getInstance().getServerMachineManager().setSynchronizeFlag(true, machineName,
                                                                                       STRINGS[1] + e.getMessage());
                statusMessage = AgsadminLogCode.SERVICE_STARTUP_FAILED.params(machineName).message();
                startupState = ServiceStartupState.FAILED;
                return null;
            }
            // Any other failure switches tracking off before wrapping the exception, so a later
            // getReports returns an empty list.
            cleanUp();
            logger.debug(STRINGS[3]);
            throw new AdminException(e);
        }
        return null;
    }

    /**
     * Returns the reports of the startup operation
     * @return reports - List - the startup reports recorded for this machine
     */
    public List<ServiceStartupReport> getReports() throws Exception
    {
        // Returns the cached list once filled, and an empty list when tracking is inactive, for
        // example after cleanUp.
        if (reports.size() != 0 ||
            !configStore.isServiceStartupReportsActive(folderName, serviceName, serviceType, machineName))
        {
            return reports;
        }
        // Stored reports come first; a null array leaves only padding.
        ServiceStartupReport[] reps = configStore.getAllServiceStartupReports(folderName, serviceName,
                                                                              serviceType, machineName);
        if (reps != null)
        {
            reports.addAll(Arrays.asList(reps));
        }
        // Pads up to minInstancesPerNode with reports carrying this deployer's state; e.g. a
        // minimum of 3 with one stored report adds two reports, TIMEOUT unless call() recorded a
        // failure.
        while (reports.size() < minInstancesPerNode)
        {
            ServiceStartupReport report = new ServiceStartupReport(fqServiceName, machineName);
            report.putState(startupState);
            report.putMessage(statusMessage);
            reports.add(report);
        }
        return reports;
    }

    /**
     * Only switches tracking off in the store; the cached reports list is kept.
     */
    public void cleanUp() throws Exception
    {
        //remove service startup report from store
        configStore.deactivateServiceStartupReports(folderName, serviceName, serviceType, machineName);
    }

    /**
     * Deploys and starts a service instance(s) on a given machine. The number of
     * instances is determined from the Service object in the ConfigStore.
     * @param fqServiceName - FQServiceName - fully qualified name of the service
     * @param machine - ServerMachine - machine to start the service on
     * @param forceDeploy - boolean - whether to do a forced deployment
     */
    public void deployService(FQServiceName fqServiceName, ServerMachine machine, boolean forceDeploy) throws Exception
    {
        List<FQServiceName> fqServiceNames = new ArrayList<FQServiceName>();
        fqServiceNames.add(fqServiceName);
        // Uses the machine argument, while reports are filed under the folder, name and type held
        // in the fields.
        String machineName = machine.getMachineName();
        AppServer appServer = AppServer.getInstance();
        ServerMachineManager machineManager = SiteManager.getInstance().getServerMachineManager();
        ServerMachineConfig machineConfig = machineManager.getServerMachineConfig(machineName);
        String adminUser = AdminProperties.get(STRINGS[5]);
        String configStorePassword = configStore.getSitePassword();
        // A positive count means the service already runs there: minInstancesPerNode STARTED
        // reports are written and nothing is redeployed; zero or negative falls through to
        // deployment.
        if (appServer.isServiceStartedOnMachine(folderName, serviceName, serviceType, adminUser, configStorePassword, machineConfig) > 0)
        {
            for (int i = 0; i < minInstancesPerNode; i++)
            {
                ServiceStartupReport report = new ServiceStartupReport(fqServiceName, machineName);
                report.putState(ServiceStartupState.STARTED);
                report.putMessage(STRINGS[4]);
                configStore.putServiceStartupReport(folderName, serviceName, serviceType, machineName, report);
            }
            return;
        }
        // Local machines deploy in-process through the ServiceManager, which receives forceDeploy.
        if (IPUtil.isLocalHost(machineName))
        {
            SiteManager.getInstance().getServiceManager().deployServicesLocal(fqServiceNames, forceDeploy);
            return;
        }
        // Remote machines get a deploy request at their admin URL with a newly generated token;
        // forceDeploy is not passed on this path.
        String adminUrl = machine.getAdminURL();
        String adminToken = AdminTokenUtil.generateAdminToken(ConfigStoreFactory.getConfigStore());
        new AdminClient(adminUrl, adminToken).deployServicesLocal(fqServiceNames);
    }
}
