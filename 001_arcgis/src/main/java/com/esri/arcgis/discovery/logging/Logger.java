package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.impl.LogMessage;
import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.logging.impl.LogServiceMXBean;
import com.esri.arcgis.discovery.statistics.IntervalTracker;
import com.esri.arcgis.discovery.statistics.StatLogCode;
import com.esri.arcgis.discovery.statistics.StatisticsAccumulator;
import com.esri.arcgis.discovery.util.Args;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.AttributeChangeNotification;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.remote.JMXConnectionNotification;

/**
 * <p>
 * The <tt>Logger</tt> queues log messages and statistics and hands them to
 * the log service on a background thread, so that callers are not delayed
 * by the communication with the service.
 * </p>
 * <p>
 * <b>Note</b>: <tt>IMPSTAT</tt> messages are always recorded, <tt>STAT</tt>
 * messages only while statistics are enabled, and all other levels when they
 * are within the configured log level.
 * </p>
 * 
 * @see Level
 * @see LogCode
 * @see LogService
 */
public class Logger 
{
	/** Switch read at a few points of the control flow; zero in normal operation. */
	public static int mode;
	
	private static final String[] LOGGER_STRINGS = decode(
		new String[]{"", "", "", "", "", "", "", "\125\127\025\166\104\107\013\005\164\137\102\100\004\077\105\133\110\023", ""}, new int[]{52, 37, 118, 17, 45});
	
	private String loggerName = null;
	
	private String process = null;
	private String thread = null;

	//connection to the log service, null until connected or after it was lost
	private LogServiceMXBean service = null;
	private Level level = Level.DEBUG;
	private ConfigListener listener = new ConfigListener();
	
	private LogConfig config = null;
	
	private BlockingQueue<LogMessage> queue;
	private LogWriter writer;
	
	private volatile boolean finalized;
		
	private String systemProperty;
	
	/**
	 * Code used for internal debug messages and messages that have no
	 * log code of their own.
	 */
	public static final int INTERNAL_DEBUG_INFO = 9999;
    
	/**
	 * Statistics flag, on by default and then overridden by the log
	 * service's configuration.
	 */
	private boolean statsEnabled = true;

	/** The default configuration log home directory. */
	private String defaultLogHomeDir = null;
	
	/** The log configuration etc directory. */
	private String etcDir = null;

	/** The default directory for statistics files. */
	private String defaultStatsDir = null;

	/**
	 * Restores strings kept XOR-encoded, each character combined with the key
	 * entry at its position modulo the key length.
	 */
	private static String[] decode(String[] encoded, int[] key)
	{
		String[] decoded = new String[encoded.length];
		for(int index = 0; index < encoded.length; index++)
		{
			char[] chars = encoded[index].toCharArray();
			for(int position = 0; position < chars.length; position++)
			{
				chars[position] = (char)(chars[position] ^ key[position % key.length]);
			}
			decoded[index] = new String(chars).intern();
		}
		return decoded;
	}

	/**
	 * Returns the log configuration of the log service, or the default
	 * configuration when the service can't be reached.
	 * 
	 * @return the log configuration settings, or null when there is none
	 */
	public LogConfig getConfig() 
	{
		//not connected
		if(service == null || config == null) 
		{
			try
			{
				connectService();
			}
			catch(Exception e)
			{
				if(defaultLogHomeDir != null)
				{
					config = LogConfig.defaultLogConfig(defaultLogHomeDir,
						defaultStatsDir);
					if(mode != 0)
					{
						return null;
					}
					level = config.getLogLevel();
					statsEnabled = true;
				}
				else
				{
					return null;
				}
			}
		}
		
		return config;
	}
	
	/**
	 * Returns the log level currently configured.
	 * 
	 * @return the currently configured log level
	 */
	public Level getLevel() 
	{
		//not connected
		if(service == null || level == null) 
		{
			try
			{
				connectService();
			}
			catch(Exception e)
			{
				level = getConfig().getLogLevel();
			}
		}
		
		return level;
	}
	
	/**
	 * Indicates if a message of the given level will be recorded, based on
	 * the current level and the enable/disable state of statistics.
	 * 
	 * @param level the level whose loggability is to be checked
	 * @return <tt>true</tt> if the message will be recorded, else <tt>false</tt>
	 */
	public boolean isLoggable(Level level) 
	{
		if(level == Level.IMPSTAT)
		{
			return true;
		}
		else if(level == Level.STAT)
		{
			return statsEnabled;
		}
		
		return this.level.compareTo(level) >= 0;
	}
	
	/**
	 * Logs a statistic without an elapsed time.
	 * 
	 * @see #stat(StatLogCode, String, double)
	 * 
	 * @param code the log code to aggregate all instances of this
	 * @param source the source recorded with the statistic
	 */	
	public void stat(StatLogCode code, String source) 
	{
		stat(code, source, 0);
	}
	
	/**
	 * Logs a statistic at the <tt>IMPSTAT</tt> level.
	 * 
	 * @param code the log code to aggregate all instances of this
	 * @param source the source recorded with the statistic
	 * @param elapsed the elapsed time, or 0 for counts only
	 */
    public void stat(StatLogCode code, String source, double elapsed) 
    {
    	record(Level.IMPSTAT, code.value(), null, null, elapsed, code.message(), source);
    }
	
	/**
	 * Convenience method to log the message of a <tt>Throwable</tt> with the
	 * given level and code, followed by its stack trace at the <tt>DEBUG</tt>
	 * level.
	 * 
	 * @see #log(Level, LogCode, String...)
	 * 
	 * @param level one of the <tt>Level.###</tt> values
	 * @param code to record for the log message
	 * @param t the <tt>Throwable</tt> to log a stack trace for
	 */
	public void log(Level level, LogCode code, Throwable t) 
    {
		log(level, code, new String[]{t.getLocalizedMessage()});
		logThrowable(t);
    }
	
	/**
	 * Records a log message for the specified level and log code.
	 * 
	 * @see #log(Level, LogCode, String, String, double, String...)
	 * 
	 * @param level one of the <tt>Level.###</tt> values
	 * @param code to record for the log message
	 * @param messages optional additional values to append to the message
	 */
	public void log(Level level, LogCode code, String... messages) 
	{
		log(level, code, null, null, 0, messages);
	}
	
	/**
	 * Records a log message for the specified level and log code with an
	 * elapsed time.
	 * 
	 * @see #log(Level, LogCode, String, String, double, String...)
	 * 
	 * @param level one of the <tt>Level.###</tt> values
	 * @param code to record for the log message
	 * @param elapsed the elapsed time, or 0 for none
	 * @param messages optional additional values to append to the message
	 */
	public void log(Level level, LogCode code, double elapsed, String... messages) 
	{
		log(level, code, null, null, elapsed, messages);
	}
	
	/**
	 * Records a log message for the specified level and log code with the
	 * user and an elapsed time.
	 * 
	 * @see #log(Level, LogCode, String, String, double, String...)
	 * 
	 * @param level one of the <tt>Level.###</tt> values
	 * @param code to record for the log message
	 * @param username the user to record with the message, or null
	 * @param elapsed the elapsed time, or 0 for none
	 * @param messages optional additional values to append to the message
	 */
	public void log(Level level, LogCode code, String username, double elapsed, String... messages) 
	{
		log(level, code, null, username, elapsed, messages);
	}
	
	/**
	 * Records a log message for the specified level and log code (with its
	 * default message), plus string values appended to the message, each
	 * preceded by a space.
	 * 
	 * @param level one of the <tt>Level.###</tt> values
	 * @param code to record for the log message
	 * @param methodName a resource or method name, or null
	 * @param user the user to record with the message, or null
	 * @param elapsed the elapsed time, or 0 for none
	 * @param messages optional additional values to append to the message
	 */
	public void log(Level level, LogCode code, String methodName, String user, 
		double elapsed, String... messages) 
	{
		Args.checkForNull(LOGGER_STRINGS[4], level);
		Args.checkForNull(LOGGER_STRINGS[2], code);
		
		//avoid creating log message that service won't save
		if(!isLoggable(level)) 
		{
			return;
		}
		
		int codeID = code.value();
		String codeText = code.message(); 
		
		//warn when the code's message starts with the code's own name
		if(codeText.startsWith(code.toString()) && codeID != 9000)
		{
			record(Level.WARNING, INTERNAL_DEBUG_INFO, null, null, -1, 
				LOGGER_STRINGS[3] + code.toString() + LOGGER_STRINGS[1]);
		}
		
		StringBuilder text = new StringBuilder(codeText);
		
		if(messages != null)
		{
			for(String message : messages)
			{
				text.append(" " + message);
				if(mode != 0)
				{
					break;
				}
			}
		}
		
		record(level, codeID, methodName, user, elapsed, text.toString());
	}
	
	/**
	 * Records the given message as a <tt>DEBUG</tt> level log message with an
	 * internal debug code.
	 * 
	 * @param message to record
	 */
	public void debug(String message) 
	{
		record(Level.DEBUG, INTERNAL_DEBUG_INFO, null, null, -1, message);
	}
	
	/**
	 * Convenience method for logging the stack trace of exceptions, errors,
	 * etc at the <tt>DEBUG</tt> level.
	 * 
	 * @param e The <tt>Throwable</tt> whose stack trace should be logged
	 */
	public void debug(Throwable e) 
	{
		if(isLoggable(Level.DEBUG)) 
		{
			logThrowable(e);
		}
	}

	/**
	 * Logs a <tt>Throwable</tt> object as a <tt>DEBUG</tt> level message with
	 * an internal diagnostics code.
	 * 
	 * @param e the <tt>Throwable</tt> object to log
	 */
	private void logThrowable(Throwable e) 
	{
		StringWriter exception = new StringWriter();
		e.printStackTrace(new PrintWriter(exception));
		record(Level.DEBUG, INTERNAL_DEBUG_INFO, null, null, -1, exception.toString());
	}
	
	/**
	 * Creates the logger and starts its background writer thread.
	 * 
	 * @param loggerName The name to use for the log
	 * @param defaultLogHomeDir the log home directory of the default configuration
	 * @param etcDir the etc directory used to reach the log service configuration
	 * @param defaultStatsDir the statistics directory of the default configuration
	 * @see LogConfig#defaultLogConfig(String, String)
	 */
	protected Logger(String loggerName, String defaultLogHomeDir, String etcDir, String defaultStatsDir)
	{
		Args.checkForNull(LOGGER_STRINGS[5], loggerName);
	    Args.checkForNull(LOGGER_STRINGS[6], defaultLogHomeDir);
        Args.checkForNull(LOGGER_STRINGS[8], etcDir);
        
        this.defaultLogHomeDir = defaultLogHomeDir;
        this.defaultStatsDir = defaultStatsDir;
        this.loggerName = loggerName;
        this.etcDir = etcDir;
		this.queue = new LinkedBlockingQueue<LogMessage>();
		this.writer = new LogWriter();
		this.finalized = false;
		this.systemProperty = System.getProperty(LOGGER_STRINGS[7]);
		
        writer.setDaemon(true);
        writer.start();
        
        initProcessInfo();
        
        if(mode != 0)
        {
        	JSONObject.mode++;
        }
	}
	
	/**
	 * Writes the log messages in a background thread so callers are not
	 * delayed by the log service.
	 */
	private class LogWriter extends Thread 
	{	
		private static final String[] WRITER_STRINGS = decode(
			new String[]{"", ""}, new int[]{111, 40, 40, 22, 22});
		
		/*
		 * Gathers the statistics until they are sent
		 */
		private StatisticsAccumulator accumulator = new StatisticsAccumulator();
		
		/**
		 * It is used to track the send statistics interval.
		 */
		private IntervalTracker flushTracker = new IntervalTracker();
		
		/**
		 * It is used to track the interval for reconnecting to the log service.
		 */
		private IntervalTracker reconnectTracker = new IntervalTracker();
		
		/**
		 * Constructor - doesn't start thread because this is done in
		 * the <tt>Logger</tt> constructor. 
		 */
        public LogWriter() 
        {
        	this.setDaemon(true);
        }        

        /**
         * The logging thread code that communicates with the logging service,
         * feeding it messages from the queue.
         */
		@Override
		public void run() 
		{
			try
			{
				try
				{
					connectService();
				}
				catch(Exception e)
				{
					//retried on the next interval
				}
				
		        reconnectTracker.setInterval(1, TimeUnit.MINUTES);
		        
		        flushTracker.setInterval(5, TimeUnit.SECONDS);
				
		        while(mode == 0)
		        {
		        	if(finalized)
		        	{
		        		break;
		        	}
		        	
		        	//check the connection to the service once per interval
		        	try
		        	{
		        		if(reconnectTracker.getNextIntervalTime() <= System.currentTimeMillis())
		        		{
		        			connectService();
		        			reconnectTracker.advanceIntervalTime();
		        		}
		        	}
		        	catch(Exception e)
		        	{
		        		//retried on the next pass
		        	}
		        	
		        	LogMessage logMessage = queue.poll(1, TimeUnit.MINUTES);
		        	
		        	if(logMessage != null) 
		        	{
		        		writeMessage(logMessage);
		        		if(mode != 0)
		        		{
		        			flushStats(false);
		        		}
		        	} 
		        	else 
		        	{
		        		//flush stats when no messages arrive
		        		flushStats(false);
		        	}
		        }
			}
			catch(InterruptedException ie)
			{
				System.out.println(WRITER_STRINGS[1]);
			}
		}
		
		/**
		 * Passes a message to the log service, or a statistic to the accumulator.
		 * @param logMessage The message to be written
		 */
		private void writeMessage(LogMessage logMessage) 
		{
			if(logMessage.getLevel() == Level.STAT || logMessage.getLevel() == Level.IMPSTAT)
			{
				if(logMessage.getLevel() == Level.STAT && !statsEnabled)
				{
					return;
				}
				accumulator.addEvent(logMessage);
				flushStats(false);
				return;
			}
			
			try
			{		
				//connect if not connected
				if(service == null)
				{
					connectService();	
				}
				
				service.log(logMessage);	
				flushStats(false);
			}
			catch(Exception ioe)
			{
				//drop the connection and print the message instead
				service = null;
				System.out.println(CommonLogCode.LOG_SVC_CONNXN_FAIL.message());
				System.out.print("\t" + logMessage.toString());
			}
		}
		
		/**
		 * Sends the accumulated statistics to the log service once the flush
		 * interval has passed.
		 *
		 * @param force True if stats should be flushed now, regardless of the interval time.
		 */
		void flushStats(boolean force) 
		{
			//no force so short circuits unnecessary work
			if(!force && flushTracker.getNextIntervalTime() > System.currentTimeMillis())
			{
				return;
			}
			
			List statistics = accumulator.getStatistics();
			
			if(statistics.isEmpty())
			{
				return;
			}
			
			try
			{
				//connect if not connected
				if(service == null)
				{
					connectService();
				}
				
				service.addStatistics(statistics);
				accumulator.resetStatistics();
				flushTracker.advanceIntervalTime();
			}
			catch(Exception e)
			{
				System.out.print(WRITER_STRINGS[0]);
				e.printStackTrace();
			}
		}
	}
	
    /**
     * Queues a message for the background writer, with this logger's name as
     * the source.
     * 
     * @param level one of the <tt>Level.###</tt> values
     * @param codeID a message code ID or {@link #INTERNAL_DEBUG_INFO} 
     * for debug/non-enum codes
     * @param methodName the name of the resource / method being logged
     * @param username the user to record with the message
     * @param duration the elapsed time, or 0 or less for none
     * @param text a custom message and/or code description used in the log report
     * @see Logger#record(Level, int, String, String, double, String, String)
     */
	private void record(Level level, int codeID, String methodName, String username, 
		double duration, String text) 
	{
		record(level, codeID, methodName, username, duration, text, loggerName);
	}
	
	/**
     * Queues a message for the background writer.
     * 
     * @param level one of the <tt>Level.###</tt> values
     * @param codeID a message code ID or {@link #INTERNAL_DEBUG_INFO} for 
     * debug/non-enum codes
     * @param methodName the name of the resource / method being logged
     * @param username the user to record with the message
     * @param duration the elapsed time, or 0 or less for none
     * @param text a custom message and/or code description used in the log report
     * @param loggerName the source recorded for <tt>STAT</tt> and <tt>IMPSTAT</tt>
     * messages; other levels use this logger's name
     */
	private void record(Level level, int codeID, String methodName, String username, 
		double duration, String text, String loggerName) 
	{
		if(!isLoggable(level)) 
		{
			return;
		}

		LogMessage message = new LogMessage();
		message.setProcess(process);
		message.setThread(thread);
		message.setSource((level.equals(Level.STAT) || (level.equals(Level.IMPSTAT)) ? loggerName: this.loggerName));
		message.setLevel(level);
		message.setCode(codeID);
		message.setMessage((text != null ? text: ""));
		message.setMethodName((methodName != null ? methodName: ""));
		message.setUser((username != null ? username: ""));
		
		if(duration > 0)
		{
			message.setElapsed(String.valueOf(duration));
		}
		
		queue.add(message);
	}
		
	/**
	 * Records the process and thread identifiers put on each message.
	 */
	private void initProcessInfo()
	{ 
		RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        String processName = runtimeMXBean.getName();
        
        if (processName != null) 
        {
            process = processName.split("@", 0)[0];
        }
        
		thread = String.valueOf(Thread.currentThread().getId());
	}

	/**
	 * Connects to the log service if not yet connected and reads its
	 * configuration.
	 * 
	 * @throws RuntimeException if the log service can't be reached
	 */
	private synchronized void connectService()
	{
		if(service != null)
		{
			return;
		}
		
		service = LogService.getLogServiceMXBean(listener, etcDir);
		
		if(service == null)
		{
			throw new RuntimeException(LOGGER_STRINGS[0]);
		}

		//retrieve the current configuration from the live service
		config = service.getConfiguration();
		level = config.getLogLevel();
		if(config.getStatConfig() != null)
		{
			statsEnabled = config.getStatConfig().getStatsEnabled();
			
			if(mode != 0)
			{
				throw new RuntimeException(LOGGER_STRINGS[0]);
			}
		}
	}
	
	/**
	 * Listens for configuration changes and connection notifications of the
	 * log service.
	 */
	private class ConfigListener implements NotificationListener
	{
		private static final String[] listenerStrings = decode(
			new String[]{"", "", ""}, new int[]{56, 96, 14, 69, 2});
		
		@Override
		public void handleNotification(Notification notification, Object handback) 
		{
			if(notification instanceof AttributeChangeNotification)
			{	
				AttributeChangeNotification attrChangeNote = (AttributeChangeNotification)notification;
				config = (LogConfig)attrChangeNote.getNewValue(); 
				level = config.getLogLevel();
				statsEnabled = config.getStatConfig() != null && config.getStatConfig().getStatsEnabled();
			}
			
			//drop the service so that the next use reconnects
			if(notification instanceof JMXConnectionNotification)
			{
				if(notification.getType() == listenerStrings[0])
				{
					System.out.println(listenerStrings[1]);
					service = null;
				}
				
				return;
			}
			
			if(notification.getType().equals(listenerStrings[2]))
			{		
				writer.flushStats(true);
			}
		}
    };
    
    /** 
     * Stops the writer thread when this logger is garbage collected.
     */
    @Override
    protected void finalize() throws Throwable 
    {
    	finalized = true;
    	super.finalize();
    }
}
