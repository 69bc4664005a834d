/*
 * Runs each test once per SOAP version through JUnit's Parameterized runner. The runner sets
 * soapVersion before the TestServer rule's before method reads it to pick the endpoint binding.
 * Each test gets its own endpoint on a fresh loopback port, published at /server and stopped
 * afterwards.
 */
package org.mule.service.soap;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collection;

import jakarta.xml.ws.Endpoint;
import jakarta.xml.ws.soap.SOAPBinding;

import org.junit.Rule;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.mule.runtime.soap.api.SoapVersion;
import org.mule.service.soap.service.TestService;

/**
 * Runs each test once for each SOAP version against a {@link TestService} published on a free loopback
 * port for that version.
 */
@RunWith(Parameterized.class)
public abstract class AbstractSoapServiceTestCase {

  @Parameterized.Parameter
  public SoapVersion soapVersion;

  @Rule
  public final TestServer server = new TestServer();

  @Parameterized.Parameters(name = "{0}")
  public static Collection<Object[]> data() {
    // There are two rows, so each test runs twice and its name carries the version, as in [SOAP11]
    // and [SOAP12].
    return Arrays.asList(new Object[][] {{SoapVersion.SOAP11}, {SoapVersion.SOAP12}});
  }

  /**
   * Subclasses return true to repeat every test with MTOM on.
   */
  protected boolean isMtom() {
    return false;
  }

  /**
   * The test service, started before and stopped after each test.
   */
  public final class TestServer extends ExternalResource {

    private Endpoint endpoint;
    private String address;

    @Override
    protected void before() throws IOException {
      // Binding port zero lets the system pick a free port. The socket closes at the end of the
      // block so the endpoint can bind that port itself.
      try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
        address = "http://localhost:" + socket.getLocalPort() + "/server";
      }
      String binding = soapVersion == SoapVersion.SOAP12 ? SOAPBinding.SOAP12HTTP_BINDING : SOAPBinding.SOAP11HTTP_BINDING;
      endpoint = Endpoint.create(binding, new TestService());
      endpoint.publish(address);
    }

    @Override
    protected void after() {
      endpoint.stop();
    }

    public String getDefaultAddress() {
      return address;
    }
  }
}
