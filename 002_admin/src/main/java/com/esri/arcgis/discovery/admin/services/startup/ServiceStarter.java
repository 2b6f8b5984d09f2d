/*
 * Brings a service online on every machine of its cluster, or on a list set through setMachines,
 * while holding a config store lock on the service. call() runs one waiting ServiceDeployer per
 * machine in parallel through CallableUtil, waits on each in turn, merges their startup reports
 * into a ServiceStartupResult, and, when that result is STARTED or STARTED_WITH_ERRORS, stores the
 * service as configured to start and runs the onStart hook. Failures turn into a FAILED or TIMEOUT
 * result, and cleanUp undeploys from the machines unless the current result counts as started. The
 * lock timeout comes from an admin property read once at class load.
 */
package com.esri.arcgis.discovery.admin.services.startup;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.services.ConfigFactoryProcessor;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.CallableUtil;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.interop.AutomationException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * The class is responsible for the process of bringing all instances
 * of a service online to make it available. Class is set-up to operate as a
 * Callable. It obtains the list of machines to deploy/start at from the
 * service's cluster entry. The class deploys the service by attempting to
 * start the instances and records the success/failure of the startup operation.
 */

public class ServiceStarter implements Callable<Void>
{
    private FQServiceName fqServiceName = null;
    /**
     * Resolved from the cluster in the constructor; setMachines replaces it and must be called
     * before call() to take effect, and cleanUp undeploys from whatever list is current.
     */
    private ServerMachine[] machines = null;
    /**
     * Starts as a TIMEOUT placeholder, which getStartupResult returns until call() replaces it.
     */
    private ServiceStartupResult startupResult = null;
    private Logger logger = LoggerFactory.getAdminLogger(
                PathFinder.getDefaultLogHomeDir(),
                PathFinder.getEtcDir(false),
                PathFinder.getDefaultStatsDir());
    /**
     * When non-null, set on the Service as its old name before the beforeStart hook runs.
     */
    private String oldServiceName = null;
    /**
     * Shared by all instances; the property gives minutes, stored here as milliseconds.
     */
    private static long lockTimeoutMillis;
    private static final String[] STRINGS = { decode(""), decode(""), decode("") };

    static
    {
        // Runs once at class load; a property value that is not a whole number makes parseLong
        // throw, so the class fails to load. A value of 5 gives 5 * 60 * 1000 = 300000 ms.
        String propKey = decode("\133\136\121\104\042\131\134\102\104\071\127\126\135\104\072\137\122\114\104\043\137\121\132");
        String timeoutMinutes = AdminProperties.get(propKey);
        long timeout = Long.parseLong(timeoutMinutes);
        lockTimeoutMillis = timeout * 60 * 1000;
    }

    // decodes an obfuscated string literal
    private static String decode(String encoded)
    {
        // Same position-keyed XOR as in ServiceDeployer but with its own five keys; the result is
        // interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 22;
                    break;
                case 1:
                    key = 31;
                    break;
                case 2:
                    key = 9;
                    break;
                case 3:
                    key = 27;
                    break;
                default:
                    key = 110;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public ServiceStarter(FQServiceName fqServiceName) throws Exception
    {
        this(fqServiceName, null);
    }

    /**
     * Machines are resolved eagerly, so an unassigned service or an empty cluster throws from the
     * constructor.
     */
    public ServiceStarter(FQServiceName fqServiceName, String oldServiceName) throws Exception
    {
        Args.checkForNull(fqServiceName);
        this.fqServiceName = fqServiceName;
        this.machines = resolveMachines(fqServiceName);
        this.oldServiceName = oldServiceName;
        startupResult = new ServiceStartupResult(fqServiceName, ServiceStartupState.TIMEOUT, STRINGS[0]);
    }

    /**
     * Gets the fully qualified service name of the service to start
     * @return fqServiceName - FQServiceName - fully qualified name of the service
     */
    public FQServiceName getFQServiceName()
    {
        return this.fqServiceName;
    }

    /**
     * Gets the result of the startup of the service
     * @return startupResult - ServiceStartupResult - result of the startup of the service
     */
    public ServiceStartupResult getStartupResult()
    {
        return startupResult;
    }

    /**
     * Optional - use to specify machines to start the service on.
     * This overrides the machines associated with the service in the cluster.
     *
     * @param machines - ServerMachine[] - machines to start the service on
     */
    public void setMachines(ServerMachine[] machines)
    {
        this.machines = machines;
    }

    /**
     * Performs the startup of the service
     */
    public Void call() throws Exception
    {
        ConfigStore configStore = ConfigStoreFactory.getConfigStore();
        String folderName = this.fqServiceName.getFolderName();
        String serviceName = this.fqServiceName.getServiceName();
        String serviceType = this.fqServiceName.getType();
        try
        {
            // Acquired inside the try so that the finally releases the lock on every exit path.
            configStore.acquireServiceLock(folderName, serviceName, serviceType, lockTimeoutMillis);
            Service service = configStore.getService(folderName, serviceName, serviceType);
            service.getMaxStartupTime();
            List<ServiceDeployer> serviceDeployers;
            if(oldServiceName!=null)
            {
                service.setOldName(oldServiceName);
            }
            // beforeStart runs before any deployer is created, with the old name already on the
            // service if one was given.
            ConfigFactoryProcessor.getInstance().beforeStart(folderName, service);
            serviceDeployers = new ArrayList<ServiceDeployer>();
            for (ServerMachine machine : this.machines)
            {
                // Each deployer waits, so it blocks until its machine reports enough instances or
                // it is interrupted.
                serviceDeployers.add(new ServiceDeployer(this.fqServiceName, machine, true));
            }
            // Futures come back in the same order as serviceDeployers, which the index loop relies
            // on to pair each future with its deployer.
            List<Future<Void>> futures = CallableUtil.execute(serviceDeployers);
            ArrayList<ServiceStartupReport> serviceStartupReports = new ArrayList<ServiceStartupReport>();
            for (int i = 0; i < serviceDeployers.size(); i++)
            {
                try {
                    // A deployer failure arrives as an ExecutionException and aborts the whole
                    // start; a cancelled deployer is passed over and its reports are still
                    // collected.
                    futures.get(i).get();
                } catch (ExecutionException e) {
                    throw e;
                } catch (CancellationException c) {
                    // ignore
                }
                ServiceDeployer deployer = serviceDeployers.get(i);
                // Reports are read before cleanUp, because cleanUp switches off the store's
                // reports for that machine.
                List<ServiceStartupReport> reports = deployer.getReports();
                serviceStartupReports.addAll(reports);
                deployer.cleanUp();
            }
            startupResult = new ServiceStartupResult(
                    this.fqServiceName,
                    serviceStartupReports.toArray(new ServiceStartupReport[0]));
            // The overall state is derived by ServiceStartupResult from all the merged reports.
            ServiceStartupState state = startupResult.getState(null);
            if(state == ServiceStartupState.STARTED || state == ServiceStartupState.STARTED_WITH_ERRORS)
            {
                // The started state is stored before onStart, so a failing hook has to roll it
                // back to STOPPED below.
                service.setConfiguredState(State.STARTED);
                configStore.putService(folderName, service);
                try
                {
                    ConfigFactoryProcessor.getInstance().onStart(folderName, service);
                }
                catch(Exception ie)
                {
                    //record the failure and roll the service back to stopped
                    AutomationException automationException = (AutomationException) ExceptionUtil.getContained(ie, AutomationException.class);
                    // The AutomationException description is preferred when one is nested in the
                    // failure; otherwise the outer message is used.
                    if(automationException!=null)
                    {
                        startupResult = new ServiceStartupResult(this.fqServiceName, ServiceStartupState.FAILED,
                                automationException.getDescription());
                    }
                    else
                    {
                        startupResult = new ServiceStartupResult(this.fqServiceName, ServiceStartupState.FAILED,
                                ie.getMessage());
                    }
                    service.setConfiguredState(State.STOPPED);
                    configStore.putService(folderName, service);
                    // The result is now FAILED, so cleanUp undeploys the service from all
                    // machines.
                    cleanUp();
                }
            }
        } catch (Exception e) {
            // An interruption yields a TIMEOUT result and is rethrown, with no cleanUp on this
            // path.
            if (ExceptionUtil.isInterruptedException(e)) {
                startupResult = new ServiceStartupResult(
                        this.fqServiceName,
                        ServiceStartupState.TIMEOUT,
                        STRINGS[2]);
                throw ExceptionUtil.getInterruptedException(e);
            } else {
                // cleanUp reads the current startupResult; if the failure came before the reports
                // were merged it is still the TIMEOUT placeholder, so the service is undeployed.
                cleanUp();
                this.logger.debug(STRINGS[1]);
                throw new AdminException(ExceptionUtil.getActualCause(e));
            }
        }
        finally
        {
            configStore.releaseServiceLock(folderName, serviceName, serviceType);
        }
        return null;
    }

    /**
     * Cleans up state after the startup operation by undeploying the
     * service from its machines unless the startup succeeded
     */
    public void cleanUp() throws Exception
    {
        // Returns early for a null result or a started one; e.g. a TIMEOUT or FAILED result
        // undeploys from every machine in the current list.
        if (this.startupResult == null) {
            return;
        } else if ((startupResult.getState(null) == ServiceStartupState.STARTED) ||
                (startupResult.getState(null) == ServiceStartupState.STARTED_WITH_ERRORS)) {
            return;
        }
        ServiceUndeployer undeployer = new ServiceUndeployer(fqServiceName);
        undeployer.undeployService(machines, false);
    }

    private ServerMachine[] resolveMachines(FQServiceName fqServiceName) throws Exception
    {
        ConfigStore configStore = ConfigStoreFactory.getConfigStore();
        String folderName = fqServiceName.getFolderName();
        String serviceName = fqServiceName.getServiceName();
        String serviceType = fqServiceName.getType();
        Service service = configStore.getService(folderName, serviceName, serviceType);
        String clusterName = service.getClusterName();
        // A null or empty cluster name means the service is not assigned to any cluster.
        if (clusterName == null || clusterName.equals(""))
        {
            throw new AdminException(AgsadminLogCode.UNASSIGNED_SERVICE.params(fqServiceName.toString()).message());
        }
        String[] machinesNames = configStore.getCluster(clusterName).getMachines();
        // A cluster with no machines is rejected, so a list resolved here always holds at least
        // one machine.
        if (machinesNames.length <= 0)
        {
            throw new AdminException(AgsadminLogCode.EMPTY_CLUSTER.params(clusterName).message());
        }
        ServerMachineManager machineManager = SiteManager.getInstance().getServerMachineManager();
        List<ServerMachine> machinesList = new ArrayList<ServerMachine>();
        for (String machineName : machinesNames)
        {
            // Names are turned into ServerMachine objects in cluster order through the
            // ServerMachineManager.
            machinesList.add(machineManager.getServerMachine(machineName));
        }
        return machinesList.toArray(new ServerMachine[0]);
    }
}
