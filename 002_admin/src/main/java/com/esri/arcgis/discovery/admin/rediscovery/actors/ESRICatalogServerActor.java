/*
 * An Akka actor that answers catalog service requests one message at a time and replies to the
 * sender with a catalog response message. WSDL requests are answered locally from the schema
 * directory. Every other request goes to a utility object held in a server context, which is
 * created on first use and created again after a connection failure. The context and utility
 * object belong to this actor alone; they are released when a remote call fails or the actor
 * stops.
 */
package com.esri.arcgis.discovery.admin.rediscovery.actors;

import akka.actor.UntypedActor;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.WsdlRequest;
import com.esri.arcgis.discovery.WsdlResponse;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.rediscovery.util.Message;
import com.esri.arcgis.discovery.admin.rediscovery.util.RemoteCatalog;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceRequest;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.servicelib.AGSCapacityException;
import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerContext;
import com.esri.arcgis.discovery.servicelib.ServerContextFactory;
import com.esri.arcgis.discovery.servicelib.ServerContextType;
import com.esri.arcgis.discovery.servicelib.UtilityObject;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.WSDLUtil;

import java.io.File;
import java.rmi.ConnectException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * This actor is responsible for taking a request message and pass it on to the AGS utility object
 * and return the result as a response. This actor creates a Catalog Service ArcObject instance corresponding to
 * the isolation level (HIGH/LOW/IN_PROC)
 *
 */
public class ESRICatalogServerActor extends UntypedActor  {

    public static final String ISOLATION_LEVEL_PROP = "";

    public static final String MAX_INST_PER_CTXT_PROP = "";

    public static final String ISOLATION_LEVEL_LOW = "";
    public static final String ISOLATION_LEVEL_HIGH = "";
    public static final String ISOLATION_LEVEL_IN_PROC = "";

    /**
     * Recomputed on each call to createCatalogContext; it keeps the last chosen level between
     * calls.
     */
    private String isolationLevel = null;
    /**
     * Holds the server context that owns utilityObject; both are set together in
     * createCatalogContext and cleared in releaseContext.
     */
    private ServerContext serverContext = null;
    private UtilityObject utilityObject = null;

    private Logger logger = LoggerFactory.getServerLogger(
            PathFinder.getDefaultLogHomeDir(),
            PathFinder.getEtcDir(false),
            PathFinder.getDefaultStatsDir());

    /**
     * Filled once by the static initializer and then read only by fixed index, so the order of the
     * encoded table below must not change.
     */
    private static final String[] STRINGS;

    static {
        // Entries with identical encoded text decode to identical strings, since decoding depends
        // only on each character and its position.
        String[] encoded = new String[] {
                "", "", "", "", "", "", "", "\073\176\114", "\073\176\114", "", "",
                "\077\170\134\051", "\076\177\104\061\175\070\162", "", "", "", "", "\076\177\104\061\175\070\162", "", "", "\077\170\134\051", ""
        };
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            STRINGS[index] = decode(encoded[index]);
        }
    }

    /**
     * Reverses the XOR encoding of a string from the string table.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        // The key cycles with period five, so the same character decodes differently at positions
        // 0 and 1 but the same way at positions 0 and 5.
        for (int position = 0; position < chars.length; position++) {
            int key;
            switch (position % 5) {
                case 0:
                    key = 119;
                    break;
                case 1:
                    key = 49;
                    break;
                case 2:
                    key = 27;
                    break;
                case 3:
                    key = 97;
                    break;
                default:
                    key = 47;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
        }
        // Interning gives equal decoded strings a single shared instance, which the reference
        // comparison in createCatalogContext depends on.
        return new String(chars).intern();
    }


    /* (non-Javadoc)
     * @see akka.actor.UntypedActor#preStart()
     */
    @Override
    public void preStart() throws Exception {
    }

      /* (non-Javadoc)
     * @see akka.actor.UntypedActor#onReceive(java.lang.Object)
     */
    @Override
    public void onReceive(Object message) throws Exception {
        ServiceRequest req;
        Request request = null;

        try {

        // Messages that are not a Message are ignored and get no reply.
        if (message instanceof Message) {
            // If messageData is not a ServiceRequest, the cast throws ClassCastException, which
            // the final catch logs and rethrows wrapped.
            req = (ServiceRequest) ((Message)message).messageData;

            if (req != null) {
                request = req.request;
            }

            // A missing ServiceRequest or request ends handling without a reply, so the sender
            // must not wait for one.
            if (request == null) {
                return;
            }

            Response response;
            if (request instanceof WsdlRequest) {
                response = handleWsdlRequest((WsdlRequest) request);

            } else {

                // The context is created lazily on the first non-WSDL request rather than in
                // preStart.
                if (utilityObject == null) {
                    logger.log(Level.SEVERE, AgsadminLogCode.SO_INSTANCE_CRASHED.params(STRINGS[1]),
                        new String[0]);
                    createCatalogContext();
                }
                response = utilityObject.handleRequest(request);

            }

            Message resMessage = Message.buildServiceResponse(response, Message.MessageType.CATALOG_RESPONSE);
            // The reply goes to the original sender, with this actor as its sender.
            getSender().tell(resMessage, getSelf());
        }
        } catch (ConnectException e) {
            // An exception is thrown if the SO is unable to accept connections through the port.
            // We attempt to recreate the context and process the request again.
            logger.log(Level.SEVERE, AgsadminLogCode.SO_INSTANCE_CRASHED.params(STRINGS[2]),
            new String[0]);
            // Only one retry is made; if creating the context or the retried request fails, the
            // error is wrapped and thrown to the actor's supervisor.
            try {

                createCatalogContext();
                getSender().tell(Message.buildServiceResponse(utilityObject.handleRequest(request),
                        Message.MessageType.CATALOG_RESPONSE), getSelf());
            } catch (Exception ex) {
                throw new Exception(ex);
            }
        } catch (RemoteException e) {
            // This handler must follow the ConnectException handler, because ConnectException is a
            // subclass of RemoteException and Java rejects a catch block that an earlier one makes
            // unreachable.
            logger.log(Level.SEVERE,
                    AgsadminLogCode.REQUEST_PROCESSING_FAILED.params(STRINGS[4]),
                    new String[0]);
            logger.debug(e);
            // The context is released before the exception is thrown, so the remote instance is
            // shut down even though the request fails.
            releaseContext();
            throw new Exception(AgsadminLogCode.REQUEST_PROCESSING_FAILED
                    .params(STRINGS[6]).message() + e);
        } catch (Exception e) {
            LogCode code = AgsadminLogCode.REQUEST_PROCESSING_FAILED
            .params(STRINGS[5]);
            logger.log(Level.SEVERE, code, e);
            throw new Exception(AgsadminLogCode.REQUEST_PROCESSING_FAILED
            .params(STRINGS[3]).message() + e);
        }
    }

    /* (non-Javadoc)
     * @see akka.actor.UntypedActor#aroundPostStop()
     */
    @Override
    public void aroundPostStop() {
        // Frees the remote instance when the actor stops, so a stopped actor leaves no server
        // context behind.
        releaseContext();
    }

    /**
     * A method that handles WSDL Request.
     *
     * @param request Request
     * @return Response
     * @throws Exception when this method throws an error
     */
    protected Response handleWsdlRequest(WsdlRequest request) throws Exception {
        // The separator is appended so that WSDLUtil receives a directory path ending in a
        // separator.
        String schemaDir = PathFinder.getXmlSchemaDir() + File.separator;
        // The WSDL is built from the URL of the incoming request, so each caller gets documents
        // that point back at the address it used.
        String resWsdl = WSDLUtil.getWSDLForServiceCatalog(request.getRequestURL(), schemaDir);

        return new WsdlResponse(resWsdl);
    }

    /**
     * This method creates a Catalog Service instance with the selected isolation level property.
     *
     * @throws AGSException If the utility object cannot be instantiated.
     * @throws AGSCapacityException if we cannot create the required number of instances of the server object.
     * @throws RemoteException if we are unable to communicate with the server.
     */

    private void createCatalogContext() throws AGSException, AGSCapacityException, RemoteException {

        // Read once at entry; it decides both the fallback level and whether low isolation
        // overrides in-process.
        boolean singleRun = GPJobExecutorSingleton.singleRun;

        // Get the isolation model for this service
        logger.debug(STRINGS[16] + isolationLevel  + "");

        // The debug line above logs the level left by the previous call, or null on the first
        // call.
        try {
            // Table entries 11 and 20 are encoded identically, so this value passes the
            // accepted-value check below unchanged.
            isolationLevel = STRINGS[11];
        } catch(IllegalArgumentException ex) {
            logger.log(Level.WARNING,
                AgsadminLogCode.MISSING_ISOLATION_LEVEL_PROPERTY.params(STRINGS[9]),
                new String[0]);
            isolationLevel = null;
        }

        // Check for default values
        if (isolationLevel == null ) {
            isolationLevel = STRINGS[13];
        } else if (isolationLevel.equalsIgnoreCase(STRINGS[7])
                   || isolationLevel.equalsIgnoreCase(STRINGS[20])
                   || isolationLevel.equalsIgnoreCase(STRINGS[17])) {

            //Do nothing
        } else {
            // A level that is not one of the three accepted values is replaced by a fallback, and
            // singleRun replaces it again with the default.
            isolationLevel = STRINGS[10];
            if (singleRun) {
                isolationLevel = STRINGS[13];
            }
        }
        int instances = 1;

        // This is a reference comparison; it works only because every table entry is interned and
        // isolationLevel is always assigned from the table.
        if (isolationLevel == STRINGS[19]) {
            instances = 8;
        }

        logger.debug(STRINGS[18]);
        // High isolation is used unless the level matches one of the two checks below.
        ServerContextType contextType = ServerContextType.HIGH_ISOLATION;

        if (isolationLevel.equalsIgnoreCase(STRINGS[12])) {
            contextType = ServerContextType.INPROC;
            // Under singleRun, a level that also matches entry 8 gets low isolation instead of
            // in-process.
            if (singleRun && isolationLevel.equalsIgnoreCase(STRINGS[8])) {
                contextType = ServerContextType.LOW_ISOLATION;
            }
        } else if (isolationLevel.equalsIgnoreCase(STRINGS[8])) {
            contextType = ServerContextType.LOW_ISOLATION;
        }

        List<String> extensions = new ArrayList<String>();
        extensions.add(STRINGS[14]);

        // The context is created with one extension and either one instance or eight.
        serverContext = ServerContextFactory.createContext(
                contextType, instances,
                EsriProductCode.SERVER, STRINGS[15], extensions);

        logger.debug(STRINGS[21]);
        // The utility object is created inside the new context from the RemoteCatalog class name,
        // and onReceive sends all non-WSDL requests to it.
        utilityObject = serverContext.createUtilityObject(RemoteCatalog.class.getName(), null);

    }

    /**
     * This method destroys the server context if any
     */
    private void releaseContext() {
        logger.debug(STRINGS[0]);

        if (utilityObject != null) {
            try {
                // The utility object is shut down before its context is released.
                utilityObject.shutdown();
            } catch (ConnectException ex) {
                // A connection failure on shutdown clears both references and returns without
                // calling release on the context.
                utilityObject = null;
                serverContext = null;
                return;
            } catch (Exception ex) {
            }
        }

        if (serverContext != null) {
            try {
                serverContext.release();
            } catch (Exception ex) {
            }
            // The reference is cleared even if release threw.
            serverContext = null;
        }
    }
}
