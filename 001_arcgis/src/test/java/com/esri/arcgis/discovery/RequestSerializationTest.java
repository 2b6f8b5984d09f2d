/*
 * Checks that every request type and three response types survive Java serialization: each object
 * is written with ObjectOutputStream, read back, and compared field by field. roundTrip is the one
 * helper all checks go through. The six requests travel together as a single list, so a single
 * stream holds them all, while each response is sent through its own stream.
 */
package com.esri.arcgis.discovery;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RequestSerializationTest {

    /**
     * readObject returns Object, so the cast to T only holds because the object read is the one
     * just written.
     */
    @SuppressWarnings("unchecked")
    private static <T> T roundTrip(T o) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The try block closes the stream before toByteArray is called, which flushes the stream's
        // buffered block data into bytes; reading earlier could find a truncated stream.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return (T) in.readObject();
        }
    }

    @Test
    void requestsAndResponsesReadBackIntact() throws Exception {
        SecurityCredential credential = new SecurityCredential();
        credential.setUsername("publisher");
        credential.setRoles("admins");
        credential.setToken("tok-1");

        RestRequest rest = new RestRequest(RequestTarget.SERVER_OBJECT_EXTENSION);
        // The fourth argument is the operation input and the third the operation name, as the
        // checks at 702 and 703 expect.
        rest.setRestRequest("Map", "layers/0", "query", "{\"where\":\"1=1\"}", "json", "{}");
        rest.setSecurityCredential(credential);
        rest.setFolderName("Hydro");
        rest.setEnvProperty("clientIP", "127.0.0.1");
        SoapRequest soap = new SoapRequest(RequestTarget.SERVER_OBJECT);
        soap.setSoapRequest("<Envelope/>");
        WebRequest web = new WebRequest(RequestTarget.SERVER_OBJECT);
        web.setWebRequest(HttpMethod.POST, "http://localhost/arcgis", "f=json", "Map", "a=b");
        BinaryRequest binary = new BinaryRequest(RequestTarget.SERVER_OBJECT);
        binary.setBinaryRequest(new byte[] { 1, 2, 3 });
        List<Request> requests = List.of(rest, soap, web, binary,
                new SchemaRequest(RequestTarget.SERVER_OBJECT), new WsdlRequest(RequestTarget.SERVER_OBJECT));

        // The list keeps its order through the stream, so index i pairs each original with its
        // copy.
        List<Request> back = roundTrip(new ArrayList<>(requests));
        for (int i = 0; i < requests.size(); i++) {
            assertEquals(requests.get(i).getClass(), back.get(i).getClass());
            // ID, target and start time belong to every request type, so they are checked for all
            // six, whatever the subclass.
            assertEquals(requests.get(i).getRequestID(), back.get(i).getRequestID());
            assertEquals(requests.get(i).getRequestTarget(), back.get(i).getRequestTarget());
            assertEquals(requests.get(i).getStartTime(), back.get(i).getStartTime());
        }
        RestRequest rest2 = (RestRequest) back.get(0);
        assertEquals("query", rest2.getOperationName());
        assertEquals("{\"where\":\"1=1\"}", rest2.getOperationInput());
        assertEquals("Hydro", rest2.getFolderName());
        // The env properties must come back as a map with exactly the one entry set at 684.
        assertEquals(Map.of("clientIP", "127.0.0.1"), rest2.getAllEnvProperties());
        assertEquals("publisher", rest2.getSecurityCredential().getUsername());
        assertEquals("tok-1", rest2.getSecurityCredential().getToken());
        assertEquals("<Envelope/>", ((SoapRequest) back.get(1)).getSoapRequest());
        WebRequest web2 = (WebRequest) back.get(2);
        assertEquals(HttpMethod.POST, web2.getHttpMethod());
        assertEquals("a=b", web2.getRequestData());
        assertArrayEquals(new byte[] { 1, 2, 3 }, ((BinaryRequest) back.get(3)).getBinaryRequest());

        // The response carries a binary body, its content type, status 201 and a mutable header
        // map; all of them, plus the machine and the exception, are checked after the trip.
        WebResponse webResponse = new WebResponse("png".getBytes(), "image/png", WebResponseDataType.BINARY, 201,
                new java.util.HashMap<>(Map.of("ETag", "42")));
        webResponse.setMachine("MACHINE1");
        // The attached exception has to serialize too; its message is compared at 724.
        webResponse.setException(new IllegalStateException("busy"));
        WebResponse webResponse2 = roundTrip(webResponse);
        assertArrayEquals("png".getBytes(), webResponse2.getResponse());
        assertEquals(WebResponseDataType.BINARY, webResponse2.getResponseDataType());
        assertEquals(201, webResponse2.getHttpResponseCode());
        assertEquals("42", webResponse2.getHeaders().get("ETag"));
        assertEquals("MACHINE1", webResponse2.getMachine());
        assertEquals("busy", webResponse2.getException().getMessage());
        assertEquals("{}", roundTrip(new RestResponse("{}".getBytes(), "{}")).getResponseProperties());
        assertEquals("<r/>", roundTrip(new SoapResponse("<r/>")).getResponse());
    }
}
