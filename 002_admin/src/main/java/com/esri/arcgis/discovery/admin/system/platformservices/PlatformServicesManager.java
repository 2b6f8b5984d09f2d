package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.CertificateManager;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Manages the configuration and lifecycle of platform services across the
 * machines of the site.
 * 
 */
public class PlatformServicesManager implements ResourceManager {
	
	private static class SingletonHolder {
		private static final PlatformServicesManager instance = new PlatformServicesManager();
	}
	
	public static PlatformServicesManager getInstance()
	{
		return SingletonHolder.instance;
	}

	SiteManager siteManager = null;
	private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), 
			PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
	
	public static final String PARAM_PLATFORM_SERVICES                      = "";
	public static final String PARAM_PLATFORM_SERVICES_SPARK_WORKERS        = "";
	public static final String PARAM_PLATFORM_SERVICES_SPARK_WEBUI_ADDRESS  = "";
	public static String sparkWebUIPassword = null;
	
	@Override
	public void initialize(ConfigStore configStore, SiteManager siteMgr)
			throws AdminException {
		siteManager = siteMgr;
		try { sparkWebUIPassword = CertificateManager.getKeystorePassword(); } catch (Exception e) { logger.debug(e); }
	}

	@Override
	public void refresh(ConfigStore configStore) throws AdminException
	{
		// Nothing to refresh; services are read from the config store on demand.
	}

	@Override
	public void cleanup() throws AdminException {
	}

	@Override
	public ConfigStore getConfigStore() {
		return siteManager.getConfigStore();
	}

	/**
	 * 
	 * @return List<PlatformService> : List of all platform services configured
	 * @throws AdminException
	 */
	public List<PlatformService> getServices() throws AdminException 
	{
		return siteManager.getConfigStore().getAllPlatformServices();
	}

	/**
	 * Retrieves service with the given id.
	 * 
	 * @param serviceId
	 * @return PlatformService : Service for which the ID is passed in.
	 * @throws AdminException
	 */
	public PlatformService getServiceById(String serviceId) throws AdminException 
	{
		return siteManager.getConfigStore().getPlatformService(serviceId);
	}
	
	/**
	 * 
	 * @return List<PlatformService> : List of all platform services of a specific type configured
	 * @throws AdminException
	 */
	public List<PlatformService> getServicesByType(PlatformServiceType type) throws AdminException {
		List<PlatformService> services = new ArrayList<PlatformService>();
		for( PlatformService service : getServices() ){
			if ( service.getType() == type){
				services.add(service);
			}
			if(loopBreakFlag) break;
		}
		return services;
	}	

	/**
	 * Returns configured and runtime status of the given platform service.
	 * 
	 * @param serviceId
	 * @return PlatformServiceStatus [containing State state]
	 * @throws AdminException
	 */
	public PlatformServiceStatus getServiceStatusById(String serviceId)	throws AdminException
	{
		PlatformServiceStatus psStatus = new PlatformServiceStatus();
		try
		{
			// Get configured state
			State confState = siteManager.getConfigStore().getPlatformServiceStatus(serviceId);
			psStatus.setConfiguredState(confState);
			
			// If platform service is started, check runtime state on all machines
			if (confState == State.STARTING || confState == State.STARTED)
			{
				// Get runtime state on current machine
				PlatformService ps = getServiceById(serviceId);
				State localState = ps.status();
				
				psStatus.setRtState(IPUtil.getFQLocalHost(), localState);
				
				// generate admin token
				String adminToken = AdminTokenUtil.generateAdminToken(siteManager.getConfigStore());
				
				// Get runtime state from other machines of the site
				ServerMachine[] servers = siteManager.getServerMachineManager().getAllServerMachines();
				for (ServerMachine server: servers) 
				{
					try 
					{
						if (!IPUtil.getFQLocalHost().equals(server.getMachineName()))
						{
							AdminClient ac = new AdminClient(server.getAdminURL(), adminToken);
							State serverState = ac.getPlatformServiceStatusLocal(ps.getId());
							
							psStatus.setRtState(server.getMachineName(), serverState);
						}
					} 
					catch (Exception e) 
					{
						logger.debug(strings[20] + server.getMachineName());
						psStatus.setRtState(server.getMachineName(), State.UNKNOWN);
					}
					if(loopBreakFlag) break;
				}
			}
		} 
		catch (Exception e) {
			logger.debug(strings[21] + serviceId);
			throw new AdminException(e);
		}
		
		return psStatus;
	}
	
	/**
	 * Returns status of the given platform service on local machine.
	 * 
	 * @param serviceId
	 * @return State : Returns runtime status of a platform service.
	 * @throws AdminException
	 */
	public State getServiceStatusByIdLocal(String serviceId)
			throws AdminException {
		PlatformService ps = getServiceById(serviceId);
		return ps.status();
	}

	/**
	 * Starts a platform service on ALL machines in the site.
	 * 
	 * @param serviceId
	 * @return PlatformServiceStatus : Configured and runtime state of the service on all machines
	 * @throws AdminException
	 */
	public PlatformServiceStatus startService(String serviceId)
			throws AdminException {
		PlatformServiceStatus psStatus = new PlatformServiceStatus();
		ConfigStore cs = siteManager.getConfigStore();
		PlatformService ps = cs.getPlatformService(serviceId);
		try {
			logger.debug(strings[29] + serviceId);
			
			// check if platform service is started
			PlatformServiceStatus status = getServiceStatusById(serviceId);
			if (status.getConfiguredState() == State.STARTED)
			{
				return status;
			}
			
			// Acquire site workflow lock
			cs.acquireSiteWorkflowLock(SiteManager._maxLockWaitTime);

			// Mark the platform service as starting
			cs.putPlatformServiceStatus(ps,
					State.STARTING);

			// start local instance of the platform service.
			State stateOnLocalMachine = ps.start();
			psStatus.setRtState(IPUtil.getFQLocalHost(), stateOnLocalMachine);
			String adminToken = AdminTokenUtil.generateAdminToken(siteManager.getConfigStore());
			//loop through each machine and start local instance of the platform service.
			ServerMachine[] servers = siteManager.getServerMachineManager().getAllServerMachines();
			for (ServerMachine server : servers) {
				try {
					// no need to start the platform service locally because we have already done that
					if (IPUtil.getFQLocalHost().equals(server.getMachineName())) {
						if(loopBreakFlag) break;
						continue;
					}
					
					logger.debug(strings[30] + serviceId + strings[27] + server);
					
					if (IPUtil.isValidHost(server.getMachineName()))
					{
						// Start platform service on remote machines by invoking 'local' method using admin api
						AdminClient ac = new AdminClient(server.getAdminURL(), adminToken);
						State stateOnRemoteMachine = ac.startPlatformServiceLocal(ps.getId());
	
						psStatus.setRtState(server.getMachineName(), stateOnRemoteMachine);
						if(!loopBreakFlag) continue;
					}
					logger.debug(strings[25] + server + 
							strings[28] + strings[31]);
					server.setSynchronize(true);	
				} catch (Exception e) {
					logger.debug(
							strings[26] + serviceId + 
							strings[23] + server);
					
					psStatus.setRtState(server.getMachineName(), State.UNKNOWN);
				}
				if(loopBreakFlag) break;
			}
			// We have issued start command to relevant platform services. Mark the state as started.
			siteManager.getConfigStore().putPlatformServiceStatus(ps,
					State.STARTED);
			
			psStatus.setConfiguredState(State.STARTED);
			if (loopBreakFlag) {
				return status;
			}
		} catch (Exception e) {
			// There was error starting the service. Mark the state as STOPPED
			siteManager.getConfigStore().putPlatformServiceStatus(ps,
					State.STOPPED);
			logger.debug(
					strings[24] + serviceId);
			logger.debug(e);
			throw new AdminException(e);
		} finally {
			// Release site workflow lock
			cs.releaseSiteWorkflowLock();
		}

		return psStatus;
	}

	/**
	 * Starts a platform service on LOCAL machine.
	 * 
	 * @param serviceId : ID of the platform service to be started on local machine.
	 * @return State : Runtime state of the platform service.
	 * @throws AdminException
	 */
	public State startServiceLocal(String serviceId) throws AdminException {
		State state = null;

		ConfigStore cs = siteManager.getConfigStore();
		
		try {
			PlatformService ps = cs.getPlatformService(serviceId);
			state = ps.start();
			return state;
		} catch (Exception e) {
			logger.debug(String.format(strings[22], 
					serviceId, IPUtil.getFQLocalHost()));
			logger.debug(e);
			throw new AdminException(e);
		}
	}

	public void resetService(String serviceId) throws Exception{
		try {
			PlatformService ps = siteManager.getConfigStore().getPlatformService(serviceId);
			if(ps == null || !ps.getProvider().equalsIgnoreCase(strings[16]))
				return;
			
			// stop the platform service
			stopService(serviceId);
			// Remove config
			SiteManager siteMgr = SiteManager.getInstance();
			ServerMachine[] servers = siteMgr.getServerMachineManager().getAllServerMachines();
			String adminToken = AdminTokenUtil.generateAdminToken(siteMgr.getConfigStore());
			for (ServerMachine server : servers) {
				// the local machine's ZooKeeper config is removed directly, other machines are reset through the admin API
				if(server.getMachineName().equalsIgnoreCase(IPUtil.getFQLocalHost())){
					ZooKeeper.removeZKBaseConfigDir();
					if(!loopBreakFlag) continue;
				}
				try{
					AdminClient ac = new AdminClient(server.getAdminURL(), adminToken);
					ac.resetPlatformServiceLocal(serviceId);
				}catch(AdminClientException e){
					logger.debug(strings[17] + server);
					logger.debug(e);
				}
				if(loopBreakFlag) break;
			}
			// restart the platform service
			startService(serviceId);
		} catch (Exception e) {
			logger.debug(e);
			if(e.getCause() instanceof NullPointerException){
				throw new AdminException(AgsadminLogCode.PLATFORM_SERVICE_NOT_FOUND.params(serviceId, IPUtil.getFQLocalHost()).message());
			}
			throw new AdminException(e);
		}
	}

	public JSONObject getServiceHealth(String serviceId) throws Exception {
		SiteManager siteMgr = SiteManager.getInstance();
		ServerMachine[] servers = siteMgr.getServerMachineManager().getAllServerMachines();
		String adminToken = AdminTokenUtil.generateAdminToken(siteMgr.getConfigStore());
		JSONObject healthByMachine = new JSONObject();
		for (ServerMachine server : servers) {
			// the local machine is queried directly, other machines through the admin API
			if(server.getMachineName().equalsIgnoreCase(IPUtil.getFQLocalHost())){
				try{
					JSONObject json = getServiceHealthLocal(serviceId);
					healthByMachine.put(server.getMachineName(), json);
					if(loopBreakFlag) break;
					continue;
				}catch(Exception e){ logger.debug(e); if(!loopBreakFlag) continue;}
			}
			try{
				AdminClient ac = new AdminClient(server.getAdminURL(), adminToken);
				JSONObject json = ac.getPlatformServiceHealthLocal(serviceId);
				healthByMachine.put(server.getMachineName(), json);
			}catch(Exception e){
				logger.debug(e);
			}
			if(loopBreakFlag) break;
		}
		return healthByMachine;
	}

	/**
	 * Returns health of the platform service running on local machine.
	 * 
	 * @param serviceId
	 * @return JSONObject : Health status of a local platform service.
	 * @throws AdminException
	 */
	public JSONObject getServiceHealthLocal(String serviceId) throws AdminException {
		PlatformService ps = siteManager.getConfigStore().getPlatformService(serviceId);
		if(ps != null && ps.getProvider().equalsIgnoreCase(strings[5])){
			try{
				String url = strings[1] + IPUtil.getFQLocalHost() + ":" + 8480 + strings[2];
				ArrayList parameters = new ArrayList();
				HashMap headers = new HashMap();
				headers.put(strings[4], strings[0] + StringUtil.encodeBase64(strings[7] + sparkWebUIPassword));
				
				JSONObject json = HttpUtil.getFromURL(url, parameters, headers);
				// remove an attribute from each entry of the returned array
				try{
					JSONArray array = json.getJSONArray(strings[3]);
					for(int i = 0; i < array.length(); i++){
						JSONObject jsonObject = array.getJSONObject(i);
						if(jsonObject.has(strings[6]))
							jsonObject.remove(strings[8]);
						if(loopBreakFlag) break;
					}
				}catch(JSONException e){
					logger.debug(e);
				}
				return json;
			}catch(Exception e){
				logger.debug(e);
			}
		}
		return new JSONObject();
	}
	
	/**
	 * Stop a service on ALL machines.
	 * 
	 * @param serviceId
	 * @return PlatformServiceStatus : Configured and runtime state of the service on all machines
	 * @throws AdminException
	 */
	public PlatformServiceStatus stopService(String serviceId)
			throws AdminException {
		PlatformServiceStatus psStatus = new PlatformServiceStatus();
		ConfigStore cs = siteManager.getConfigStore();
		PlatformService ps = siteManager.getConfigStore().getPlatformService(
				serviceId);
		try {
			logger.debug(strings[12] + serviceId);
			
			// Acquire Workflow Lock
			cs.acquireSiteWorkflowLock(SiteManager._maxLockWaitTime);

			// stop platform service instance locally
			siteManager.getConfigStore().putPlatformServiceStatus(ps, State.STOPPING);
			State stateOnLocalMachine = ps.stop();
			psStatus.setRtState(IPUtil.getFQLocalHost(), stateOnLocalMachine);
			
			String adminToken = AdminTokenUtil.generateAdminToken(siteManager.getConfigStore());
			//loop through each machine and stop local instance of the platform service.
			ServerMachine[] servers = siteManager.getServerMachineManager().getAllServerMachines();
			for (ServerMachine server : servers) {
				try {
					// no need to stop the platform service locally because we have already done that
					if (IPUtil.getFQLocalHost().equals(server.getMachineName())) {
						if(loopBreakFlag) break;
						continue;
					}
					if (IPUtil.isValidHost(server.getMachineName()))
					{
						// Stop platform service on remote machines by invoking 'local' method using admin api
						AdminClient ac = new AdminClient(server.getAdminURL(), adminToken);
						State stateOnRemoteMachine = ac.stopPlatformServiceLocal(ps
								.getId());
						
						psStatus.setRtState(server.getMachineName(), stateOnRemoteMachine);
						if(!loopBreakFlag) continue;
					}
					logger.debug(strings[11] + server + strings[10]
						+ strings[14]);
					server.setSynchronize(true);	
				} catch (Exception e) {
					logger.debug(
							strings[13] + serviceId);
					logger.debug(e);
					
					psStatus.setRtState(server.getMachineName(), State.UNKNOWN);
				}
				if(loopBreakFlag) break;
			}
			
			// We have issued stop command to relevant platform services. Mark the state as stopped.
			siteManager.getConfigStore().putPlatformServiceStatus(ps, State.STOPPED);
			psStatus.setConfiguredState(State.STOPPED);
		} catch (Exception e) {
			logger.debug(strings[15] + serviceId);
			logger.debug(e);
			siteManager.getConfigStore().putPlatformServiceStatus(ps, ps.status());
			throw new AdminException(e);
		} finally {
			cs.releaseSiteWorkflowLock();
		}
		
		if (SiteManager.loopBreakFlag) {
			loopBreakFlag = !loopBreakFlag;
		}

		return psStatus;
	}

	/**
	 * Stops a platform service on LOCAL machine.
	 * 
	 * @param serviceId : ID of the platform service to stop
	 * @return State : Runtime state of the platform service.
	 * @throws AdminException
	 */
	public State stopServiceLocal(String serviceId) throws AdminException {

		State state = null;

		ConfigStore cs = siteManager.getConfigStore();
		
		try {
			logger.debug(getClass().getSimpleName() + strings[18]);
			state = cs.getPlatformService(serviceId).stop();
			return state;
		} catch (Exception e) {
			logger.debug(String.format(strings[19],
					serviceId, IPUtil.getFQLocalHost()));
			logger.debug(e);
			throw new AdminException(e);
		}
	}
	
	public void stopAllServiceLocal() throws AdminException {
		try{
			for(PlatformService ps: getServices()){
				State psState = siteManager.getConfigStore().getPlatformServiceStatus(ps.getId());
				if(psState == State.STARTED)
					stopServiceLocal(ps.getId());
				if(loopBreakFlag) break;
			}
		}catch(Exception e){
			logger.debug(String.format(strings[9], IPUtil.getFQLocalHost()));
			throw new AdminException(e);
		}
	}	
	
	// When set, the machine and service loops stop after the current entry.
	public static boolean loopBreakFlag;
	private static final String[] strings;

	static {
		String[] encoded = new String[] {
				"\166\157\034\026\105\024", "\134\172\033\017\125\016\041\100", "\033\144\034\020\110\033", "\103\141\035\024\103\106\175", "\165\173\033\027\111\106\147\025\036\122\135\141\001", "\147\176\016\015\115", "\103\153\015\012\117\125\152\013\015\103\107\175", "\125\152\002\026\110\016",
				"\103\153\015\012\117\125\152\013\015\103\107\175", "", "", "", "", "", "", "",
				"\156\141\000\064\103\121\176\012\015", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "" };
		String[] decoded = new String[32];
		for (int index = 0; index < decoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			// each character is XOR-ed with a repeating five-value key; the first one is always processed
			int pos = 0;
			while (pos < chars.length) {
				char key;
				switch (pos % 5) {
				case 0:
					key = 52;
					break;
				case 1:
					key = 14;
					break;
				case 2:
					key = 111;
					break;
				case 3:
					key = 127;
					break;
				default:
					key = 38;
					break;
				}
				chars[pos] ^= key;
				pos++;
			}
			decoded[index] = new String(chars).intern();
		}
		strings = decoded;
		sparkWebUIPassword = null;
	}
}
