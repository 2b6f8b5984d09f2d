/*
 * Wraps one GIS service object as an Akka actor and keeps the pool counters in the passed
 * ObjectPoolStats current through its lifecycle. The constructor reads a classpath JSON resource
 * that maps service types to GISService class names, builds the mapped class or an
 * ArcSOCGISService, and calls init. preStart then starts the service and moves the object from
 * initializing to free. onReceive runs each active service request through handleRequest and
 * replies to the sender, and a receive timeout is reported to the parent. On stop the service is
 * uninitialized and stopped.
 */
package com.esri.arcgis.discovery.admin.rediscovery.actors;

import akka.actor.ActorInitializationException;
import akka.actor.ReceiveTimeout;
import akka.actor.UntypedActor;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.admin.rediscovery.service.ArcSOCGISService;
import com.esri.arcgis.discovery.admin.rediscovery.service.GISService;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementResponse;
import com.esri.arcgis.discovery.admin.rediscovery.util.Message;
import com.esri.arcgis.discovery.admin.rediscovery.util.ObjectPoolStats;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceRequest;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.util.concurrent.TimeUnit;

import scala.concurrent.duration.Duration;

public class GenericServerObjectActor extends UntypedActor {
	private final Logger logger = LoggerFactory.getServerLogger(
			PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
			PathFinder.getDefaultStatsDir());
	private final String folderName;
	private final String serviceName;
	private final String serviceType;
	private final String fqServiceName;
	private final Service serviceConfig;
	/**
	 * Pool counters tracking this object from initializing to free, and between free and busy
	 * around each request; every move pairs a decrement with an increment.
	 */
	private ObjectPoolStats poolStats;
	private GISService gisService = null;
	/**
	 * Seconds of inactivity before a ReceiveTimeout arrives; applied only when idleTimeoutTimerSet
	 * is true.
	 */
	private long idleTimeoutSeconds = 0;
	private final boolean idleTimeoutTimerSet;

	// encoded message texts, decoded once at class load
	private static final String[] TEXTS = { decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode("") };

	/**
	 * XORs each character with one of five keys picked by index mod 5, so the same routine both
	 * encodes and decodes; the result is interned.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
			case 0:
				key = 85;
				break;
			case 1:
				key = 115;
				break;
			case 2:
				key = 70;
				break;
			case 3:
				key = 78;
				break;
			default:
				key = 35;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

	public GenericServerObjectActor(String folderName, String serviceName,
			String serviceType, final ObjectPoolStats objectPoolStats,
			final Service serviceCfg, final boolean isIdleTimeoutTimerSet) {
		this.folderName = folderName;
		this.serviceName = serviceName;
		this.serviceType = serviceType;
		this.poolStats = objectPoolStats;
		this.serviceConfig = serviceCfg;
		this.idleTimeoutSeconds = serviceCfg.getMaxIdleTime();
		this.fqServiceName = ServiceNameBuilder.buildFQServiceName(folderName, serviceName,
				serviceType);
		this.idleTimeoutTimerSet = isIdleTimeoutTimerSet;

		JSONObject gisServiceJSON = null;
		try {
			// getResource returns null when the resource is absent, and the resulting exception is
			// caught below, so any lookup, read or parse failure leaves gisServiceJSON null.
			String fileName = getClass().getClassLoader()
					.getResource(TEXTS[7]).getFile();
			String contents = FileUtil.readFileAsString(fileName);
			gisServiceJSON = new JSONObject(contents);
		} catch (Exception e1) {
			// no readable mapping; the default service is used below
		}

		try {
			// The mapped value must name a GISService class with a public no-argument constructor;
			// a bad name, a failed cast or a failing init is rethrown as RuntimeException, so the
			// actor is never constructed.
			if (gisServiceJSON != null && gisServiceJSON.has(serviceType)) {
				gisService = (GISService) Class
						.forName(gisServiceJSON.getString(serviceType))
						.getConstructor().newInstance();
			} else
				gisService = new ArcSOCGISService();
			gisService.init(folderName, serviceName, serviceType, serviceCfg);
		} catch (Exception e) {
			logger.debug(e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void preStart() throws Exception {
		logger.debug(TEXTS[2] + getClass().getName() + TEXTS[5]
				+ fqServiceName);

		// The object counts as initializing while start runs; on failure that count is undone
		// before the exception is recorded and rethrown.
		poolStats.incrementInitializingObjects();
		super.preStart();
		try {
			gisService.start();
		} catch (Exception e) {
			String message = TEXTS[4] + getClass().getName()
					+ TEXTS[3] + fqServiceName;
			logger.debug(message);
			logger.debug(e);

			poolStats.decrementInitializingObjects();
			// the app server reports it to the start of the service
			RediscoveryAppServer.startFailures.put(fqServiceName, e);
			throw new ActorInitializationException(getSelf(), message, e);
		}

		try {

			poolStats.decrementInitializingObjects();
			poolStats.incrementFreeObjects();
			poolStats.incrementMaxObjects();
			// With no message for idleTimeoutSeconds, Akka delivers ReceiveTimeout, which
			// onReceive forwards to the parent.
			if (idleTimeoutTimerSet) {
				// set the receive timeout to the idle timeout
				getContext()
						.setReceiveTimeout(
								Duration.create(idleTimeoutSeconds,
										TimeUnit.SECONDS));
			}
		} catch (Exception e1) {
			throw e1;
		}
	}

	@Override
	public void aroundPostStop() {
		logger.debug(TEXTS[1] + getClass().getName() + TEXTS[0]
				+ fqServiceName);
		// The stopped object is removed from the free count, which treats it as idle when it
		// stops.
		poolStats.decrementFreeObjects();
		super.aroundPostStop();

		try {
			gisService.uninit();
			gisService.stop();
		} catch (Exception e) {
			logger.debug(e);
			throw new RuntimeException(e);
		}

	}

	public void onReceive(final Object message) throws Exception {
		if (message instanceof Message) {
			switch (((Message) message).type) {
			case SERVICE_REQUEST: {
				// release the waiting latch; skip requests no longer active
				((Message) message).waitTimeoutLatch.countDown();
				if (!((Message) message).isMessageActive.get())
					return;

				// Counted before handling, so requests that fail are counted too.
				poolStats.incrementInvocationCount(1);
				Request request = null;
				Response response = null;
				try {
					request = ((ServiceRequest) ((Message) message).messageData).request;

					poolStats.decrementFreeObjects();
					poolStats.incrementBusyObjects();
					// Wall-clock milliseconds; a start of 1000 and a finish of 1250 log and add
					// 250 to the invocation time.
					long startTime = System.currentTimeMillis();
					response = gisService.handleRequest(request);
					long finishTime = System.currentTimeMillis();
					logger.debug(TEXTS[11] + fqServiceName + TEXTS[10]
							+ (finishTime - startTime) + TEXTS[8]);
					Message reply = Message.buildServiceResponse(response,
							Message.MessageType.SERVICE_RESPONSE);
					getSender().tell(reply, getSelf());
					poolStats.incrementInvocationTime((finishTime - startTime));
					poolStats.decrementBusyObjects();
					poolStats.incrementFreeObjects();
					return;
				} catch (Exception exception) {
					poolStats.decrementBusyObjects();
					poolStats.incrementFreeObjects();
					getSender().tell(Message.buildExceptionMessage(exception),
							getSelf());
				}
				return;
			}
			default:
				// don't do anything if message type is not recognized
				return;
			}
		} else if (message instanceof ReceiveTimeout) {
			// The idle timeout is reported to the parent as a SUCCEEDED management response; this
			// actor does not stop itself here.
			getContext()
					.parent()
					.tell(Message.buildManagementResponse(
							ManagementResponse.ResponseStatus.SUCCEEDED, new String(
									TEXTS[9])), getSelf());
			return;
		}
		// don't do anything if message type is not recognized
		return;
	}
}
