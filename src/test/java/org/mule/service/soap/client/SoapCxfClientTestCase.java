/*
 * Checks that consuming noParams returns the response body's XML under each SOAP version and,
 * through the MTOM subclass, with MTOM on and off. The first test sends the request over HTTP to
 * the running service. The second swaps in a dispatcher that answers with a fixed multipart body,
 * though the client still reads the WSDL from the running service when it is built.
 */
package org.mule.service.soap.client;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;
import org.mule.runtime.extension.api.soap.message.DispatchingResponse;
import org.mule.runtime.soap.api.message.SoapRequest;
import org.mule.runtime.soap.api.message.SoapResponse;
import org.mule.service.soap.AbstractSoapServiceTestCase;
import org.mule.service.soap.service.TestService;

/**
 * Consuming an operation through the configured dispatcher returns the response body.
 */
public class SoapCxfClientTestCase extends AbstractSoapServiceTestCase {

  private static final String BOUNDARY = "MIME_BOUNDARY";

  @Test
  public void consumeReturnsTheServiceAnswer() {
    TestSoapClient client = new TestSoapClient(TestSoapClient.getDefaultConfiguration(server.getDefaultAddress())
        .enableMtom(isMtom())
        .withVersion(soapVersion)
        .build());

    SoapResponse response = client.consume(SoapRequest.builder().operation("noParams").build());

    // The service's @WebResult names the element text, so the expected fragment is
    // <text>response</text>.
    assertThat(response.getContent(), containsString("<text>" + TestService.NO_PARAMS_RESPONSE + "</text>"));
  }

  @Test
  public void multipartResponseWithinTheHeaderLimitPassesTheGuard() {
    // The body has two MIME parts: the root part holds a SOAP 1.1 envelope in both version runs,
    // and the second carries a small binary attachment.
    String body = "--" + BOUNDARY + "\r\n"
        + "Content-Type: text/xml\r\nContent-Transfer-Encoding: binary\r\nContent-ID: <root>\r\n\r\n"
        + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
        + "<ns2:noParamsResponse xmlns:ns2=\"http://service.soap.service.mule.org/\"><text>from parts</text>"
        + "</ns2:noParamsResponse></s:Body></s:Envelope>\r\n"
        + "--" + BOUNDARY + "\r\n"
        + "Content-Type: application/octet-stream\r\nContent-Transfer-Encoding: binary\r\nContent-ID: <data>\r\n\r\n"
        + "payload\r\n"
        + "--" + BOUNDARY + "--\r\n";
    // The boundary must match the one in the body, and start names the root part by its
    // Content-ID.
    String contentType = "multipart/related; type=\"text/xml\"; boundary=" + BOUNDARY + "; start=\"<root>\"";
    TestSoapClient client = new TestSoapClient(TestSoapClient.getDefaultConfiguration(server.getDefaultAddress())
        .enableMtom(isMtom())
        .withVersion(soapVersion)
        .withDispatcher(request -> new DispatchingResponse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)),
                                                           Collections.singletonMap("Content-Type", contentType)))
        .build());

    SoapResponse response = client.consume(SoapRequest.builder().operation("noParams").build());

    // This text exists only in the fixed body, so it shows that the dispatcher's response is what
    // the client parsed.
    assertThat(response.getContent(), containsString("<text>from parts</text>"));
  }
}
