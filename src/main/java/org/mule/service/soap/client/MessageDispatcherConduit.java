/*
 * Turns CXF's outgoing message into a call to the configured MessageDispatcher. prepare gives each
 * request an in-memory buffer that CXF writes the serialized envelope into. close then sends the
 * buffered bytes, the Content-Type and any SOAPAction header to the dispatcher. It wraps the
 * response stream in a new message on the same exchange and passes it to the observer CXF
 * registered, which runs the client's inbound interceptors. For a request, close must follow
 * prepare; a message with no output stream is treated as a response and only released.
 */
package org.mule.service.soap.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.cxf.common.logging.LogUtils;
import org.apache.cxf.message.Message;
import org.apache.cxf.message.MessageImpl;
import org.apache.cxf.transport.AbstractConduit;
import org.apache.cxf.ws.addressing.EndpointReferenceUtils;
import org.mule.runtime.extension.api.soap.message.DispatchingRequest;
import org.mule.runtime.extension.api.soap.message.DispatchingResponse;
import org.mule.runtime.extension.api.soap.message.MessageDispatcher;

/**
 * A CXF {@link org.apache.cxf.transport.Conduit} that hands each outgoing message to a
 * {@link MessageDispatcher} and feeds the response it gets back into the client's inbound chain.
 */
final class MessageDispatcherConduit extends AbstractConduit {

  private static final Logger LOG = LogUtils.getL7dLogger(MessageDispatcherConduit.class);
  private static final String CONTENT_TYPE = "Content-Type";
  private static final String SOAP_ACTION = "SOAPAction";

  private final String address;
  private final MessageDispatcher dispatcher;

  MessageDispatcherConduit(String address, MessageDispatcher dispatcher) {
    super(EndpointReferenceUtils.getEndpointReference(address));
    this.address = address;
    this.dispatcher = dispatcher;
  }

  @Override
  public void prepare(Message message) {
    // Buffering the whole request lets close hand the dispatcher one complete stream, so nothing
    // is sent while CXF is still writing.
    message.setContent(OutputStream.class, new ByteArrayOutputStream());
  }

  @Override
  public void close(Message message) throws IOException {
    ByteArrayOutputStream out = (ByteArrayOutputStream) message.getContent(OutputStream.class);
    if (out == null) {
      // A response message is closed once the exchange completes: release its stream.
      super.close(message);
      return;
    }
    out.close();

    Map<String, String> headers = new HashMap<>();
    Object contentType = message.get(Message.CONTENT_TYPE);
    if (contentType != null) {
      headers.put(CONTENT_TYPE, contentType.toString());
    }
    @SuppressWarnings("unchecked")
    Map<String, List<String>> protocolHeaders = (Map<String, List<String>>) message.get(Message.PROTOCOL_HEADERS);
    if (protocolHeaders != null && protocolHeaders.get(SOAP_ACTION) != null) {
      // Several SOAPAction values are joined into one header, so ["a", "b"] becomes "a,b".
      headers.put(SOAP_ACTION, String.join(",", protocolHeaders.get(SOAP_ACTION)));
    }

    DispatchingResponse response =
        dispatcher.dispatch(new DispatchingRequest(new ByteArrayInputStream(out.toByteArray()), address, headers));

    Message inMessage = new MessageImpl();
    // Sharing the request's exchange ties this response to the pending invocation.
    inMessage.setExchange(message.getExchange());
    inMessage.setContent(InputStream.class, response.getContent());
    // The dispatcher's header map is read with the exact key Content-Type, and a missing entry
    // leaves the content type null.
    inMessage.put(Message.CONTENT_TYPE, response.getHeaders().get(CONTENT_TYPE));
    incomingObserver.onMessage(inMessage);
  }

  @Override
  protected Logger getLogger() {
    return LOG;
  }
}
