/*
 * Akka actor that creates one ServicesManagerActor child on start and forwards management, service
 * and catalog requests to it. It logs exceptions carried in EXCEPTION messages and ignores
 * everything else. A static initializer builds the shared logger, decoded texts and restart
 * strategy once, before any instance runs.
 */
package com.esri.arcgis.discovery.admin.rediscovery.actors;

import akka.actor.ActorRef;
import akka.actor.OneForOneStrategy;
import akka.actor.Props;
import akka.actor.SupervisorStrategy;
import akka.actor.UntypedActor;
import akka.japi.Function;

import com.esri.arcgis.discovery.admin.rediscovery.util.Message;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

import scala.concurrent.duration.Duration;

/**Actor that forwards request messages to a child ServicesManagerActor
 *
 */
public class AkkaAppServerActor extends UntypedActor
{
    /** Actor reference for ServiceManager
     *
     */
    private ActorRef servicesManager;
    /**Logger instance
     *
     */
    private static Logger logger;
    /**Supervisor strategy instance for restarting actors
     *
     */
    private static SupervisorStrategy restartStrategy;
    /**Decoded texts: post-stop message, start message and restart time range
     *
     */
    private static final String[] STRINGS;

    static {
        // STRINGS must be filled before the strategy below reads STRINGS[2].
        STRINGS = new String[] {
                decode("", new int[] {60, 70, 3, 97, 95}),
                decode("", new int[] {60, 70, 3, 97, 95}),
                decode("\015\146\156\010\061\111\062\146", new int[] {60, 70, 3, 97, 95})
        };
        logger = LoggerFactory.getServerLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
                PathFinder.getDefaultStatsDir());
        // Allows at most 10 child restarts within the window parsed from STRINGS[2]; past that
        // limit Akka stops the child. Text that cannot be parsed fails class initialization.
        restartStrategy = new OneForOneStrategy(10, Duration.create(STRINGS[2]),
                new Function<Throwable, SupervisorStrategy.Directive>() {

                    private final String restartMessage = decode("", new int[] {66, 114, 93, 39, 125});

                    @Override
                    public SupervisorStrategy.Directive apply(Throwable t) {
                        logger.debug(restartMessage);
                        logger.debug(t);
                        // Every throwable gets the same restart directive, so the failed child is
                        // replaced by a fresh instance with its state discarded.
                        return SupervisorStrategy.restart();
                    }
                });
    }

    /**Decodes a string by XOR-ing each character with the key, cycling through the key
     *
     */
    private static String decode(String encoded, int[] key)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            // The key cycles through its entries, so with a five-entry key the character at index
            // 7 is XORed with key[2].
            chars[i] = (char) (chars[i] ^ key[i % key.length]);
        }
        return new String(chars).intern();
    }

    @Override
    public void preStart() throws Exception
    {
        logger.debug(STRINGS[1]);
        // Created through getContext, so the child is supervised by this actor and falls under
        // supervisorStrategy().
        servicesManager = getContext().actorOf(Props.create(ServicesManagerActor.class));
    }

    @Override
    public void aroundPostStop()
    {
        logger.debug(STRINGS[0]);
    }

    /**Specifies supervisor strategy to be used for the child actors
     *
     * @return strategy restarting a failed child within the allowed range of restarts/unit time
     */
    public SupervisorStrategy supervisorStrategy()
    {
        // One static strategy instance is shared by every AkkaAppServerActor.
        return restartStrategy;
    }

    @Override
    public void onReceive(Object msg) throws Exception
    {
        if (msg instanceof Message)
        {
            Message requestMsg = (Message) msg;
            switch (requestMsg.type)
            {
            case MANAGEMENT_REQUEST:
                // Passing getSender() keeps the original requester as sender, so
                // ServicesManagerActor replies go straight to it rather than through this actor.
                servicesManager.tell(msg, getSender());
                break;
            case SERVICE_REQUEST:
                servicesManager.tell(msg, getSender());
                break;
            case MANAGEMENT_RESPONSE:
                // Responses reaching this actor are dropped.
                break;
            case CATALOG_REQUEST:
                servicesManager.tell(msg, getSender());
                break;
            case CATALOG_RESPONSE:
                break;
            case EXCEPTION:
                // Assumes messageData holds an Exception; any other type throws ClassCastException
                // out of onReceive, which Akka hands to this actor's own supervisor.
                Exception ex = (Exception) requestMsg.messageData;
                logger.debug(ex);
                break;
            default:
                break;
            }
        }
    }
}
