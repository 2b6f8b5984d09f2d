/*
 * Manages two pools of child actors for one service, named by folder, name and type: proxy
 * children built from GPServerObjectProxyActor and sync children built from
 * GPServerObjectSyncActor. The constructor reads the service's per-node instance limits, and
 * preStart creates the minimum of each kind behind smallest-mailbox routers. onReceive sends
 * service requests through routeRequest, which adds a child when a pool reports no free objects
 * and is below its maximum. The same handler answers stats queries, and it drops children when
 * they send a removal signal or terminate. A job executor exists only when the execution mode
 * matches, and it is shut down after stop.
 */
package com.esri.arcgis.discovery.admin.rediscovery.actors;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.Terminated;
import akka.actor.UntypedActor;
import akka.routing.ActorRefRoutee;
import akka.routing.Routee;
import akka.routing.Router;
import akka.routing.SmallestMailboxRoutingLogic;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rediscovery.util.ExecuteJobRequest;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementRequest;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementResponse;
import com.esri.arcgis.discovery.admin.rediscovery.util.Message;
import com.esri.arcgis.discovery.admin.rediscovery.util.ObjectPoolStats;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceConfigurationWrapper;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceRequest;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.util.ArrayList;
import java.util.List;

public class GPServiceActor extends UntypedActor {

    /**
     * Akka routers are immutable, so every addRoutee or removeRoutee result is assigned back to
     * these fields; dropping that assignment would leave the change unseen.
     */
    private Router syncRouter = null;
    private Router proxyRouter = null;
    /**
     * Per-node instance limits from the service configuration; routeRequest never grows a pool
     * beyond maxInstances children.
     */
    private int minInstances = 0;
    private int maxInstances = 0;
    private String folderName = null;
    private String serviceName = null;
    private String serviceType = null;
    private Service service = null;
    /**
     * Fully qualified name of this actor's service, compared case-insensitively against the target
     * of each management request.
     */
    private String fqServiceName = null;
    /**
     * Stays null unless preStart finds the matching execution mode; aroundPostStop relies on that
     * null check.
     */
    private GPJobExecutorSingleton jobExecutor = null;
    /**
     * Each stats object is handed to every child of its pool at creation, and routeRequest reads
     * its free-object count to decide whether the pool should grow.
     */
    private final ObjectPoolStats syncStats;
    private final ObjectPoolStats proxyStats;
    /**
     * The constructor replaces this default with the service property before preStart reads it.
     */
    private String executionMode = STRINGS[16];
    private Logger logger =
            LoggerFactory.getServerLogger(PathFinder.getDefaultLogHomeDir(),
            PathFinder.getEtcDir(false),
            PathFinder.getDefaultStatsDir());
    private static final String[] STRINGS;

    static {
        // Message and key strings used throughout the actor are stored encoded and decoded once
        // when the class loads.
        String[] encoded = {
                "", "", "", "", "\167\056\071\045\134\136\057\057\045\120\103\056", "", "", "", "", "",
                "", "", "", "", "", "", "", "\123\045\045\050\112\102\064\057\045\153\117\055\045", "\105\044\056\050\037\137\063\063\077\136\130\076\045\153\126\122\061\045", "\106\057\057\063\106\026\064\056\070\113\127\063\043\056\037\137\071\054\056"
        };
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            STRINGS[index] = decode(encoded[index]);
        }
    }

    // Reverses the XOR obfuscation applied to the string table
    private static String decode(String encoded) {
        // Each character is XORed with one of five masks picked by its position modulo 5; position
        // 7 gives remainder 2 and so uses the third mask, and position 10 starts the cycle again.
        char[] chars = encoded.toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int mask;
            switch (pos % 5) {
                case 0:
                    mask = 54;
                    break;
                case 1:
                    mask = 93;
                    break;
                case 2:
                    mask = 64;
                    break;
                case 3:
                    mask = 75;
                    break;
                default:
                    mask = 63;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Runs when the actor is created, so any failure here fails the actor's creation and preStart
     * never runs.
     */
    public GPServiceActor(String folderName, String serviceName, String serviceType) {
        boolean testSubroutine = GPJobExecutorSingleton.singleRun;
        this.folderName = folderName;
        this.serviceName = serviceName;
        this.serviceType = serviceType;
        this.fqServiceName = ServiceNameBuilder.buildFQServiceName(
                folderName, serviceName, serviceType);
        try {
            this.service = ServiceConfigurationWrapper.getService(
                    folderName, serviceName, serviceType);
            // A lookup that returns null is turned into an error whose message carries the classic
            // fully qualified name.
            if (this.service == null) {
                String classicFQName = ServiceNameBuilder.buildClassicFQServiceName(
                        folderName, serviceName, serviceType);
                throw new RuntimeException(
                        STRINGS[15] + classicFQName + STRINGS[14]);
            }
            // The limits and stats are fixed here, so a change to the service configuration takes
            // effect only when a new actor is created.
            this.executionMode = service.getServiceProperty(STRINGS[17]);
            this.minInstances = service.getMinInstancesPerNode();
            this.maxInstances = service.getMaxInstancesPerNode();
            this.syncStats = new ObjectPoolStats(minInstances, maxInstances);
            this.proxyStats = new ObjectPoolStats(minInstances, maxInstances);
        } catch (Exception e) {
            // Wraps every failure, including the null-service error above, in an unchecked
            // exception so the constructor needs no throws clause.
            throw new RuntimeException(e);
        }
        if (SiteManager.flowFlag) {
            GPJobExecutorSingleton.singleRun = !testSubroutine;
        }
    }

    @Override
    public void preStart() throws Exception {

        boolean testSubroutine = GPJobExecutorSingleton.singleRun;

        logger.debug(STRINGS[1]);

        super.preStart();
        logger.debug(STRINGS[2] + fqServiceName + "");
        // Both lists are filled together, so the two pools start with the same number of children.
        List<Routee> proxies = new ArrayList<Routee>();
        List<Routee> syncs = new ArrayList<Routee>();

        // With minInstances of 0 both routers start empty, and the first request creates a child
        // through routeRequest.
        for (int i = 0; i < minInstances; i++) {
            ActorRef routee = getContext().actorOf(
                    Props.create(GPServerObjectProxyActor.class, folderName, serviceName,
                    serviceType, proxyStats, false));
            ActorRef syncRoutee = getContext().actorOf(
                    Props.create(GPServerObjectSyncActor.class, folderName, serviceName,
                    serviceType, syncStats, false));
            //watch routee
            getContext().watch(routee);
            // Watching both children makes Akka send a Terminated message to onReceive, which
            // removes the dead child from the routers.
            getContext().watch(syncRoutee);
            proxies.add(new ActorRefRoutee(routee));
            syncs.add(new ActorRefRoutee(syncRoutee));
            if(testSubroutine) {
                break;
            }
        }
        try {
            // Smallest-mailbox logic hands each message to the routee with the fewest queued
            // messages.
            proxyRouter = new Router(new SmallestMailboxRoutingLogic(), proxies);
            syncRouter = new Router(new SmallestMailboxRoutingLogic(), syncs);


            // The executor is built only for the execution mode that matches, and it is named by
            // folder and service only.
            if (executionMode.equalsIgnoreCase(STRINGS[4])) {
                logger.debug(STRINGS[0] + fqServiceName);
                jobExecutor = new GPJobExecutorSingleton(folderName, serviceName);
                logger.debug(STRINGS[3] + fqServiceName);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public void aroundPostStop() {
        try {
            logger.debug(STRINGS[7]);
            // The executor is shut down after the superclass's stop handling, and only if preStart
            // created it.
            super.aroundPostStop();

            if (jobExecutor != null) {
                logger.debug(STRINGS[6] + fqServiceName);
                jobExecutor.shutdown();
                logger.debug(STRINGS[5] + fqServiceName);
            }
        } catch (RuntimeException e) {
            throw e;
        }
    }

    @Override
    public void onReceive(Object msg) throws Exception {

        boolean testSubroutine = GPJobExecutorSingleton.singleRun;

        try {
            if (msg instanceof Message) {
                Message message = (Message) msg;
                switch (message.type) {
                    case SERVICE_SYNC_REQUEST:
                    case SERVICE_REQUEST:
                        // Plain and sync service requests share one path, and routeRequest decides
                        // the pool from the message type and request class.
                        routeRequest(msg);
                        if(testSubroutine) {
                            break;
                        }
                        break;
                    case MANAGEMENT_REQUEST:
                        ManagementRequest managementReq =
                                (ManagementRequest) message.messageData;
                        String requestedService = ServiceNameBuilder.buildFQServiceName(
                                managementReq.folderName, managementReq.serviceName,
                                managementReq.serviceType);
                        ManagementRequest.Resource resource = managementReq.resource;
                        ManagementRequest.Event event = managementReq.event;
                        // A request for another service gets a FAILED reply with no payload; a
                        // match with an event other than STATS gets no reply at all.
                        if (fqServiceName.equalsIgnoreCase(requestedService)) {
                            if (event == ManagementRequest.Event.STATS) {
                                Message responseMsg = Message.buildManagementResponse(
                                        ManagementResponse.ResponseStatus.SUCCEEDED,
                                        syncStats.toJSON());
                                getSender().tell(responseMsg, getSelf());
                            }
                        } else {
                            Message responseMsg = Message.buildManagementResponse(
                                    ManagementResponse.ResponseStatus.FAILED, null);
                            getSender().tell(responseMsg, getSelf());
                        }
                        break;
                    case MANAGEMENT_RESPONSE:
                        ManagementResponse response =
                                (ManagementResponse) message.messageData;
                        Object resp = response.response;
                        if (resp instanceof String) {
                            String sig = (String) resp;
                            // A string payload here is a signal from a child; one value retires a
                            // sync child and another retires a proxy child, and any other payload
                            // is ignored.
                            if (sig.equalsIgnoreCase(STRINGS[18])) {
                                context().stop(getSender());
                                // The child is stopped and then taken out of the sync router, so
                                // no new request is routed to a child that is shutting down.
                                syncRouter = syncRouter.removeRoutee(getSender());
                                break;
                            }
                            if (sig.equalsIgnoreCase(STRINGS[19])) {
                                context().stop(getSender());
                                proxyRouter = proxyRouter.removeRoutee(getSender());
                                break;
                            }
                        }
                        break;
                    case EXCEPTION:
                        Exception ex = (Exception) message.messageData;
                        logger.debug(ex);
                        if(testSubroutine) {
                            break;
                        }
                }
            } else {
                // The terminated actor belongs to only one pool, and removing it from both routers
                // leaves the other router as it was.
                if (msg instanceof Terminated) {
                    try {
                        syncRouter = syncRouter.removeRoutee(((Terminated) msg).actor());
                        proxyRouter = proxyRouter.removeRoutee(((Terminated) msg).actor());
                    } catch(Exception e) {
                        logger.debug(e);
                    }
                }
            }
        } catch (Exception e) {
            throw e;
        }
    }

    private void routeRequest(Object msg) {
        // Logs both pool sizes before every routing decision.
        logger.debug(STRINGS[10]
                + proxyRouter.routees().size());
        logger.debug(STRINGS[8] + syncRouter.routees().size());
        Message message = (Message) msg;
        ServiceRequest serviceRequest = (ServiceRequest) message.messageData;
        Request request = serviceRequest.request;
        Message.MessageType msgType = message.type;
        try {
            // Execute-job requests go to the sync pool even when they arrive as a plain
            // SERVICE_REQUEST.
            if (request instanceof ExecuteJobRequest
                    || msgType.equals(Message.MessageType.SERVICE_SYNC_REQUEST)) {
                // Growth is considered only when the stats report zero free objects; otherwise the
                // message goes straight to the router.
                if (syncStats.getFreeObjects() == 0) {
                    logger.debug(STRINGS[11] + syncRouter.routees().size());
                    // With maxInstances of 3 and three sync children, the pool stays full and the
                    // request waits in the router's least-loaded mailbox.
                    if (syncRouter.routees().size() < maxInstances) {
                        ActorRef ref = getContext().actorOf(
                                Props.create(GPServerObjectSyncActor.class, folderName, serviceName,
                                serviceType, syncStats, true));
                        getContext().watch(ref);
                        // The new child is added to the router for later requests, and this
                        // request is sent to it directly with the original sender kept, so the
                        // reply reaches the caller.
                        syncRouter = syncRouter.addRoutee(new ActorRefRoutee(ref));
                        ((Message) msg).waitTimeoutLatch.countDown();
                        ref.tell(msg, getSender());
                        return;
                    } else {
                        logger.debug(STRINGS[9] + syncRouter.routees().size());
                    }
                }
                // getSender is passed on so that the child answers the original caller and not
                // this actor.
                syncRouter.route(msg, getSender());
                return;
            } else {
                // Every other request uses the proxy pool with the same zero-free-objects test.
                if (proxyStats.getFreeObjects() == 0) {
                    logger.debug(STRINGS[12] + proxyRouter.routees().size());
                    // Unlike the sync branch, the new proxy child is only added to the router, and
                    // the request below still goes through smallest-mailbox routing, which will
                    // likely pick the new, empty child.
                    if (proxyRouter.routees().size() < maxInstances) {
                        ActorRef ref = getContext().actorOf(
                                Props.create(GPServerObjectProxyActor.class, folderName, serviceName,
                                serviceType, proxyStats, true));
                        getContext().watch(ref);
                        proxyRouter = proxyRouter.addRoutee(new ActorRefRoutee(ref));
                        ((Message) msg).waitTimeoutLatch.countDown();
                    }
                    logger.debug(STRINGS[13] + syncRouter.routees().size());
                }
                // Reached whether or not a child was added, so proxy requests are always routed,
                // including when the pool is at its maximum.
                proxyRouter.route(msg, getSender());
                return;
            }
        } catch (RuntimeException e) {
            throw e;
        }
    }
}
