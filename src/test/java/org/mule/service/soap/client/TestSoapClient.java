/*
 * Wraps SoapCxfClient for the tests and builds the default configuration for TestService: the WSDL
 * at the address plus ?wsdl, and service and port names that match the @WebService annotation.
 * getDefaultConfiguration returns the builder unbuilt so tests can still set MTOM, the version or
 * another dispatcher. The default dispatcher, post, opens a new HTTP connection for each request
 * and copies the request body over it.
 */
package org.mule.service.soap.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

import org.mule.runtime.extension.api.soap.message.DispatchingRequest;
import org.mule.runtime.extension.api.soap.message.DispatchingResponse;
import org.mule.runtime.soap.api.client.SoapClientConfiguration;
import org.mule.runtime.soap.api.client.SoapClientConfiguration.SoapClientConfigurationBuilder;
import org.mule.runtime.soap.api.message.SoapRequest;
import org.mule.runtime.soap.api.message.SoapResponse;

/**
 * The tests' SOAP client: a {@link SoapCxfClient} and the configuration of the test service.
 */
public class TestSoapClient {

  private final SoapCxfClient client;

  public TestSoapClient(SoapClientConfiguration configuration) {
    this.client = new SoapCxfClient(configuration);
  }

  public SoapResponse consume(SoapRequest request) {
    return client.consume(request);
  }

  /**
   * The test service at {@code address}, with a dispatcher that posts each request there over HTTP.
   */
  public static SoapClientConfigurationBuilder getDefaultConfiguration(String address) {
    return SoapClientConfiguration.builder()
        .withWsdlLocation(address + "?wsdl")
        .withAddress(address)
        .withService("TestService")
        .withPort("TestPort")
        .withDispatcher(TestSoapClient::post);
  }

  private static DispatchingResponse post(DispatchingRequest request) {
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(request.getAddress()).openConnection();
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      // Copies the Content-Type and SOAPAction headers the conduit collected.
      request.getHeaders().forEach(connection::setRequestProperty);
      try (OutputStream out = connection.getOutputStream()) {
        request.getContent().transferTo(out);
      }
      // getInputStream throws for status 400 and above, so error responses such as SOAP faults are
      // read from the error stream instead.
      InputStream content = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
      // Only Content-Type goes back, under the key the conduit looks up.
      return new DispatchingResponse(content, Collections.singletonMap("Content-Type", connection.getContentType()));
    } catch (IOException e) {
      // dispatch declares no checked exceptions, so I/O failures travel unchecked.
      throw new UncheckedIOException(e);
    }
  }
}
