/*
 * Manages stored metric definitions and builds time-binned reports for them from collected
 * statistics. Metric create, update and delete go through the config store handed over in
 * initialize. Each write holds a per-name metric lock whose timeout comes from a property read at
 * construction. Statistics settings are read from the site config store and pushed to a list of
 * server machines (all registered ones by default): the local machine directly, the others through
 * an admin client. getMetricReport picks a time window and bin width from the metric, then merges
 * usage, instance and lifecycle data from the readers of a statistics store into one MetricReport.
 */
package com.esri.arcgis.discovery.admin.metric;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.logging.impl.LogServiceMXBean;
import com.esri.arcgis.discovery.statistics.Filter;
import com.esri.arcgis.discovery.statistics.StatConfig;
import com.esri.arcgis.discovery.statistics.StatType;
import com.esri.arcgis.discovery.statistics.StatisticsReader;
import com.esri.arcgis.discovery.statistics.StatisticsStore;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.CallableUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.TimeSpan;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The metric methods need initialize to have set configStore first; before that, their store calls
 * throw and surface as AdminException.
 */
public class MetricManager implements ResourceManager {
	
	/**
	 * The holder class is loaded only on the first getInstance call, so the shared instance is
	 * created lazily, after MetricManager's static block has filled V, which the constructor
	 * reads.
	 */
	private final static class InstanceHolder {
        private final static MetricManager instance = new MetricManager();
    }

	/**
	 * Set by initialize and used by every metric operation; null until then.
	 */
	private ConfigStore configStore = null;
	/**
	 * Its LogConfig also carries the statistics settings that getStatConfig falls back to and
	 * updateStatConfig rewrites.
	 */
	private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
                PathFinder.getDefaultStatsDir());
	private String sitePassword;
	/**
	 * Lock wait in milliseconds, passed to every acquireMetricLock call.
	 */
	private long lockTimeoutMillis = 0;
	private String propertyValue = null;

	public MetricManager() {
		// The property holds minutes, so a value of 5 gives 5 * 60 * 1000 = 300000 ms; a
		// non-numeric value makes Long.parseLong throw and construction fail.
		lockTimeoutMillis = Long.parseLong(AdminProperties.get(V[23])) * 60 * 1000;
		this.propertyValue = AdminProperties.get(V[22]);
	}
	@Override
	public void initialize(ConfigStore configStore, SiteManager siteManager) throws AdminException {
		// Rejects a null store before it replaces the current one.
		Args.checkForNull(new Object[] { configStore });
		this.configStore = configStore;
		// The site password is read once here and kept for the manager's lifetime.
		sitePassword = configStore.getSitePassword();
	}
	public static MetricManager getInstance() {
		return MetricManager.InstanceHolder.instance;
	}
	/**
	 * Does nothing, so a changed store is not picked up here; only initialize replaces
	 * configStore.
	 */
	@Override
	public void refresh(ConfigStore configStore) throws AdminException {

	}
	@Override
	public void cleanup() throws AdminException {
		try{

			// Each deletion takes and releases its own lock through deleteMetric; the first
			// failure stops the loop and leaves the remaining metrics in place.
			Metric[] allMetrics = this.configStore.getAllMetrics();
			Metric[] metrics;
			int count = (metrics = allMetrics).length;
			for (int index = 0; index < count; index++) {
				Metric metric = metrics[index];
				deleteMetric(metric.getMetricName());
			}
		}
		catch (AdminException adminException)
		{
			// deleteMetric has already logged its own failures at SEVERE; this adds a debug line
			// and rethrows unchanged.
			this.logger.debug(adminException.getLocalizedMessage());
			throw adminException;
		}
		catch (Exception exception) {
			this.logger.debug(exception.getLocalizedMessage());
			// Other exceptions, such as one from a null store, are wrapped so callers see only
			// AdminException.
			throw new AdminException(exception);
		}
	}
	public void deleteMetric(String metricName) throws AdminException {
		Args.checkForNull(new Object[] { metricName });
		try {


			// Waits up to lockTimeoutMillis for the per-name lock; the removal runs only once it
			// is held.
			this.configStore.acquireMetricLock(metricName, this.lockTimeoutMillis);

			configStore.removeMetric(metricName);

			this.logger.log(Level.INFO, AgsadminLogCode.METRIC_DELETE_SUCCEEDED.params(new Object[] { metricName }), new String[0]);
		} catch (AdminException e) {
			this.logger.log(Level.SEVERE, AgsadminLogCode.METRIC_DELETE_FAILED.params(new Object[] { metricName }), e);
			throw e;
		} catch (Exception e) {
			this.logger.log(Level.SEVERE, AgsadminLogCode.METRIC_DELETE_FAILED.params(new Object[] { metricName }), e);
			throw new AdminException(AgsadminLogCode.METRIC_DELETE_FAILED.params(new Object[] { metricName }), e);
		} finally {
			// Runs on every path, including a failed removal; without it the name would stay
			// locked for later saves and updates.
			if ((this.configStore != null) && (metricName != null)) {
				this.configStore.releaseMetricLock(metricName);
			}
		}
	}
	@Override
	public ConfigStore getConfigStore() {
		return configStore;
	}
	// get all the metrics
	public Metric[] getAllMetrics() throws AdminException{
		try
		{
			// Failures are logged under FAILED_TO_RETURN_CLUSTER_CONFIGURATIONS and rethrown, an
			// AdminException as is and any other wrapped.
			return this.configStore.getAllMetrics();
		}
		catch (AdminException adminException)
		{
			this.logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATIONS, adminException);
			throw adminException;
		}
		catch (Exception exception)
		{
			this.logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATIONS, exception);
			throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATIONS, exception);
		}
	}
	// add metric
	public void addMetric(Metric metric) throws AdminException{
		try
		{
			// Creation always passes isCreating as true, so an existing name is rejected rather
			// than overwritten.
			this.logger.log(Level.INFO, AgsadminLogCode.CREATING_METRIC.params(new Object[] { metric.getMetricName() }), new String[0]);
			saveMetric(metric, true);
			this.logger.log(Level.INFO, AgsadminLogCode.METRIC_CREATED.params(new Object[] { metric.getMetricName() }), new String[0]);
		}
		catch (Exception exception)
		{
			// Every failure, including the duplicate-name error and AdminExceptions from
			// saveMetric, is logged and rewrapped under METRIC_CREATION_FAILED with the metric's
			// name.
			LogCode logCode = AgsadminLogCode.METRIC_CREATION_FAILED.params(new Object[] { metric.getMetricName() });
			this.logger.log(Level.SEVERE, logCode, exception);
			throw new AdminException(logCode, exception);
		}
	}
	// save metric to config store
	private void saveMetric(Metric metric, boolean isCreating) throws Exception
	{
		// Writes the metric under its name while holding that name's lock; with isCreating false
		// an existing entry is simply replaced.
		Args.checkForNull(new Object[] { metric });
		try
		{

			// The duplicate check runs before the lock is taken and throws a plain Exception
			// carrying the message, which the catch below turns into an AdminException.
			if ((isCreating) && (this.configStore.existsMetric(metric.getMetricName())))
			{
				String message = AgsadminLogCode.METRIC_ALREADY_EXISTS.params(new Object[] { metric.getMetricName() }).message();
				this.logger.log(Level.SEVERE, AgsadminLogCode.METRIC_ALREADY_EXISTS.params(new Object[] { metric.getMetricName() }), new String[0]);
				throw new Exception(message);
			}
			this.configStore.acquireMetricLock(metric.getMetricName(), this.lockTimeoutMillis);
			this.configStore.putMetric(metric);
		} catch (AdminException e) {
			throw e;
		} catch (Exception e) {
			throw new AdminException(e);
		} finally {
			// Releases the lock on every path once the store exists.
			if ((this.configStore != null) && (metric.getMetricName() != null)) {
				this.configStore.releaseMetricLock(metric.getMetricName());
			}
		}
	}
	// get metric
	public Metric getMetric(String metricName) throws AdminException{
		Args.checkForNull(new Object[] { metricName });
		try
		{
			// The stored result is returned as is; only thrown failures are logged and wrapped.
			return this.configStore.getMetric(metricName);
		}
		catch (AdminException adminException)
		{
			this.logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_METRIC_CONFIGURATION.params(new Object[] { metricName }), adminException);
			throw adminException;
		}
		catch (Exception exception)
		{
			this.logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_METRIC_CONFIGURATION.params(new Object[] { metricName }), exception);
			throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_METRIC_CONFIGURATION.params(new Object[] { metricName }), exception);
		}
	}

	// return the metric from config store if exists throws exception otherwise
	private Metric getExistingMetric(String metricName) throws AdminException
	{
		Metric metric = configStore.getMetric(metricName);
		// getMetric may return null instead of throwing, so a missing metric is reported here.
		// The exception carries the message of AgsadminLogCode.METRIC_DOES_NOT_EXIST rather than the code.
		try {
			if(metric == null)
				throw new AdminException(AgsadminLogCode.METRIC_DOES_NOT_EXIST.params(new Object[] { metricName }).message());
			else
				return metric;
		} catch (AdminException e) {
			throw e;
		}
	}
	// Update the given metric
	// Parameters:
	//metric represents the metric to be updated with newMetric's fields
	//newMetric represents the new Metric configuration
	public void updateMetric(Metric metricToUpdate, Metric newMetric) throws AdminException
	{
		// Both names are read before the copy below, so oldMetricName keeps the stored name even
		// after setName overwrites it on metricToUpdate.
		String newMetricName = newMetric.getMetricName();
		String oldMetricName = metricToUpdate.getMetricName();
		try
		{
			// check for existing metric from configStore
			getExistingMetric(metricToUpdate.getMetricName());
			// a rename must not overwrite another metric
			if (!oldMetricName.equals(newMetricName) && this.configStore.existsMetric(newMetricName))
				throw new Exception(AgsadminLogCode.METRIC_ALREADY_EXISTS.params(new Object[] { newMetricName }).message());
			// metricToUpdate is changed in place; the caller's object ends up holding every copied
			// field of newMetric.
			metricToUpdate.setName(newMetricName);
			metricToUpdate.setSince(newMetric.getSince());
			metricToUpdate.setDateRange(newMetric.getDateFrom(), newMetric.getDateTo());
			metricToUpdate.setAggregationInterval(newMetric.getAggregationInterval());
			metricToUpdate.setMetadata(newMetric.getMetadata());
			metricToUpdate.setMetricQueries(newMetric.getMetricQueries());
			// update stored json anyway
			metricToUpdate.setJson(newMetric.getJson());

			// A rename locks both names, new first then old; for example renaming "a" to "b" locks
			// "b", then "a", writes "b", removes "a", and the finally releases both.
			this.configStore.acquireMetricLock(newMetricName, this.lockTimeoutMillis);
			if (!oldMetricName.equals(newMetricName))
				this.configStore.acquireMetricLock(oldMetricName, this.lockTimeoutMillis);
			// The new entry is written before the old one is removed, so a failure between the two
			// steps leaves both names stored rather than neither.
			this.configStore.putMetric(metricToUpdate);
			if (!oldMetricName.equals(newMetricName))
				this.configStore.removeMetric(oldMetricName);

			this.logger.log(Level.INFO, AgsadminLogCode.METRIC_EDIT_SUCCEEDED.params(new Object[] { newMetricName }), new String[0]);
		} catch (AdminException e) {
			this.logger.log(Level.SEVERE, AgsadminLogCode.METRIC_EDIT_FAILED.params(new Object[] { newMetricName }), e);
			throw e;
		} catch (Exception e) {
			this.logger.log(Level.SEVERE, AgsadminLogCode.METRIC_EDIT_FAILED.params(new Object[] { newMetricName }), e);
			throw new AdminException(AgsadminLogCode.METRIC_EDIT_FAILED.params(new Object[] { newMetricName }), e);
		} finally {
			// Releases mirror the acquisitions: one lock when the name is unchanged, two on a
			// rename.
			if ((this.configStore != null) && (newMetricName != null)) {
				this.configStore.releaseMetricLock(newMetricName);
				if (!newMetricName.equals(oldMetricName))
					this.configStore.releaseMetricLock(oldMetricName);
			}
		}
	}
	//get the statconfig
	public StatConfig getStatConfig()
	{
		// Starts with the logger's own settings, which are returned unchanged if the site store
		// cannot be read.
		StatConfig statConfig = this.logger.getConfig().getStatConfig();
		try
		{
			ConfigStore siteConfigStore = ConfigStoreFactory.getConfigStore();
			LogConfig logConfig = siteConfigStore.getLogConfig();
			statConfig = logConfig.getStatConfig();
			if (statConfig == null) {
				// A site log configuration with no statistics section yields defaults under the
				// default stats directory.
				statConfig = StatConfig.defaultStatConfig(PathFinder.getDefaultStatsDir());
			}
		}
		catch (Exception exception) {
			// Read failures are only logged at debug level; callers get the fallback value instead
			// of an exception.
			this.logger.debug(V[24] + exception.getLocalizedMessage());
		}
		return statConfig;
	}
	private ServerMachine[] getServerMachines() throws AdminException
	{
		// All machines registered with the site's server machine manager.
		return SiteManager.getInstance().getServerMachineManager().getAllServerMachines();
	}
	public void updateStatConfig(StatConfig newConfig) throws AdminException {
		// Targets every registered machine.
		updateStatConfig(Arrays.asList(getServerMachines()), newConfig);
	}

	public void updateStatConfig(List<ServerMachine> machines, StatConfig newConfig) throws AdminException {
		List tasks = new ArrayList();
		try
		{
			ConfigStore siteConfigStore = ConfigStoreFactory.getConfigStore();
			// The logger's LogConfig object is modified and then written to the site store, so
			// that object already holds the new settings before any machine is contacted.
			LogConfig logConfig = this.logger.getConfig();
			logConfig.setStatConfig(newConfig);
			siteConfigStore.putLogConfig(logConfig);
		}
		catch (Exception exception) {
			// If saving fails, no machine is contacted and the caller gets an AdminException.
			LogCode logCode = AgsadminLogCode.LOGSETTING_SAVE_FAIL;
			this.logger.log(Level.WARNING, logCode, exception);
			throw new AdminException(logCode, exception);
		}
		// V[0] is kept as the host name when the lookup fails; tasks compare machine names against
		// it case-insensitively to find the local machine.
		String localHost = V[0];
		try
		{
			localHost = IPUtil.getFQLocalHost();
		}
		catch (Exception ignored) {}
		// One task per machine; with an empty list only the store update above takes effect.
		for (ServerMachine machine : machines) {
			tasks.add(new StatUpdateTask(machine, newConfig, localHost));
		}
		if (tasks.size() > 0) {
			try {
				// All tasks are handed to CallableUtil with a 120-second limit; their results are
				// walked afterwards.
				List<Future<StatUpdateTask>> futures = CallableUtil.execute(tasks, 120L, TimeUnit.SECONDS);

				Iterator futureIterator = futures.iterator();
				while(futureIterator.hasNext())
				{
					Future future = (Future)futureIterator.next();

					try
					{
						// A failing get on a future is swallowed by the outer catch below, so one
						// machine cannot stop the loop over the rest.
						StatUpdateTask task = (StatUpdateTask)future.get();
						// Tasks record their own errors instead of throwing, so a failure shows up
						// here as a non-null exception.
						if (task.getException() != null) {
							try {
								if (task.machineName.equalsIgnoreCase(localHost))
								{
									// A failure on the local machine is only logged as a warning,
									// without the exception.
									this.logger.log(Level.WARNING, AgsadminLogCode.FAILED_TO_UPDATE_LOG_SETTINGS.params(new Object[] { task.machineName }), new String[0]);
								}
								else
								{
									this.logger.log(Level.WARNING, AgsadminLogCode.FAILED_TO_UPDATE_LOG_SETTINGS.params(new Object[] { task.machineName }), task.getException());
									// A remote machine that could not be updated is flagged for
									// synchronization with a message naming it, followed by the
									// error text.
									SiteManager.getInstance().getServerMachineManager().setSynchronizeFlag(true, task.machineName, AgsadminLogCode.FAILED_TO_UPDATE_LOG_SETTINGS.params(new Object[] { task.machineName }).message() + task.getException());
								}
							} catch (Exception ignored) {}
						}
					} catch (Exception ignored) {}

				}
			}
			catch (InterruptedException interruptedException)
			{
				// An interrupt while running the tasks is logged as a warning; the method still
				// returns normally.
				this.logger.log(Level.WARNING, AgsadminLogCode.LOG_CONFIG_UDPATE_INTERRUPTED, interruptedException);
			}
		}
	}

	/**
	 * Returns itself from call so the caller can read machineName and the captured exception from
	 * the future's result.
	 */
	private class StatUpdateTask implements Callable<StatUpdateTask> {
		private String machineName;
		private StatConfig config;
		/**
		 * Set only when the update throws; null means success.
		 */
		private Exception exception = null;
		private String localhost;

		StatUpdateTask(ServerMachine machine, StatConfig config, String localhost) {
			this.machineName = machine.getMachineName();
			this.config = config;
			this.localhost = localhost;
		}

		public Exception getException() {
			return this.exception;
		}

		@Override
		public StatUpdateTask call()
		{
			try {
				// The local machine is updated in process, without an admin client.
				if (machineName.equalsIgnoreCase(localhost)) {
					updateStatConfigLocal(this.config);
					return this;
				}
				logger.debug(REMOTE_UPDATE_MESSAGE + this.machineName);
				// Other machines get the settings through their admin URL, with a token generated
				// from the site config store.
				AdminClient adminClient = createAdminClient(this.machineName);
				adminClient.updateStatsLocal(this.config);
			}
			catch (Exception e) {
				// Any failure is kept rather than thrown, so call always completes with this task.
				this.exception = e;
			}
			return this;
		}
	}

	public void updateStatConfigLocal(StatConfig newConfig) throws AdminException
	{
		// Sets the settings on the logger's config, then hands the whole config to the log service
		// MXBean found under the etc directory.
		LogConfig logConfig = this.logger.getConfig();
		logConfig.setStatConfig(newConfig);
		LogServiceMXBean logServiceMXBean = LogService.getLogServiceMXBean(PathFinder.getEtcDir(false));
		if (logServiceMXBean != null) {
			logServiceMXBean.configure(logConfig);
		}
		else {
			// Without the MXBean the change stays only in the config object; the failure is
			// logged, not thrown.
			this.logger.log(Level.SEVERE, AgsadminLogCode.LOG_SERVICE_INACCESSIBLE, new String[0]);
		}
	}


	private AdminClient createAdminClient(String machineName) throws Exception
    {
        // Stays null when the site is not configured; otherwise a client for the machine's admin
        // URL with a freshly generated admin token.
        AdminClient adminClient = null;
        SiteManager siteManager = SiteManager.getInstance();
        if (siteManager.isSiteConfigured()) {
            ServerMachine serverMachine = siteManager.getServerMachineManager().getServerMachine(machineName);
            adminClient = new AdminClient(serverMachine.getAdminURL(), AdminTokenUtil.generateAdminToken(ConfigStoreFactory.getConfigStore()));
        }
        return adminClient;
    }

	private StatisticsStore createStatisticsStore() {
		// The default directory is used only when getStatConfig returns null; a non-null result
		// overrides it.
		StatConfig statConfig = StatConfig.defaultStatConfig(PathFinder.getDefaultStatsDir());
		String statisticsDir = statConfig.getStatisticsDir();
		statConfig = getStatConfig();
		if (statConfig != null) {
			statisticsDir = statConfig.getStatisticsDir();
		}
		try {
			// The store lives at a fixed subpath, V[26], under the statistics directory.
			String storePath = statisticsDir + File.separator + V[26];
			StatisticsStore statisticsStore = new StatisticsStore(storePath);
			statisticsStore.setLogger(this.logger);
			return statisticsStore;
		}
		catch (Exception exception) {
			String message = V[25];
			this.logger.debug(message);
			// Construction failures surface as an unchecked exception carrying the message from
			// V[25].
			throw new RuntimeException(message);
		}
	}

	public MetricReport getMetricReport(Metric metric, Filter filter) throws Exception {
		try {
			// Both arguments are required; V[2] and V[13] name them in the null-check error.
			Args.checkForNull(V[2], metric);
			Args.checkForNull(V[13], filter);

			int aggregationMinutes = 0;

			// Sampling interval in minutes; bins never go below it, because of the clamp further
			// down.
			aggregationMinutes = getStatConfig().getSamplingInterval();

			long samplingMillis = aggregationMinutes * 60 * 1000;
			// Rounds now down to a sampling boundary: with 5-minute sampling, samplingMillis is
			// 300000, and a now of 1000123456 becomes 3333 * 300000 = 999900000, so each preset
			// window ends on a boundary.
			long alignedNow = (long)Math.floor(System.currentTimeMillis() / samplingMillis) * samplingMillis;
			String timeRange = metric.getSince();
			TimeSpan timeSpan;
			//logic to determine timespan and auto agg interval.
			int intervalofBin=0;
			// Each preset since value picks a window ending at alignedNow and a default bin width
			// in minutes: V[5] one hour and 5, V[9] one day and 30, V[11] seven days and 240,
			// V[16] thirty days and 1440, V[19] 365 days and 10080.
			if (timeRange.equals(V[5])) {
				timeSpan = new TimeSpan((alignedNow - 3600000L), alignedNow);
				intervalofBin = 5;
			} else if (timeRange.equals(V[9])) {
				timeSpan = new TimeSpan((alignedNow - 86400L * 1000), alignedNow);
				intervalofBin = 30;
			} else if (timeRange.equals(V[11])) {
				timeSpan = new TimeSpan((alignedNow - 86400L * 1000 * 7), alignedNow);
				intervalofBin = 240;
			} else if (timeRange.equals(V[16])) {
				timeSpan = new TimeSpan((alignedNow - 86400L * 1000 * 30), alignedNow);
				intervalofBin = 1440;
			} else if (timeRange.equals(V[19])) {
				timeSpan = new TimeSpan((alignedNow - 86400L * 1000 * 365), alignedNow);
				intervalofBin = 10080;
			} else if (timeRange.equals(V[3])) {
				// A custom range uses the metric's own dates, and the bin width grows with its
				// length; a two-day span of 172800000 ms fails the one-day test but passes the
				// seven-day one, so its bins are 240 minutes.
				timeSpan = new TimeSpan(metric.getDateFrom(), metric.getDateTo());
				if (timeSpan.size() < 3600000L)
					intervalofBin = 5;
				else if (timeSpan.size() < 86400L * 1000)
					intervalofBin = 30;
				else if (timeSpan.size() < (86400L * 1000) * 7)
					intervalofBin = 240;
				else if (timeSpan.size() < (86400L * 1000) * 30)
					intervalofBin = 1440;
				else
					intervalofBin = 10080;
			} else {
				// Any other since value is rejected, and the catch at the end wraps the error
				// again.
				throw new AdminException(V[21] + metric.getMetricName() + V[7]);
			}
			int requestedInterval = metric.getAggregationInterval();
			// -1 means no explicit interval, which keeps the width chosen above.
			if (requestedInterval != -1)
				//use the specified interval
				intervalofBin = requestedInterval;
			// With 15-minute sampling and a 5-minute default, for example, the bins become 15
			// minutes wide.
			if (intervalofBin < aggregationMinutes) {
				//never go below the sampling interval
				intervalofBin = aggregationMinutes;
			}
			TimeSpan[] binSpans = timeSpan.splitByMinutes(intervalofBin);

			// Sets merge resources and types across all queries, so duplicates count once.
			Set<String> resources = new HashSet<String>();
			Set<String> metricReportTypes = new HashSet<String>();
			for (MetricQuery metricQuery : metric.getMetricQueries()) {
				String[] queryResources = metricQuery.resources;
				String[] queryTypes = metricQuery.metrictypes;
				resources.addAll(Arrays.asList(queryResources));
				metricReportTypes.addAll(Arrays.asList(queryTypes));
			}

			if ((metricReportTypes.contains(V[8]))) {
				//the whole requested timespan forms a single bin
				binSpans = new TimeSpan[] { timeSpan };
			}

			// The report is created with its bins first; every reader below then adds data to it.
			MetricReport report = new MetricReport((Set) resources, binSpans, metric);

			StatisticsStore statisticsStore = createStatisticsStore();

			//Get usage metric data.  Merge usage data from different machines into one map.
			if (hasUsageMetrics((Set) metricReportTypes)) {


				// A reader is skipped when its span misses the window, or when a non-empty machine
				// filter does not list its machine; an empty filter keeps every machine.
				List usageReaders = (List) statisticsStore.getReaders(StatType.USAGE_STAT);
				@SuppressWarnings("rawtypes")
				Iterator usageIterator = usageReaders.iterator();
				while (usageIterator.hasNext()) {
					StatisticsReader usageReader = (StatisticsReader) usageIterator.next();
					if ((!usageReader.getTimeSpan().overlaps(timeSpan)) || (
							(!filter.getMachineNames().isEmpty()) && (
									(!filter.getMachineNames().contains(usageReader.getMachineName()))))) {
						continue;
					}

					HashMap usageData = usageReader.getData(resources, binSpans);

					// A reader with no matching data returns null and adds nothing.
					if (usageData == null) continue;
					report.addMachineData(usageData);
				}


			}
			//Get instance metric data
			if ((metricReportTypes.contains(V[18])) || (metricReportTypes.contains(V[14])))
			{
				// Instance data uses the same span and machine filtering as usage data.
				List instanceReaders = (List)statisticsStore.getReaders(StatType.INSTANCE_STAT);
				@SuppressWarnings("rawtypes")
				Iterator instanceIterator = instanceReaders.iterator();
				while (instanceIterator.hasNext()) {
					StatisticsReader instanceReader = (StatisticsReader)instanceIterator.next();
					if ((!instanceReader.getTimeSpan().overlaps(timeSpan)) ||
							((!filter.getMachineNames().isEmpty()) &&
									((!filter.getMachineNames().contains(instanceReader.getMachineName())))))
					{
						continue;
					}

					HashMap instanceData = instanceReader.getData(resources, binSpans);
					if (instanceData != null) {
						report.addMachineData(instanceData);
					}
				}
			}
			//Get lifecycle data for the matching resources
			if ((metricReportTypes.contains(V[4])) || (metricReportTypes.contains(V[6])))
			{
				// Only resources starting with V[20] are passed to the lifecycle readers, and
				// those readers are not filtered by time span or machine.
				HashSet lifecycleResources = new HashSet();
				Iterator resourceIterator = resources.iterator();
				while (resourceIterator.hasNext()) {
					String resource = (String)resourceIterator.next();
					if (resource.startsWith(V[20])) {
						lifecycleResources.add(resource);
					}
				}
				// With no such resources no reader is queried, but the report is still sorted.
				if (lifecycleResources.size() != 0) {
					resourceIterator = ((List)statisticsStore.getReaders(StatType.LIFECYCLE_STAT)).iterator();
					while (resourceIterator.hasNext())
					{
						StatisticsReader lifecycleReader = (StatisticsReader)resourceIterator.next();
						HashMap lifecycleData = lifecycleReader.getLifecycleData(lifecycleResources);

						if (lifecycleData != null)
						{
							report.addMachineLifecycleData(lifecycleData);
						}
					}
				}
				report.sort();

			}
			//Get lifecycle data for the matching resources; this type cannot be combined with others
			if (metricReportTypes.contains(V[12]))
			{
				// This type must be the only requested type across all queries; otherwise the
				// request fails with V[17].
				if (metricReportTypes.size() > 1)
				{
					throw new AdminException(V[17]);
				}
				HashSet prefixedResources = new HashSet();
				for (String resource : resources) {
					if ((resource.startsWith(V[15])) &&
							(resource.endsWith(""))) {
						prefixedResources.add(resource);
					}
				}
				if (prefixedResources.size() != 0)
				{
					// Lifecycle data for the V[15]-prefixed resources comes from every lifecycle
					// reader; null results are skipped.
					for (StatisticsReader lifecycleReader : (List<StatisticsReader>) (List) statisticsStore.getReaders(StatType.LIFECYCLE_STAT)) {
						HashMap lifecycleData = lifecycleReader.getLifecycleData((Set<String>) prefixedResources);

						if (lifecycleData == null) {
							continue;
						}
						report.addMachineLifecycleData(lifecycleData);
					}
				}
				report.sort();

			}
			return report;
		} catch (Exception exception) {
			// Every failure, including the AdminExceptions thrown above, is logged and rethrown as
			// a new AdminException whose message is V[10] followed by the full stack trace text.
			StringWriter stackTraceWriter = new StringWriter();
			exception.printStackTrace(new PrintWriter(stackTraceWriter));
			this.logger.log(Level.WARNING, AgsadminLogCode.METRIC_GATHERING_FAILED.params(new Object[] { exception.getMessage() }), exception);
			throw new AdminException(V[10] + stackTraceWriter.toString(), exception);
		}
	}

	// internal method to check usage metric
	private boolean hasUsageMetrics(Set<String> queryTypes) {
		// Returns true on the first type that starts with V[1]; an empty set gives false.
		for (String queryType : queryTypes) {
			if (queryType.startsWith(V[1])) {
				return true;
			}
		}
		return false;
	}

	// each character is XORed with the key, cycling through it
	private static String decode(String encoded, int... key) {
		// The key index wraps with modulo, so with a five-value key the character at index 7 uses
		// key[2]; interning lets equal results share one String instance.
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			chars[index] = (char) (chars[index] ^ key[index % key.length]);
		}
		return new String(chars).intern();
	}

	/**
	 * Table of decoded strings that the class looks up by index: property keys, since values,
	 * metric type names and message parts.
	 */
	private static final String[] V;

	/**
	 * Prefix for the debug line logged before each remote update.
	 */
	private static final String REMOTE_UPDATE_MESSAGE = decode("", 95, 78, 73, 77, 34);

	static
	{
		String[] encoded = new String[] {
				"", "\066\137\073\003\175\027\116", "", "\047\157\031\042\127\051", "\067\137\070\000\161\007\137\011\004\175\005\116\057\022", "\050\173\031\042\107\054\165\037\044", "\067\137\070\000\161\007\137\016\023\164\001\116\057\022", "\103\032\042\027\153\104\133\044\126\155\012\121\044\031\157\012\032\071\037\166\007\137\161\126\161\020\032\047\003\153\020\032\050\023\070\050\173\031\042\107\054\165\037\044\064\104\166\013\045\114\073\176\013\057\064\104\166\013\045\114\073\155\017\063\123\110\032\006\067\113\060\145\007\071\126\060\162\146\126\124\045\151\036\051\101\041\173\030\126\167\026\032\011\043\113\060\165\007\130", "\067\137\070\000\161\007\137\030\003\166\012\123\044\021\121\012\111\076\027\166\007\137\071\073\171\034", "\050\173\031\042\107\040\173\023",
				"\042\133\043\032\175\000\032\076\031\070\003\133\076\036\175\026\032\076\036\175\104\136\053\002\171\104\125\054\126\154\014\137\152\033\175\020\110\043\025\077\027\032\070\023\150\013\110\076\130\070", "\050\173\031\042\107\063\177\017\075", "\067\137\070\000\161\007\137\030\003\166\012\123\044\021\121\012\111\076\027\166\007\137\071\073\171\034", "", "\067\137\070\000\161\007\137\030\003\166\012\123\044\021\121\012\111\076\027\166\007\137\071", "", "\050\173\031\042\107\051\165\004\042\120", "\067\137\070\000\161\007\137\030\003\166\012\123\044\021\121\012\111\076\027\166\007\137\071\073\171\034\032\051\027\166\012\125\076\126\172\001\032\051\031\165\006\123\044\023\174\104\115\043\002\160\104\125\076\036\175\026\032\047\023\154\026\123\051\005\070\015\124\152\031\166\001\032\070\023\150\013\110\076\130", "\067\137\070\000\161\007\137\030\003\166\012\123\044\021\121\012\111\076\027\166\007\137\071\073\171\034", "\050\173\031\042\107\075\177\013\044",
				"", "\060\122\057\126\165\001\116\070\037\173\104\035", "\051\173\022\051\124\053\171\001\051\117\045\163\036\051\114\055\167\017\051\125\055\164\031", "\051\173\022\051\124\053\171\001\051\117\045\163\036\051\114\055\167\017\051\125\055\164\031", "", "", "\027\116\045\004\175"
		};
		// Filled in array order, so V[i] is the decoded form of encoded[i], each decoded with the
		// same five-value key.
		V = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			V[index] = decode(encoded[index], 100, 58, 74, 118, 24);
		}
	}

}
