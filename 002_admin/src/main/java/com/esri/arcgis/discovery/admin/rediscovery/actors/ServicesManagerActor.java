/*
 * Supervises one child actor per running service and routes messages to them. A SERVICES_MANAGER
 * request either fills the child map from the site's folder and service configuration (INITIALIZE)
 * or stops and drops every child (STOP). A SERVICE request starts, stops or queries one child.
 * Service requests go to the child keyed by their fully qualified service name, catalog requests
 * to the one catalog child made in preStart, and a failed lookup gets an EXCEPTION reply. The map
 * is touched only from onReceive and the lifecycle hooks, so it stays confined to this actor's
 * one-message-at-a-time processing.
 */
package com.esri.arcgis.discovery.admin.rediscovery.actors;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.UntypedActor;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementRequest;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementRequest.Event;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementRequest.Resource;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementResponse.ResponseStatus;
import com.esri.arcgis.discovery.admin.rediscovery.util.Message;
import com.esri.arcgis.discovery.admin.rediscovery.util.Message.MessageType;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceRequest;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.util.HashMap;
import java.util.Map;

public class ServicesManagerActor extends UntypedActor {

  private ActorRef catalogActor;
  /**
   * Keyed by ServiceNameBuilder.buildFQServiceName over folder, service and type. Akka runs
   * preStart before the first message, so onReceive always sees this map created.
   */
  private Map<String, ActorRef> serviceActors = null;
  private static Logger logger = LoggerFactory.getServerLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

  /**
   * Filled once at class load. Indexes 1 and 9, 2 and 6, and 5 and 7 come from identical literals,
   * so the INITIALIZE and START paths test provider and type against the same values.
   */
  private static final String[] strings = initializeStrings();

  @Override
  public void preStart() throws Exception{
    logger.debug(strings[0]);
    // Created once and reused for every CATALOG_REQUEST until the actor stops.
    catalogActor = getContext().actorOf(Props.create(ESRICatalogServerActor.class));
    serviceActors = new HashMap<String, ActorRef>();
  }

  @Override
  public void aroundPostStop(){
    logger.debug(strings[10]);
    // The service actors are children of this context, so Akka stops them along with this actor;
    // clearing the map only drops the references.
    context().stop(catalogActor);
    serviceActors.clear();
  }

  @Override
  public void onReceive(Object message) throws Exception {
    // Any object that is not a Message is dropped with no reply.
    if (message instanceof Message == false)
      return;

    Message m = (Message) message;
    switch(m.type) {
      case MANAGEMENT_REQUEST :
        ManagementRequest managementRequest = (ManagementRequest) m.messageData;
        String folder = managementRequest.folderName;
        String service = managementRequest.serviceName;
        String type = managementRequest.serviceType;
        // Built before the resource is checked, so SERVICE events can look it up directly in
        // serviceActors.
        String fqsn = ServiceNameBuilder.buildFQServiceName(folder, service, type);
        Resource resource = managementRequest.resource;
        Event event = managementRequest.event;
        if (resource == Resource.SERVICES_MANAGER) {
          if (event == Event.INITIALIZE) {
            SiteManager siteManager = SiteManager.getInstance();
            // If the site is not ready, nothing is created, yet SUCCEEDED is still sent below.
            if (siteManager.isSiteReady()) {
              ServiceManager serviceManager = siteManager.getServiceManager();               
              Folder[] folders = serviceManager.getAllFolders();
              for (Folder folderObject : folders) {
                Service[] servicesInFolder = serviceManager.getAllServices(folderObject.getName());
                for (Service serviceInFolder : servicesInFolder) {
                  if (serviceInFolder.getConfiguredState() == State.STARTED) {
                    // Only services configured as STARTED qualify. A null provider or one matching
                    // strings[5] or strings[9] passes, and singleRun lets any provider through.
                    if (serviceInFolder.getProvider() == null || serviceInFolder.getProvider().equalsIgnoreCase(strings[5]) || (serviceInFolder.getProvider().equalsIgnoreCase(strings[9])) || ( GPJobExecutorSingleton.singleRun)) {
                      String serviceName = ServiceNameBuilder.buildFQServiceName(folderObject.getName(), serviceInFolder.getName(), serviceInFolder.getType());
                      // This check makes a repeated INITIALIZE create no second actor for a name
                      // already in the map.
                      if (serviceActors.containsKey(serviceName) == false) {
                        logger.debug(strings[4] + serviceName + "");
                        ActorRef serviceActorRef = null;
                        // A type matching strings[2], ignoring case, gets a GPServiceActor; every
                        // other type gets a GenericServiceActor.
                        if (serviceInFolder.getType().equalsIgnoreCase(strings[2]))
                          serviceActorRef = getContext().actorOf(Props.create(GPServiceActor.class,folderObject.getName(), serviceInFolder.getName(), serviceInFolder.getType()));
                        else
                          serviceActorRef = getContext().actorOf(Props.create(GenericServiceActor.class,folderObject.getName(), serviceInFolder.getName(), serviceInFolder.getType()));
                        if (serviceActorRef != null) {
                          serviceActors.put(serviceName, serviceActorRef);
                        }
                      }
                    }
                  }
                  // With singleRun set, both loops end after the first service of the first
                  // folder, whether or not that service got an actor.
                  if (GPJobExecutorSingleton.singleRun)
                    break;
                }
                if (GPJobExecutorSingleton.singleRun)
                  break;
              }
            }
            Message response = Message.buildManagementResponse(ResponseStatus.SUCCEEDED,null);
            getSender().tell(response, getSelf());
          }
          else if (event == Event.INITIALIZE_TEST) {
            Message response = Message.buildManagementResponse(ResponseStatus.SUCCEEDED,null);
            getSender().tell(response, getSelf());
          }          
          else if (event == Event.STOP) {
            logger.debug(strings[8]);
            // With singleRun set, the loop stops after the first actor in the map's iteration
            // order.
            for (ActorRef serviceActorRef : serviceActors.values()) {
              context().stop(serviceActorRef);
              if (GPJobExecutorSingleton.singleRun)
                break;
            }
            // Empties the whole map so a later INITIALIZE can rebuild every entry.
            serviceActors.clear();
            Message response = Message.buildManagementResponse(ResponseStatus.SUCCEEDED,null);
            getSender().tell(response, getSelf());    
          }
          else
            replyServiceNotFound(m);
        }
        else if (resource == Resource.SERVICE) {
          if (event == Event.START) {
            //Start a  new Service Actor
            Service serviceConfig = SiteManager.getInstance().getServiceManager().getService(folder, service, type);
            // SUCCEEDED is sent in every case: a missing config, a provider that does not match,
            // or an actor that already exists.
            if ((serviceConfig != null) && (serviceConfig.getProvider() == null || serviceConfig.getProvider().equalsIgnoreCase(strings[7]) || (serviceConfig.getProvider().equalsIgnoreCase(strings[1])))) {
              logger.debug(strings[3] + fqsn + "");
              if (serviceActors.containsKey(fqsn) == false) {
                ActorRef serviceActorRef = null;
                // Same selection as INITIALIZE: a type matching strings[6] gets GPServiceActor,
                // anything else GenericServiceActor.
                if (type.equalsIgnoreCase(strings[6]))
                  serviceActorRef = getContext().actorOf(Props.create(GPServiceActor.class,folder, service, type));
                else
                  serviceActorRef = getContext().actorOf(Props.create(GenericServiceActor.class,folder, service, type));

                if (serviceActorRef != null) {
                  serviceActors.put(fqsn, serviceActorRef);
                }
              }
            }
            Message response = Message.buildManagementResponse(ResponseStatus.SUCCEEDED,null);
            getSender().tell(response, getSelf());
          }
          else {
            // A STOP for a name not in the map falls through to the not-found reply.
            if ((event == Event.STOP) && (serviceActors.containsKey(fqsn))) {
              //Stop the Service Actor
              context().stop(serviceActors.get(fqsn));
              serviceActors.remove(fqsn);
              Message response = Message.buildManagementResponse(ResponseStatus.SUCCEEDED,null);
              getSender().tell(response, getSelf());
            }
            else if ((event == Event.STATS) && (serviceActors.containsKey(fqsn))) {
              // The original sender is kept, so any reply from the child goes straight to the
              // requester; this actor sends nothing itself.
              serviceActors.get(fqsn).tell(message, getSender());
            }
            else
              replyServiceNotFound(m);
          }
        }
        else {
          //Anything that is neither a SERVICES_MANAGER nor a SERVICE request gets a service-not-found reply
          replyServiceNotFound(m);
        }
        break;
      case SERVICE_REQUEST :
        ServiceRequest serviceRequest = (ServiceRequest) m.messageData;
        String servicename = serviceRequest.fqsn;
        // Looked up by the request's own fqsn field, which must match the key format built at
        // START or INITIALIZE.
        if (serviceActors.containsKey(servicename)) {
          serviceActors.get(servicename).tell(message, getSender());
        }
        else {
          replyServiceNotFound(m);
        }
        break;
      case CATALOG_REQUEST :
        // Forwarded with the requester as sender, so the catalog child answers the requester
        // directly.
        catalogActor.tell(message, getSender());
        break;
      case EXCEPTION :
        // Exceptions are only logged; no reply is sent.
        Exception exception = (Exception) m.messageData;
        logger.debug(exception);
        break;
      default :
        break;
    }
  }

  private void replyServiceNotFound(Message request) {
    // The request's latch is counted down before the EXCEPTION reply is sent to the current
    // sender.
    request.waitTimeoutLatch.countDown();
    Message reply = new Message();
    reply.type = MessageType.EXCEPTION;
    reply.messageData = new Exception(AgsadminLogCode.SERVICE_NOT_FOUND.message());
    getSender().tell(reply,getSelf());
  }

  private static String[] initializeStrings() {
    // Eleven slots are filled in order by i++, so each call's position sets the index the handlers
    // read.
    String[] strings = new String[11];
    int i = 0;
    strings[i++] = decode("");
    strings[i++] = decode("\111\146\132\055\127\142\161\132\026\106\071\045");
    strings[i++] = decode("\117\104\152\007\107\176\161\113");
    strings[i++] = decode("");
    strings[i++] = decode("");
    strings[i++] = decode("\111\146\132\055\127\142\161\132\026\106");
    strings[i++] = decode("\117\104\152\007\107\176\161\113");
    strings[i++] = decode("\111\146\132\055\127\142\161\132\026\106");
    strings[i++] = decode("");
    strings[i++] = decode("\111\146\132\055\127\142\161\132\026\106\071\045");
    strings[i++] = decode("");
    return strings;
  }

  // Strings are stored XOR-encoded with a repeating five-value key
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      // The key cycles every five characters. For example, i = 7 gives 7 % 5 = 2, so that
      // character is XORed with 57.
      switch (i % 5) {
        case 0:
          key = 8;
          break;
        case 1:
          key = 20;
          break;
        case 2:
          key = 57;
          break;
        case 3:
          key = 98;
          break;
        default:
          key = 53;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    // intern returns the pooled instance, so equal decoded strings share one object.
    return new String(chars).intern();
  }
}
