/*
 * Runs one Akka actor per service that owns a pool of GenericServerObjectActor children and
 * spreads service requests across them. preStart must run before any message arrives, because it
 * builds the router from minInstances children. Each SERVICE_REQUEST goes through dispatchMessage,
 * which may add a child up to maxInstances when the shared poolStats reports no free objects, and
 * then routes to the child with the smallest mailbox. Management requests naming this service get
 * a STATS reply. Children are watched, so Terminated messages and matching management responses
 * both take them out of the router.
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

import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementRequest;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementResponse;
import com.esri.arcgis.discovery.admin.rediscovery.util.Message;
import com.esri.arcgis.discovery.admin.rediscovery.util.ObjectPoolStats;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceConfigurationWrapper;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.util.ArrayList;
import java.util.List;

public class GenericServiceActor extends UntypedActor
{

    /**
     * Stays null until preStart builds it; Router is immutable, so every add or remove returns a
     * new instance that must be reassigned here.
     */
    private Router               router             = null;
    /**
     * Both bounds come from the service's per-node settings: minInstances children are created up
     * front, and maxInstances caps growth in dispatchMessage.
     */
    private int                  minInstances       = 0;
    private int                  maxInstances       = 0;
    private String               folderName         = null;
    private String               serviceName        = null;
    private String               serviceType        = null;
    private Service              service            = null;
    private String               fqServiceName      = null;
    /**
     * The same instance is handed to every child through Props, so the children and this actor
     * read one shared count of free objects.
     */
    private ObjectPoolStats      poolStats;

    private Logger               logger = LoggerFactory.getServerLogger(PathFinder.getDefaultLogHomeDir(),
                                            PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

    private static final String[] messages;

    /**
     * Any failure, including an unknown service, surfaces as a RuntimeException, so the actor
     * cannot be created without a resolved Service.
     */
    public GenericServiceActor(String folderName, String serviceName, String serviceType)
    {
        this.folderName    = folderName;
        this.serviceName   = serviceName;
        this.serviceType   = serviceType;

        this.fqServiceName = ServiceNameBuilder.buildFQServiceName(folderName, serviceName, serviceType);
        try
        {
            this.service = ServiceConfigurationWrapper.getService(folderName, serviceName, serviceType);

            // This exception is caught below and wrapped again, so callers see it as the cause of
            // an outer RuntimeException.
            if (this.service == null)
            {
                String classicFQName = ServiceNameBuilder.buildClassicFQServiceName(folderName, serviceName, serviceType);
                throw new RuntimeException (messages[7] + classicFQName + messages[8]);
            }
            
            minInstances  = service.getMinInstancesPerNode();
            maxInstances  = service.getMaxInstancesPerNode();
            poolStats     = new ObjectPoolStats(minInstances, maxInstances);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Messages that are neither Message nor Terminated fall through with no action.
     */
    @Override
    public void onReceive(Object message)
    throws Exception
    {
        try
        {
            if (message instanceof Message)
            {
                Message msg = (Message)message;
                switch (msg.type)
                {
                    case EXCEPTION:
                    {
                        // The payload is cast without a check, so an EXCEPTION message must carry
                        // an Exception; it is only logged at debug level.
                        Exception e = (Exception) msg.messageData;
                        logger.debug (e);
                        break;
                    }
                    case MANAGEMENT_RESPONSE:
                    {
                        ManagementResponse mgtr = (ManagementResponse)msg.messageData;
                        Object response = mgtr.response;

                        // Non-string responses end handling here with no further action.
                        if (! (response instanceof String))
                            return;
                        
                        String resp = (String)response;
                        // A matching reply stops the sending child and removes it from the router,
                        // which shrinks the pool.
                        if (resp.equalsIgnoreCase(messages[2]))
                        {
                            context().stop(getSender());
                            router = router.removeRoutee(getSender());
                        }
                        break;
                    }
                    case MANAGEMENT_REQUEST:
                    {
                        ManagementRequest mgt = (ManagementRequest)msg.messageData;
                        
                        String inFQServiceName = ServiceNameBuilder.buildFQServiceName(
                                    mgt.folderName, mgt.serviceName, mgt.serviceType);
                    
                        ManagementRequest.Resource res = mgt.resource;
                        ManagementRequest.Event ev = mgt.event;

                        // Folder, name and type are joined and compared ignoring case; a request
                        // for any other service gets a FAILED reply with null data.
                        if (fqServiceName.equalsIgnoreCase(inFQServiceName))
                        {
                            if (ev == ManagementRequest.Event.STATS)
                            {
                                // Replies with the shared pool statistics as JSON, sent to whoever
                                // asked.
                                msg = Message.buildManagementResponse (ManagementResponse.ResponseStatus.SUCCEEDED, poolStats.toJSON());
                                getSender().tell(msg, getSelf());
                                break;
                            }
                            // Other events for this service get no reply
                            break;
                        }

                        msg = Message.buildManagementResponse(ManagementResponse.ResponseStatus.FAILED, null);
                        getSender().tell(msg, getSelf());
                        break;
                    }
                    case SERVICE_REQUEST:
                    {
                        dispatchMessage (msg);
                        break;
                    }
                }
            }
            else if (message instanceof Terminated)
            {
                // Each child is watched when created, so its death arrives here and it leaves the
                // router.
                router = router.removeRoutee(((Terminated)message).actor());
            }
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * Grows the pool only when no object is free. Example: with maxInstances 4, three routees and
     * zero free objects, a fourth child is created and added, then the request is routed. With
     * four routees and zero free, nothing is added and the request still queues at the child with
     * the smallest mailbox.
     */
    private void dispatchMessage (Object message)
    {
        try
        {
            logger.debug (messages[6] + router.routees().size());
            if (poolStats.getFreeObjects() == 0)
            {
                logger.debug (messages[4] + router.routees().size());
                if (router.routees().size() < maxInstances)
                {
                    ActorRef serverObject = getContext().actorOf(Props.create(GenericServerObjectActor.class,
                    		folderName, serviceName, serviceType, poolStats, service, true));
                    getContext().watch(serverObject);
                    router = router.addRoutee(new ActorRefRoutee(serverObject));
                    ((Message)message).waitTimeoutLatch.countDown();
                }
                logger.debug (messages[5] + router.routees().size());
            }
        }
        catch (RuntimeException re)
        {
        	throw re;
        }
        // Passing the original sender lets the child reply straight to the requester rather than
        // to this actor.
        router.route(message, getSender());
    }

    @Override
    public void preStart() throws Exception
    {
        // Builds minInstances children; these are created with false as the final argument, while
        // children added on demand in dispatchMessage pass true.
        logger.debug (messages[0]);
        super.preStart();
        logger.debug (messages[1] + fqServiceName + "");

        List<Routee> routees = new ArrayList<>();

        for (int i = 0; i < minInstances; i++)
        {
            ActorRef serverObject = getContext().actorOf(Props.create(GenericServerObjectActor.class,
            		folderName, serviceName, serviceType, poolStats, service, false));
            getContext().watch(serverObject);
            routees.add(new ActorRefRoutee(serverObject));
            // When singleRun is set, the loop stops after the first child whatever minInstances
            // is.
            if (GPJobExecutorSingleton.singleRun)
                break;
        }
        // SmallestMailboxRoutingLogic sends each message to the routee with the fewest queued
        // messages.
        router = new Router(new SmallestMailboxRoutingLogic(), routees);
    }

    @Override
    public void aroundPostStop()
    {
        logger.debug (messages[3]);
        super.aroundPostStop();
    }

    // Reverses the XOR encoding of the stored message strings
    private static String decode(String s)
    {
        // Each character is XORed with a key picked by its position modulo 5, so the five keys
        // repeat in order; for example index 7 gives 7 % 5 = 2 and uses 26. Because XOR is its own
        // inverse, the same pass undoes the stored form, and intern returns the canonical copy.
        char[] chars = s.toCharArray();
        int i = 0;
        while (i < chars.length)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 117;
                    break;
                case 1:
                    key = 61;
                    break;
                case 2:
                    key = 26;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 126;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    /**
     * Fills the nine-entry messages table once, at class load, before any instance runs; the
     * entries are used as log text and as parts of the missing-service error.
     */
    static
    {
        String []v = new String[9];
        v[0] = decode("");
        v[1] = decode("");
        v[2] = decode("");
        v[3] = decode("");
        v[4] = decode("");
        v[5] = decode("");
        v[6] = decode("");
        v[7] = decode("");
        v[8] = decode("");
        messages = v;
    }
}
