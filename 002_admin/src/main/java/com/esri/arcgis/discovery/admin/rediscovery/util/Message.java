package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A message between the app server and its actors: its type and its data. A request's latch is
 * counted down when an actor picks the request up; a request no longer active is dropped.
 */
public class Message
{
	public enum MessageType
	{
		MANAGEMENT_REQUEST, MANAGEMENT_RESPONSE, SERVICE_REQUEST, SERVICE_SYNC_REQUEST, SERVICE_RESPONSE, CATALOG_REQUEST, CATALOG_RESPONSE, EXCEPTION
	}

	public MessageType type;
	public Object messageData;
	/**
	 * One count: the first countDown releases the waiter, and later ones change nothing.
	 */
	public final CountDownLatch waitTimeoutLatch = new CountDownLatch(1);
	public final AtomicBoolean isMessageActive = new AtomicBoolean(true);

	public static Message buildManagementRequest(String folderName, String serviceName, String serviceType, ManagementRequest.Resource resource,
			ManagementRequest.Event event)
	{
		return build(MessageType.MANAGEMENT_REQUEST, new ManagementRequest(folderName, serviceName, serviceType, resource, event));
	}

	public static Message buildManagementResponse(ManagementResponse.ResponseStatus status, Object response)
	{
		return build(MessageType.MANAGEMENT_RESPONSE, new ManagementResponse(status, response));
	}

	/** @param fqsn the fully qualified name of the service the request is for */
	public static Message buildServiceRequest(String fqsn, Request request, MessageType type)
	{
		// The caller picks the type, so the same request data can travel as a normal or a sync
		// request.
		return build(type, new ServiceRequest(fqsn, request));
	}

	public static Message buildServiceResponse(Response response, MessageType type)
	{
		return build(type, new ServiceResponse(response));
	}

	public static Message buildExceptionMessage(Exception e)
	{
		return build(MessageType.EXCEPTION, e);
	}

	/**
	 * Every message is made here, each with its own fresh latch and an active flag set to true.
	 */
	private static Message build(MessageType type, Object data)
	{
		Message message = new Message();
		message.type = type;
		message.messageData = data;
		return message;
	}
}
