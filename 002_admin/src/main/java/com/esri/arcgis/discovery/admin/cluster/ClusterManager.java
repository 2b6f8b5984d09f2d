package com.esri.arcgis.discovery.admin.cluster;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.notifications.Notifications;
import com.esri.arcgis.discovery.admin.notifications.NotificationsUtil;
import com.esri.arcgis.discovery.admin.services.AutoDeployer;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.AsyncJobCancelledException;
import com.esri.arcgis.discovery.admin.system.AsyncJobStatus;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;
import com.esri.arcgis.discovery.admin.system.WritesAsyncMessages;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.admin.system.handlers.SoapConfigManager;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.CallableUtil;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * ClusterManager manages the clusters of the site and the server machines within them.  It wraps the ConfigStore.  
 * ClusterManager inserts defaults when necessary, manages starting and stopping of the machines of a cluster and ensures validity of configuration changes 
 * when adding and removing machines.
 */
public class ClusterManager implements ResourceManager{
  
  private String pathKey=AdminProperties.get(stringTable[3]);
  
  private ConfigStore configStore = null;
  private Logger logger=LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),PathFinder.getEtcDir(false),PathFinder.getDefaultStatsDir());
  private long startTimeout=Long.parseLong(AdminProperties.get(stringTable[4]));//Timeout value while starting machines
  private long stopTimeout=Long.parseLong(AdminProperties.get(stringTable[6]));//Timeout value while stopping machines
  private long lockTimeoutMillis=60*1000*Long.parseLong(AdminProperties.get(stringTable[5])); //Timeout value on waiting for a lock to be acquired on a resource
  private static final ClusterProtocolType defaultProtocolType=ClusterProtocolType.TCP;//Default protocol to pick if none is specified
  private String clusterConfigKey=AdminProperties.get(stringTable[7]); //passed to the app server when joining a cluster
  private String sitePassword=null; //needed to join the cluster
  private static final String[] stringTable;
  
  static {
    String[] encoded=new String[]{"","","","\012\100\117\145\146\036\134\123\151\167\020\124\116\171\172\026\127\107\157\176\006\101\114\152","\024\130\131\171\170\011\111\122\143\153\017\134\123\171\152\015\130\123\162\146\015\120\114\143\146\024\120\117\165","\024\130\131\171\165\026\132\112\171\156\030\120\125\171\155\020\124\104\171\164\020\127\122","\024\130\131\171\170\011\111\122\143\153\017\134\123\171\152\015\126\121\171\155\020\124\104\171\164\020\127\122","\030\111\121\165\174\013\117\104\164\146\014\112\104\164","\072\165\164\125\115\074\153\117\107\124\074","\064\170\142\116\120\067\174\117\107\124\074","\070\175\145\165\134\053\157\144\124\164\070\172\151\117\127\074\152","\030\175\145\006\124\070\172\151\117\127\074\152\041\122\126\171\172\155\123\112\055\174\163","","","\064\170\142\116\120\067\174\117\107\124\074","\072\165\164\125\115\074\153\117\107\124\074","\035\134\107\147\154\025\115\136\145\165\014\112\125\143\153\006\127\100\153\174"};
    stringTable=new String[encoded.length];
    for(int n=0;n<encoded.length;n++){
      stringTable[n]=decode(encoded[n],89,25,1,38,57);
    }
  }
  
  //reverses the XOR encoding of the string constants
  private static String decode(String encoded,int key0,int key1,int key2,int key3,int key4){
    char[] chars=encoded.toCharArray();
    for(int n=0;n<chars.length;n++){
      int key;
      switch(n%5){
      case 0:
        key=key0;
        break;
      case 1:
        key=key1;
        break;
      case 2:
        key=key2;
        break;
      case 3:
        key=key3;
        break;
      default:
        key=key4;
        break;
      }
      chars[n]=(char)(chars[n]^key);
    }
    return new String(chars).intern();
  }
 
  @Override
  public void initialize(ConfigStore configStore,SiteManager siteManager) throws AdminException{
    Args.checkForNull(configStore);
    this.configStore=configStore;
    this.sitePassword=(this.configStore).getSitePassword();
  }
  
  @Override
  public void refresh(ConfigStore configStore) throws AdminException {}
 
  @Override
  public void cleanup() throws AdminException {
    try {
      Cluster[] allClusters=configStore.getAllClusters();
      for(Cluster cluster:allClusters){
        deleteCluster(cluster.getClusterInfo().getClusterName());
      }
    }catch (AdminException e) {;
    logger.debug(e.getLocalizedMessage());
    throw e;
    } catch (Exception e) {
      logger.debug(e.getLocalizedMessage());
      throw new AdminException(e);
    }
  }
  
  @Override
  public ConfigStore getConfigStore(){
    return configStore;
  }
  /**
   * Inner class (aka static nested class)-- helps implement the initialization on demand holder idiom.
   * It is initialized only when a thread needs it.
   *
   */
  private static class InstanceHolder {
    private static final ClusterManager instance=new ClusterManager();
  }
  
  //thread safe lazy initialization of the singleton ClusterManager
  public static ClusterManager getInstance(){
    return InstanceHolder.instance;
  }
  
  public void createCluster(Cluster cluster) throws AdminException{
    try {
      logger.log(Level.INFO, AgsadminLogCode.CREATING_CLUSTER.params(cluster.getClusterInfo().getClusterName()));
      registerCluster(cluster, true);
      logger.log(Level.INFO, AgsadminLogCode.CLUSTER_CREATED.params(cluster.getClusterInfo().getClusterName()));
    } catch (Exception e) {
      LogCode logCode=AgsadminLogCode.CLUSTER_CREATION_FAILED.params(cluster.getClusterInfo().getClusterName());
      logger.log(Level.SEVERE, logCode, e);
      throw new AdminException(logCode,e);
    }
  }
  
  public void autodeployServicesToDefaultCluster() throws AdminException{
    String clusterName=AdminProperties.get(stringTable[16]);

    Cluster cluster=getCluster(clusterName);
    if(cluster==null){
      Cluster[] existingClusters=getAllClusters();
      if(existingClusters.length > 0 && existingClusters[0].getClusterInfo().getClusterName()!=null){
        clusterName=existingClusters[0].getClusterInfo().getClusterName();
      }
    }
    AutoDeployer autoDeployer=new AutoDeployer(PathFinder.getAutoDeployDir(false));
    autoDeployer.deploy(clusterName);

  }  
  
  /**
   * Starts all the machines in a cluster and sets the cluster's configured state to 'started'
   * @param clusterName
   * @throws AdminException
   */
  public void startCluster(String clusterName) throws AdminException{
    Args.checkForNull(clusterName);
    try {
      configStore.acquireClusterLock(clusterName,lockTimeoutMillis);
      ClusterInfo clusterInfo=getClusterInfo(clusterName);
      clusterInfo.setConfiguredState(State.STARTED);
      configStore.putClusterInfo(clusterInfo);
      
      String[] machineNames=configStore.getClusterMachineNames(clusterName);
      if(machineNames.length > 0){
        //starts all the machines in this cluster
        ServerMachineManager machineManager=SiteManager.getInstance().getServerMachineManager();
        machineManager.startServerMachines(machineNames,false,startTimeout,TimeUnit.MINUTES,false);
      }
      logger.log(Level.INFO, AgsadminLogCode.CLUSTER_START_SUCCEEDED.params(clusterInfo.getClusterName()));
    }catch (AdminException e) {;
    logger.log(Level.SEVERE, AgsadminLogCode.CLUSTER_START_FAILED.params(clusterName), e);
    throw e;
    } catch (Exception e) {
      throw new AdminException(AgsadminLogCode.CLUSTER_START_FAILED.params(clusterName),e);
    }finally{
      if(configStore!=null && clusterName!=null){
        configStore.releaseClusterLock(clusterName);
      }
    }
  }
  
  /**
   * Restarts all the configured clusters in the site
   * @throws AdminException
   */
  public void restartAllClusters() throws AdminException{
    try{
      Cluster[] clusters=getAllClusters();
      if(clusters.length==0) return;
      List<Callable<Void>> restartTasks=new ArrayList<Callable<Void>>();
      for(Cluster cluster:clusters){
        restartTasks.add(new RestartClusterTask(cluster));
      }
      List<Future<Void>> futures=CallableUtil.execute(restartTasks,(this.stopTimeout+this.startTimeout) * 2,TimeUnit.MINUTES);
      for(Future<Void> future:futures){
        try {
          future.get();
        } catch (Exception e) {
          throw new AdminException(AgsadminLogCode.CLUSTERS_RESTART_TIMEOUT.message(),e);
        }
         
      }
    } catch (Exception e) {
      logger.debug(e.getLocalizedMessage());
      throw new AdminException(e);
    }
    
  }
  
  private class RestartClusterTask implements Callable<Void>{
    
    private Cluster cluster=null;
    
    public RestartClusterTask(Cluster cluster){
      Args.checkForNull(cluster);
      this.cluster=cluster;
    }
    
    @Override
    //stop and start a cluster
    public Void call() throws Exception{
      stopCluster(cluster.getClusterInfo().getClusterName());
      startCluster(cluster.getClusterInfo().getClusterName());
      return null;
    }
  }
  
  
  /**
   * Stops all the machines in a cluster and sets the cluster's configured state to 'stopped'
   * @param clusterName
   * @throws AdminException
   */
  public void stopCluster(String clusterName) throws AdminException{
    Args.checkForNull(clusterName);
    //get the cluster info from the configStore, set the configured state to stopped
    try {
      configStore.acquireClusterLock(clusterName,lockTimeoutMillis);
      ClusterInfo clusterInfo=getClusterInfo(clusterName);
      clusterInfo.setConfiguredState(State.STOPPED);
      configStore.putClusterInfo(clusterInfo);

      String[] machineNames=configStore.getClusterMachineNames(clusterName);
      if(machineNames.length>0){
        //stops all the machines in this cluster
        ServerMachineManager machineManager=SiteManager.getInstance().getServerMachineManager();
        machineManager.stopServerMachines(machineNames,false,stopTimeout,TimeUnit.MINUTES);
      }
      logger.log(Level.INFO, AgsadminLogCode.CLUSTER_STOP_SUCCEEDED.params(clusterName));
    }catch (AdminException e) {
      logger.log(Level.SEVERE, AgsadminLogCode.CLUSTER_STOP_FAILED.params(clusterName), e);
      throw e;
    } catch (Exception e) {
      logger.log(Level.SEVERE, AgsadminLogCode.CLUSTER_STOP_FAILED.params(clusterName), e);
      throw new AdminException(AgsadminLogCode.CLUSTER_STOP_FAILED.params(clusterName), e);
    }finally{
      if(configStore!=null && clusterName!=null){
        configStore.releaseClusterLock(clusterName);
      }
    }
  }
  
  
  /**
   * Starts all clusters recorded in the config store, and updates the configured state of each to Started
   * @throws AdminException
   */
  public void startAllClusters() throws AdminException{
    //get the cluster info from the configStore
    String clusterName=null;
    try{
      configStore.acquireSiteWorkflowLock(SiteManager._maxLockWaitTime);
      ClusterInfo[] clusterInfos=configStore.getAllClusterInfos();
      for(ClusterInfo clusterInfo:clusterInfos){
        clusterName=clusterInfo.getClusterName();
        getExistingCluster(clusterName);
        //set the configured state to started
        clusterInfo.setConfiguredState(State.STARTED);
        
        configStore.putClusterInfo(clusterInfo);
        
        String[] machineNames=configStore.getClusterMachineNames(clusterInfo.getClusterName());
        if(machineNames.length>0){
          //starts all the machines in this cluster
          ServerMachineManager machineManager=SiteManager.getInstance().getServerMachineManager();
          machineManager.startServerMachines(machineNames,false,startTimeout,TimeUnit.MINUTES,false);
        }
        logger.log(Level.INFO, AgsadminLogCode.CLUSTER_START_SUCCEEDED.params(clusterName));
      }
    }catch (AdminException e) {;
    logger.log(Level.SEVERE, AgsadminLogCode.CLUSTER_START_FAILED.params(clusterName), e);
    throw e;
    } catch (Exception e) {
      logger.log(Level.SEVERE, AgsadminLogCode.CLUSTER_START_FAILED.params(clusterName), e);
      throw new AdminException(AgsadminLogCode.CLUSTER_START_FAILED.params(clusterName),e);
    }finally{
      if(configStore!=null){
        configStore.releaseSiteWorkflowLock();
      }
    }
  }
  
  /**
   * Stops all clusters recorded in the config store, and updates the configured state of each to Stopped
   * @throws AdminException
   */
  public void stopAllClusters() throws AdminException{
    //get the cluster info from the configStore
    String clusterName=null;
    try{
      configStore.acquireSiteWorkflowLock(SiteManager._maxLockWaitTime);
      ClusterInfo[] clusterInfos=configStore.getAllClusterInfos();
      for(ClusterInfo clusterInfo:clusterInfos){
        clusterName=clusterInfo.getClusterName();
        getExistingCluster(clusterName);
        //set the configured state to stopped
        clusterInfo.setConfiguredState(State.STOPPED);
        
        configStore.putClusterInfo(clusterInfo);
        
        String[] machineNames=configStore.getClusterMachineNames(clusterInfo.getClusterName());
        if(machineNames.length>0){
          //stops all the machines in this cluster
          ServerMachineManager machineManager=SiteManager.getInstance().getServerMachineManager();
          machineManager.stopServerMachines(machineNames,false,stopTimeout,TimeUnit.MINUTES);
        }
        logger.log(Level.INFO, AgsadminLogCode.CLUSTER_STOP_SUCCEEDED.params(clusterName));
      }
    }catch (AdminException e) {;
    logger.log(Level.SEVERE, AgsadminLogCode.CLUSTER_STOP_FAILED.params(clusterName), e);
    throw e;
    } catch (Exception e) {
      logger.log(Level.SEVERE, AgsadminLogCode.CLUSTER_STOP_FAILED.params(clusterName), e);
      throw new AdminException(AgsadminLogCode.CLUSTER_STOP_FAILED.params(clusterName),e);
    }finally{
      if(configStore!=null){
        configStore.releaseSiteWorkflowLock();
      }
    }
  }
  
  
  /**
   * Updates the protocol for a cluster
   * @param clusterName
   * @param newProtocol
   * @throws AdminException
   */
  public void editProtocol(String clusterName,ClusterProtocol newProtocol) throws AdminException{
    Args.checkForNull(clusterName);
    try {
      ClusterInfo clusterInfo=getClusterInfo(clusterName);
      /*If the new protocol is null or the same as the existing protocol, nothing is changed.
       * If the new protocol is different from the existing protocol, it is validated and set as the cluster protocol
       * */
        if(newProtocol != null && !protocolsEqual(newProtocol,clusterInfo.getProtocol())){
          clusterInfo.setProtocol(validate(newProtocol,clusterInfo.getProtocol()));
          configStore.acquireClusterLock(clusterName,lockTimeoutMillis); 
          configStore.putClusterInfo(clusterInfo);
          stopCluster(clusterInfo.getClusterName());
          startCluster(clusterInfo.getClusterName());
          logger.log(Level.INFO, AgsadminLogCode.CLUSTER_PROT_EDIT_SUCCEEDED.params(clusterName));
        }
    } catch (AdminException e) {
      logger.log(Level.SEVERE, AgsadminLogCode.CLUSTER_PROT_EDIT_FAILED.params(clusterName), e);
      throw e;
    } catch (Exception e) {
      logger.log(Level.SEVERE, AgsadminLogCode.CLUSTER_PROT_EDIT_FAILED.params(clusterName),e);
      throw new AdminException(AgsadminLogCode.CLUSTER_PROT_EDIT_FAILED.params(clusterName),e);
    }finally{
      if(configStore!=null && clusterName!=null){
        configStore.releaseClusterLock(clusterName);
      }
    }
  }
  
  /**
   * Compare if two protocols are equal
   * @param protocol1
   * @param protocol2
   * @return
   */
  private boolean protocolsEqual(ClusterProtocol protocol1,ClusterProtocol protocol2){
    Args.checkForNull(protocol1,protocol2);
    if(protocol1.getType()!=protocol2.getType()) return false;
    
    switch (protocol1.getType()) {
    case TCP://compare TCP port
      if(protocol1.getTCPClusterPort()!=protocol2.getTCPClusterPort()) return false;
      break;

    case UDP_MULTICAST://compare multicast address and port
      if(!Objects.equals(protocol1.getUDPMcastAddress(),protocol2.getUDPMcastAddress())) return false;
      if(protocol1.getUDPMcastPort()!=protocol2.getUDPMcastPort()) return false;
      break;

    default:
      return false;
    }
    
    return true;
  }
  
  /**
   * Deletes a cluster from the config store: removes its server machines (stopping them), the service references to the cluster and the cluster itself.
   * Clears the SOAP cache and reinitializes REST.
   * @param clusterName
   * @throws AdminException
   */
  public void deleteCluster(String clusterName) throws AdminException{
    Args.checkForNull(clusterName);
    try{
      configStore.acquireClusterLock(clusterName,lockTimeoutMillis);
      
      //the cluster may have machines on it
      //remove the cluster and the associated machines, service and cluster references
      Cluster cluster=getExistingCluster(clusterName);
 
      removeServerMachines(cluster.getClusterInfo().getClusterName(),cluster.getMachines());
      SiteManager.getInstance().getServiceManager().removeClusterReferences(clusterName);
      configStore.removeCluster(clusterName);
      
      //clear SOAP and REST cache and trigger refresh
      SoapConfigManager.clearSoapCache();
      RestConfigManager.reinitializeRest();
      
      logger.log(Level.INFO, AgsadminLogCode.CLUSTER_DELETE_SUCCEEDED.params(clusterName));
      
  }catch (AdminException e) {;
  logger.log(Level.SEVERE, AgsadminLogCode.CLUSTER_DELETE_FAILED.params(clusterName), e);
  throw e;
  } catch (Exception e) {
    logger.log(Level.SEVERE, AgsadminLogCode.CLUSTER_DELETE_FAILED.params(clusterName),e);
    throw new AdminException(AgsadminLogCode.CLUSTER_DELETE_FAILED.params(clusterName),e);
  }finally{
    if(configStore!=null && clusterName!=null){ 
      configStore.releaseClusterLock(clusterName);
    }
  }
  }
  
  /**
   * Returns the default cluster, with protocol information and machine members.  The default cluster isn't explicitly persisted to the config store.  
   * Its members are the registered server machines that don't belong to any cluster; its protocol is a validated default protocol.
   * @return Default cluster
   * @throws AdminException
   */
  public Cluster getDefaultCluster() throws AdminException{
    try {
      //look for server machines not assigned to any cluster
      Cluster defaultCluster=new Cluster(new ClusterInfo(""));
      HashSet<String> allMachines=new HashSet<String>();
      ServerMachine[] allRegisteredMachines=SiteManager.getInstance().getServerMachineManager().getAllServerMachines();
      for(ServerMachine machine:allRegisteredMachines){
        allMachines.add(machine.getMachineName());
      }
      HashSet<String> allClusteredMachines=new HashSet<String>();
      Cluster[] allClusters=getAllClusters();
      for(Cluster cluster:allClusters){
        allClusteredMachines.addAll(Arrays.asList(cluster.getMachines()));
      }
        for(String machine:allMachines){
          boolean isPresent=false;
          for(String clusteredMachine:allClusteredMachines){
            if(machine.equals(clusteredMachine)){
              isPresent=true;
              break;
            }
          }
          if(!isPresent){defaultCluster.addMachine(machine);}
        }
        
        ClusterProtocol protocol=validate(null,null);
        defaultCluster.getClusterInfo().setProtocol(protocol);
        return defaultCluster;
    }catch (AdminException e) {
      logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_GET_DEFAULT_CLUSTER,e);
      throw e;
    }catch (Exception e) {;
    logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_GET_DEFAULT_CLUSTER,e);
    throw new AdminException(AgsadminLogCode.FAILED_TO_GET_DEFAULT_CLUSTER,e);
    }  
  }
  
  /**
   * Returns the cluster with the specified name from the config store.
   * @param clusterName
   * @return cluster object
   * @throws AdminException
   */
  public Cluster getCluster(String clusterName) throws AdminException{
    Args.checkForNull(clusterName);
    try {
      return configStore.getCluster(clusterName);
    }catch (AdminException e) {
      logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATION.params(clusterName),e);
      throw e;
    } catch (Exception e) {
      logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATION.params(clusterName),e);
      throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATION.params(clusterName),e);
    }
  }
  
  /**
   * Returns the all cluster objects present in the site
   * @throws AdminException
   */
  public Cluster[] getAllClusters() throws AdminException{
    try {
      return configStore.getAllClusters();
    }catch (AdminException e) {
      logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATIONS,e);
      throw e;
    } catch (Exception e) {
      logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATIONS,e);
      throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATIONS,e);
    }
  }
  
  
  /**
   * Returns a cluster object to which the specified machine belongs or null if machine is not part of any cluster.
   * @param machineName
   * @return
   * @throws AdminException
   */
  public Cluster getClusterForMachine(String machineName) throws AdminException{
    Args.checkForNull(machineName);
    try {
      return configStore.getClusterForMachine(machineName);
    }catch (AdminException e) {
      logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATION.params(machineName),e);
      throw e;
    } catch (Exception e) {
      logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATION.params(machineName),e);
      throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATION.params(machineName),e);
    }
  }
  
  /**
   * Submits an asynchronous job which adds the specified machines to the specified cluster.
   * @param clusterName
   * @param machineNames
   * @return id of the submitted job
   * @throws AdminException
   */
  public String addServerMachinesAsync(String clusterName,String[] machineNames) throws AdminException{
    try {
      AsyncJobsManager asyncJobsManager=SiteManager.getInstance().getAsyncJobsManager();
      String jobName = stringTable[11];
      Method operation = getClass().getMethod(stringTable[10],String.class,String[].class,boolean.class,boolean.class);
      return asyncJobsManager.submitOperation(jobName,this,operation,clusterName, machineNames, true, false);

    }catch (AdminException e) {;
    logger.log(Level.SEVERE, AgsadminLogCode.MACHINE_ADD_TO_CLUSTER_FAILED.params(clusterName));
    throw e;
    } catch (Exception e) {
      logger.log(Level.SEVERE, AgsadminLogCode.MACHINE_ADD_TO_CLUSTER_FAILED.params(clusterName),e);
      throw new AdminException(AgsadminLogCode.MACHINE_ADD_TO_CLUSTER_FAILED.params(clusterName),e);
    }  
  }
  
  public void addServerMachines(String clusterName,String[] machineNames,boolean viaCommandLineTool) throws AdminException{
    addServerMachines(clusterName,machineNames,true,viaCommandLineTool);
  }
  
  public void addServerMachinesEx(String clusterName,String[] machineNames,boolean deploy) throws AdminException{
    addServerMachines(clusterName,machineNames,deploy,false);
  }
  
  /**
   * Adds the specified machines to the cluster and starts the machines that are reachable.
   * @param clusterName
   * @param machineNames
   * @param deployServices
   * @param viaCommandLineTool
   * @throws AdminException
   */
  @WritesAsyncMessages
  public void addServerMachines(String clusterName,String[] machineNames,boolean deployServices,boolean viaCommandLineTool) throws AdminException{
    Args.checkForNull(clusterName, machineNames);
    if(machineNames.length==0) return;
    List<String> validMachines=new ArrayList<String>();
    try {
      if(AsyncJobsManager.isJobAsync()){
        if(!AsyncJobsManager.isJobCancelled(true)){
          AsyncJobsManager.writeAsyncJobTotalStepCount(2);
          AsyncJobsManager.incrementAsyncJobStepCount();
        }
      }
      
      for(String machineName:machineNames){
        configStore.acquireClusterMachineLock(clusterName, machineName,lockTimeoutMillis);
      }
      Cluster cluster=getExistingCluster(clusterName);
      ServerMachineManager machineManager=SiteManager.getInstance().getServerMachineManager(); 
      String reachabilityFailureMessages="";
      int nFailures=0;
      List<String> validMachinesForAsync=new ArrayList<String>();
      for(String machineName:machineNames){
        if(AsyncJobsManager.isJobAsync()){
          if(!AsyncJobsManager.isJobCancelled(true)){
            AsyncJobsManager.writeAsyncJobMessage(AgsadminLogCode.MC_VAL_ASYNC_MSG.params(machineName).message());
          }
        }
        
        if(cluster.hasMachine(machineName)){
          continue;
        }
        //the machine must not already belong to some other cluster
        Cluster otherCluster=getClusterForMachine(machineName);
        if(null != otherCluster){
          throw new AdminException(AgsadminLogCode.MACHINE_IN_EXISTING_CLUSTER.params(machineName).message());
        }
        
        //the machine must be registered with the site
        ServerMachine machine=machineManager.getServerMachine(machineName);
        if(machine == null){
          throw new AdminException(AgsadminLogCode.UNREGISTERED_MACHINE.params(machineName).message());
        }
        if(machineManager.isAdminReachable(machine)){
          //store cluster machine to configStore
          configStore.putClusterMachine(cluster.getClusterInfo().getClusterName(), machine.getMachineName());
          validMachines.add(machine.getMachineName());
          validMachinesForAsync.add(machine.getMachineName());
          
                
        //else validMachines does not contain this machine
        }else{
          nFailures++;
          String reachabilityProblem=AgsadminLogCode.UNREADABLE_MACHINE.params(machineName).message();
          reachabilityFailureMessages=reachabilityFailureMessages+reachabilityProblem;
        }
        Map<String,String> parameterMap=new HashMap<String,String>();
        parameterMap.put(stringTable[14], machineName);
        parameterMap.put(stringTable[15],clusterName);
        NotificationsUtil.notify(Notifications.MACHINE_ADDED_TO_CLUSTER, parameterMap);
      }
      
      if(validMachinesForAsync.size() == 0){
        if(nFailures>0){//we have machine reachable problems
          throw new AdminException(reachabilityFailureMessages);
        }
        return;
      }
      
      if(AsyncJobsManager.isJobAsync()){
        if(!AsyncJobsManager.isJobCancelled(true)){
          AsyncJobsManager.incrementAsyncJobStepCount();
        }
      }
      
      //Start server machines on the cluster
      if(validMachinesForAsync.size() == 1){
        machineManager.startServerMachine(validMachinesForAsync.get(0),deployServices, viaCommandLineTool);
      }else{
        machineManager.startServerMachines(validMachinesForAsync.toArray(new String[0]),deployServices,startTimeout,TimeUnit.MINUTES,viaCommandLineTool);
      }
      
      if(nFailures>0){//we have machine reachable problems
        throw new AdminException(reachabilityFailureMessages);
      }
      
      //clear SOAP and REST cache and trigger refresh
      SoapConfigManager.clearSoapCache();
      RestConfigManager.reinitializeRest();
      logger.log(Level.INFO, AgsadminLogCode.MACHINES_ADDED_TO_CLUSTER.params(clusterName));
    }catch (AdminException e) {
      removeClusterMachines(clusterName, validMachines);//Remove valid machines since all machines are not valid
      logger.log(Level.SEVERE, AgsadminLogCode.MACHINE_ADD_TO_CLUSTER_FAILED.params(clusterName));
      throw e;
    } catch (Exception e) {
      removeClusterMachines(clusterName, validMachines);//Remove valid machines since all machines are not valid
      if(e instanceof AsyncJobCancelledException){
        AsyncJobsManager.setAsyncJobStatus(AsyncJobStatus.CANCELLING);
      }
      logger.log(Level.SEVERE, AgsadminLogCode.MACHINE_ADD_TO_CLUSTER_FAILED.params(clusterName),e);
      throw new AdminException(AgsadminLogCode.MACHINE_ADD_TO_CLUSTER_FAILED.params(clusterName),e);
    }finally{
      if(configStore!=null && clusterName!=null){
        for(String machineName:machineNames){ 
          configStore.releaseClusterMachineLock(clusterName,machineName);
        }
      }  
    }
  }

  /**
   * Removes the machines as cluster members
   * @param clusterName
   * @param machines
   */
  private void removeClusterMachines(String clusterName,List<String> machines){
    for(String machine:machines){
      try {
        configStore.removeClusterMachine(clusterName,machine);
      } catch (Exception e) {
       logger.debug(stringTable[1]+machine+stringTable[2]+clusterName+stringTable[0]);
       logger.debug(e);
      }
    }
  }
  
  /**
   * Remove the servers machines from the cluster
   * @param clusterName
   * @param machineNames
   * @throws AdminException
   */
  public void removeServerMachines(String clusterName,String[] machineNames) throws AdminException{
    Args.checkForNull(clusterName, machineNames);
    //get the cluster info from the configStore
    ArrayList<String> machineNamesList=new ArrayList<String>();
    try{
      if(machineNames.length==0) return;
      
      Cluster cluster=getExistingCluster(clusterName);//check if cluster exists
      for(String machineName:machineNames){
        configStore.acquireClusterMachineLock(clusterName, machineName,lockTimeoutMillis);
      }
      
      ServerMachineManager machineManager=SiteManager.getInstance().getServerMachineManager();
      for(String machineName:machineNames){
        boolean isMachineInCluster=false;
        for(String clusterMachineName:cluster.getMachines()){ //check if machineName is part of the cluster
          if(clusterMachineName.equals(machineName)) isMachineInCluster=true;
        }
        if(!isMachineInCluster) throw new AdminException(AgsadminLogCode.SERVER_MACHINE_NONLOCAL.params(machineName,clusterName).message());//cluster doesn't have machine
        
        configStore.removeClusterMachine(cluster.getClusterInfo().getClusterName(), machineName);
        machineNamesList.add(machineName);
        Map<String,String> parameterMap=new HashMap<String,String>();
        parameterMap.put(stringTable[9], machineName);
        parameterMap.put(stringTable[8], clusterName);
        NotificationsUtil.notify(Notifications.MACHINE_REMOVED_FROM_CLUSTER, parameterMap);
      }
      
      //stop the removed machines
      if(machineNamesList.size() == 1){
        machineManager.stopServerMachine(machineNamesList.get(0),true);
      }else{
        machineManager.stopServerMachines(machineNamesList.toArray(new String[0]),true,stopTimeout,TimeUnit.MINUTES);
      }

      //clear SOAP and REST cache and trigger refresh
      SoapConfigManager.clearSoapCache();
      RestConfigManager.reinitializeRest();
    }catch (AdminException e) {;
      logger.log(Level.SEVERE, AgsadminLogCode.REMOVING_MACHINE_FROM_CLUSTER_FAILED.params(clusterName),e);
      throw e;
    } catch (Exception e) {
      logger.log(Level.SEVERE, AgsadminLogCode.REMOVING_MACHINE_FROM_CLUSTER_FAILED.params(clusterName),e);
      throw new AdminException(AgsadminLogCode.REMOVING_MACHINE_FROM_CLUSTER_FAILED.params(clusterName),e);
    }finally{
      if(configStore!=null && clusterName!=null){
        for (String machineName:machineNames){
          configStore.releaseClusterMachineLock(clusterName,machineName);
        }
      }  
    }
  }
  
  /**
   * Return a mapping between cluster names and the EJB lookup properties of their machines
   * @return
   * @throws AdminException 
   */
  public Map<String,Properties> getClusterLookupInfos() throws AdminException{
    try {
      ServerMachineManager machineManager=SiteManager.getInstance().getServerMachineManager();
      AppServer appServer=AppServer.getInstance();
      Map<String,Properties> clusterLookupInfo=new HashMap<String,Properties>();
      Cluster[] clusters=configStore.getAllClusters();
      for(Cluster cluster:clusters){
        String[] machineNames=cluster.getMachines();
        List<ServerMachineConfig> machineConfigs=new ArrayList<ServerMachineConfig>();
        for(String machineName:machineNames){
          machineConfigs.add(machineManager.getServerMachineConfig(machineName));
        }
        
        Properties lookupProperties=appServer.getEJBLookupProperties(cluster,machineConfigs);
        clusterLookupInfo.put(cluster.getClusterInfo().getClusterName(),lookupProperties);
      }
      return clusterLookupInfo;
    }catch (AdminException e) {
      logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_LOOKUP_INFO,e);
      throw e;
    } catch (Exception e) {
      logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_LOOKUP_INFO,e);
      throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_LOOKUP_INFO,e);
    }
  }

  /**
   * Applies the specified cluster protocol to the appserver on the local machine
   * @param cluster
   * @throws AdminException
   */
  public void applyClusterProtocolLocal(Cluster cluster) throws AdminException{
    Args.checkForNull(cluster);
    Args.checkForNull(cluster.getClusterInfo().getProtocol());
    boolean isLocalMachineLocked=false;
    String localHostname=null;
    try{
      localHostname=IPUtil.getFQLocalHost();

      //remove the references to the machines which have no config in the config store
      String[] machineNames=cluster.getMachines();
      ArrayList<ServerMachineConfig> serverMachineConfigs=new ArrayList<ServerMachineConfig>();
      for (int i=0;i<machineNames.length;i++){
        ServerMachineConfig serverMachineConfig=configStore.getServerMachineConfig(machineNames[i]);
        if(serverMachineConfig==null){
          this.removeServerMachineReference(machineNames[i]);
        }else{
          serverMachineConfigs.add(serverMachineConfig);
        }
      }
      
      //lock the local machine unless the site is read only and copied locally
      if(!SiteManager.getInstance().isSiteReadOnlyAndCopyLocal()){
        configStore.acquireServerMachineLock(localHostname,lockTimeoutMillis);
        isLocalMachineLocked=true;
      }
      
      AppServer.getInstance().joinCluster(cluster,serverMachineConfigs.toArray(new ServerMachineConfig[0]),clusterConfigKey,sitePassword);
      
      
    } catch (AdminException e) {
      logger.log(Level.SEVERE, AgsadminLogCode.CLUSTER_PROTOCOL_APPLY_FAILED.params(cluster.getClusterInfo().getClusterName()),e);
      throw e;
    } catch (Exception e) {
      LogCode logCode=AgsadminLogCode.CLUSTER_PROTOCOL_APPLY_FAILED.params(cluster.getClusterInfo().getClusterName());
      logger.log(Level.SEVERE,logCode,e);
      throw new AdminException(logCode,e);
    }finally {
      if(isLocalMachineLocked && configStore!=null && localHostname!=null){
        configStore.releaseServerMachineLock(localHostname);
      }
    }
    
  }
  
  /**
   * Removes the machine from the cluster it belongs to, if any
   * @param machineName
   * @throws AdminException
   */
  public void removeServerMachineReference(String machineName) throws AdminException{
    Args.checkForNull(machineName);
    try{
      Cluster cluster=this.getClusterForMachine(machineName);
      if(cluster == null){
        return;
      }
      configStore.removeClusterMachine(cluster.getClusterInfo().getClusterName(), machineName);
      logger.log(Level.INFO, AgsadminLogCode.MACHINE_REMOVED_FROM_CLUSTER.params(machineName));
    }catch (AdminException e) {;
    logger.log(Level.SEVERE, AgsadminLogCode.REMOVING_MACHINE_FROM_CLUSTER_FAILED.params(machineName),e);
    throw e;
    } catch (Exception e) {
      LogCode logCode=AgsadminLogCode.REMOVING_MACHINE_FROM_CLUSTER_FAILED.params(machineName);
      logger.log(Level.SEVERE, logCode,e);
      throw new AdminException(logCode,e);
    }
  }
  
 

  public void refresh() throws AdminException {
    try{
      Cluster[] clusters=configStore.getAllClusters();
      for(Cluster cluster:clusters){
        registerCluster(cluster,false);
      }
    }catch (AdminException e) {
      logger.debug(e.getLocalizedMessage());
      throw e;
    } catch (Exception e) {
      logger.debug(e.getLocalizedMessage());
      throw new AdminException(e);
    }
    
  }
  
  /**
   * Register the cluster with the site: store its info and machines in the config store, start it,
   * clear the SOAP cache and reinitialize REST.
   * @param cluster
   * @param clean true for a new cluster: it must not exist yet, its machines must not belong to another cluster and its protocol is validated
   * @throws Exception
   */
  private void registerCluster(Cluster cluster,boolean clean) throws Exception{
    Args.checkForNull(cluster);
    try {
      //At time of creation, ensure that the machines are registered with the site and aren't already within another cluster
      if(clean && configStore.existsCluster(cluster.getClusterInfo().getClusterName())){
        String message=AgsadminLogCode.CLUSTER_ALREADY_EXISTS.params(cluster.getClusterInfo().getClusterName()).message();
        logger.log(Level.SEVERE, AgsadminLogCode.CLUSTER_ALREADY_EXISTS.params(cluster.getClusterInfo().getClusterName()));
        throw new Exception(message);
      }
      configStore.acquireClusterLock(cluster.getClusterInfo().getClusterName(), lockTimeoutMillis);
      String[] machines=cluster.getMachines();
      ServerMachineManager machineManager=SiteManager.getInstance().getServerMachineManager();
      for(String machine:machines){
        ServerMachine serverMachine=machineManager.getServerMachine(machine);
        if(serverMachine==null){
          String message=AgsadminLogCode.UNREGISTERED_MACHINE_ADDED.params(machine).message();
          logger.debug(message);
          throw new Exception(message);
        }else{
          if(clean && null != getClusterForMachine(machine)){
           String message=AgsadminLogCode.MACHINE_IN_EXISTING_CLUSTER.params(machine).message();
           logger.debug(message);
           throw new Exception(message);
          }
        }
      }
      
      ClusterProtocol protocol=null;
      if(clean){//when called for a newly built cluster object, validate 
        protocol=validate(cluster.getClusterInfo().getProtocol(),null);
      }else{
        protocol=cluster.getClusterInfo().getProtocol();
      }
      cluster.getClusterInfo().setProtocol(protocol);

      configStore.putClusterInfo(cluster.getClusterInfo());
      
      //add the machines to the cluster
      for(String machine:cluster.getMachines()){
        configStore.putClusterMachine(cluster.getClusterInfo().getClusterName(), machine);
      }
      
      //start the cluster
      startCluster(cluster.getClusterInfo().getClusterName());
      
      //clear SOAP and REST cache and trigger refresh
      SoapConfigManager.clearSoapCache();
      RestConfigManager.reinitializeRest();
      
    } catch (AdminException e){
      throw e;
    } catch (Exception e) {
      throw new AdminException(e);
    }finally{
      if(configStore!=null && cluster.getClusterInfo().getClusterName()!=null){
        configStore.releaseClusterLock(cluster.getClusterInfo().getClusterName());
        
      }
      
    }
  }
  
  /**
   * Apply the cluster protocol to each machine in the specified machines array.  If the machines array is null, apply it to each machine in the cluster.
   * Failures caused by an IOException (machine not reachable) are ignored.
   * @param cluster
   * @param machines
   * @throws Exception
   */
  private void applyProtocolToMachines(Cluster cluster,String[] machines) throws Exception{
    if(machines==null){
      machines=cluster.getMachines();
    }
    if(machines.length==0) return;
    String adminToken=AdminTokenUtil.generateAdminToken(configStore);
    List<Callable<Void>> applyProtocolTasks=new ArrayList<Callable<Void>>();
    for(String machine:machines){
      applyProtocolTasks.add(new ApplyProtocolTask(machine,cluster,adminToken));
    }
    List<Future<Void>> futures=CallableUtil.execute(applyProtocolTasks,startTimeout,TimeUnit.MINUTES);
    for (Future<Void> future : futures) {
      try {
        future.get();
      } catch (Exception e) {
        if(!ExceptionUtil.contains(e,IOException.class)){//Could not connect to the machine; such failures are ignored
          throw new AdminException(AgsadminLogCode.APPLY_PROTOCOL_FAIL.message(),e);
        }
      }
    }
 
    
  }

  
  /**
   * Ensure that any port required for communication within the cluster is available.
   * If the new and old protocols are equal, the new protocol is returned.  If the new protocol is null, the old protocol is returned;
   * if both are null, the default protocol is used.
   * A missing port defaults to one above the highest port in use in the site, or 4000 if no port is in use.
   * For TCP, the port must not be in use unless it is the old port.  For UDP multicast, the specified port and address must not be in use unless
   * they are the old ones; if the port or address isn't specified, a free multicast address and a port between the default port and 65535 are picked.
   * @param newProtocol specified protocol or null
   * @param oldProtocol, old protocol or null
   * @throws Exception
   */
  public ClusterProtocol validate(ClusterProtocol newProtocol,ClusterProtocol oldProtocol) throws Exception{
    
    //quit if the new proto and old proto are equivalent
    if(newProtocol!=null && oldProtocol!=null && protocolsEqual(newProtocol,oldProtocol)){//the protocols are equivalent
      return newProtocol;

    }
    
    //if new protocol is null, old protocol is considered as new protocol; if old protocol is null, default protocol is considered
    if(newProtocol==null){
      if(oldProtocol==null){
        newProtocol=new ClusterProtocol(defaultProtocolType);//revert to default protocol
      }else{ 
        return oldProtocol;//use old protocol
      }
    }
     //there is a new protocol, and it doesn't match the old protocol   
       
      HashSet<Integer> usedPorts=new HashSet<Integer>();
      HashSet<String> usedMulticastAddresses=new HashSet<String>();
      collectUsedPorts(usedPorts,usedMulticastAddresses);

      Integer[] usedPortsArray=usedPorts.toArray(new Integer[0]);
      Arrays.sort(usedPortsArray);
      int defaultNewPort=4000;
      if(usedPortsArray.length!=0){
        defaultNewPort=usedPortsArray[usedPortsArray.length - 1] + 1;//may not be available on all machines
      }

      switch(newProtocol.getType()){
      case TCP:// validate port
        //a custom port doesn't have to be specified by user.  if not specified, the port will be -1
        if(newProtocol.getTCPClusterPort()==-1){
          newProtocol.setTCPClusterPort(defaultNewPort);
        }
        //the port must not be in use on the site unless it matches the old port
        if(!usedPorts.contains(newProtocol.getTCPClusterPort())){
          return newProtocol;
        }else  if (null != oldProtocol && oldProtocol.getTCPClusterPort() == newProtocol.getTCPClusterPort()){
          //port is the old port
          return newProtocol;
        }else{
          throw new Exception(AgsadminLogCode.TCP_PORT_IN_USE.params(newProtocol.getTCPClusterPort()).message());  
        }

      case UDP_MULTICAST://validate multicast port and address
        //multicast port tests
        if((newProtocol.getUDPMcastPort()!=-1) && usedPorts.contains(newProtocol.getUDPMcastPort())){
          if(null != oldProtocol && oldProtocol.getUDPMcastPort() == newProtocol.getUDPMcastPort()){
            //nothing to do
          }else{
            throw new Exception(AgsadminLogCode.UDP_PORT_IN_USE.params(newProtocol.getUDPMcastPort()).message());
          }
        }
        //multicast address test
        if((newProtocol.getUDPMcastAddress()!=null) && usedMulticastAddresses.contains(newProtocol.getUDPMcastAddress())){
          if(null != oldProtocol && oldProtocol.getUDPMcastAddress().equalsIgnoreCase(newProtocol.getUDPMcastAddress())){
            //nothing to do
          }else{
            throw new Exception(AgsadminLogCode.UDP_ADDR_IN_USE.params(newProtocol.getUDPMcastAddress()).message());
          }
        }
        //multicast address-port test
        if((newProtocol.getUDPMcastPort()!=-1) && (newProtocol.getUDPMcastAddress()!=null)){
          if(IPUtil.isMulticastIPInUse(newProtocol.getUDPMcastAddress(), newProtocol.getUDPMcastPort())){
            throw new Exception(AgsadminLogCode.MCAST_ADDR_PORT_IN_USE.message());
          }else{
            return newProtocol;
          }
        }
        
        //pick the first multicast address not used in the site
        String defaultAddress=stringTable[12];
        String nextMcastIP=defaultAddress;
        while(usedMulticastAddresses.contains(nextMcastIP)){
          nextMcastIP=IPUtil.getNextIP(nextMcastIP, stringTable[13]);
        }
        for(int defaultPort=defaultNewPort;defaultPort<=65535;defaultPort++){
          if(!IPUtil.isMulticastIPInUse(nextMcastIP,defaultPort)){
            newProtocol.setUDPMcastAddress(nextMcastIP);
            newProtocol.setUDPMcastPort(defaultPort);
            return newProtocol;
          }
        }
        throw new Exception(AgsadminLogCode.VALID_PROTOCOL_NOT_FOUND.message());
        
      default:
        break;
        
      }
    
    throw new Exception(AgsadminLogCode.VALID_PROTOCOL_NOT_FOUND.message());
  }
  
  /**
   * Collect all the ports and addresses that are in use on all the server machines and by all the clusters of the site
   * @param ports
   * @param mCastAddresses
   * @throws Exception
   */
  private void collectUsedPorts(Set<Integer> ports,Set<String> mCastAddresses) throws Exception{
    Args.checkForNull(ports,mCastAddresses);
    //collect ports that may be in use
    for(ServerMachine machine:configStore.getAllServerMachines()){
      String hostName=machine.getMachineName();
      Collection<Integer> machinePorts=configStore.getServerMachineConfig(hostName).getAllPorts().values();
      ports.addAll(machinePorts);
    }
    for(Cluster cluster:configStore.getAllClusters()){
      ClusterProtocol protocol=cluster.getClusterInfo().getProtocol();
      switch (protocol.getType()) {
      case TCP:
        ports.add(protocol.getTCPClusterPort());
        break;
      case UDP_MULTICAST:
        ports.add(protocol.getUDPMcastPort());
        mCastAddresses.add(protocol.getUDPMcastAddress());
        break;
      default:
        break;
      }
    }
    
  }
  
  /**
   * Return the cluster object from the config store. Raise exception if it doesnot exist
   * @param clusterName
   * @return
   * @throws AdminException
   */
  private Cluster getExistingCluster(String clusterName) throws AdminException{
    Cluster cluster=configStore.getCluster(clusterName);
    if(cluster==null){
      throw new AdminException(AgsadminLogCode.CLUSTER_DOES_NOT_EXIST.params(clusterName).message());
    }
    return cluster;
  }
  
  /**
   * Returns the cluster info for the specified cluster. Raise exception if it doesnot exist
   * @param clusterName
   * @return
   * @throws AdminException
   */
  public ClusterInfo getClusterInfo(String clusterName) throws AdminException{
    ClusterInfo clusterInfo=configStore.getClusterInfo(clusterName);
    if(clusterInfo==null){
      throw new AdminException(AgsadminLogCode.CLUSTER_DOES_NOT_EXIST.params(clusterName).message());
    }
    return clusterInfo;
  }
  
  //Applies the cluster protocol to a machine
  private class ApplyProtocolTask implements Callable<Void>{
    
    private String machineName=null;
    private Cluster cluster=null;
    private String adminToken=null;
    private static final String errorPrefix=decode("",12,7,9,124,19);
    
    public ApplyProtocolTask(String machineName,Cluster cluster,String adminToken){
      Args.checkForNull(machineName,cluster,adminToken);
      this.machineName=machineName;
      this.cluster=cluster;
      this.adminToken=adminToken;
    }
    
    //apply the protocol locally or through the admin client of the remote machine
    @Override
    public Void call() throws Exception {
      try {
        if(IPUtil.isLocalHost(machineName)){
          applyClusterProtocolLocal(cluster);
          return null;
        }
        
        ServerMachineManager machineManager=SiteManager.getInstance().getServerMachineManager(); 
        ServerMachine machine=machineManager.getServerMachine(machineName);
        if(machine == null){
          throw new AdminException(AgsadminLogCode.MACHINE_UNREGISTERED_WITH_SITE.params(machineName).message());
        }
        
        AdminClient adminClient=new AdminClient(machine.getAdminURL(),adminToken);
        try {
          adminClient.applyClusterProtocolLocal(cluster);
        } catch (AdminClientException e) {
          //if the machine could not be reached, flag it for synchronization and log a warning
          if(ExceptionUtil.contains(e, IOException.class)){
            machineManager.setSynchronizeFlag(true,machine.getMachineName(),errorPrefix+e.getMessage());
            logger.log(Level.WARNING, AgsadminLogCode.NODE_UNREACHABLE_WARN.params(machine.getMachineName()));
          }
          throw e;
        }
      } catch (AdminClientException e) {
        throw e;
      }
      
      return null;
    } 
   
  }
  
  
  
  
  

}
