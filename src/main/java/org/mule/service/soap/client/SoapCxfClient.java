package org.mule.service.soap.client;

import java.io.StringReader;

import javax.wsdl.WSDLException;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.service.model.BindingOperationInfo;
import org.apache.cxf.staxutils.StaxUtils;
import org.apache.cxf.wsdl.WSDLManager;
import org.mule.runtime.soap.api.client.SoapClientConfiguration;
import org.mule.runtime.soap.api.message.SoapRequest;
import org.mule.runtime.soap.api.message.SoapResponse;

/**
 * A SOAP client for the service a {@link SoapClientConfiguration} describes. Its CXF client comes from
 * {@link CxfClientProvider}, so every request goes out through the configured dispatcher and every
 * response is guarded against MIME header floods.
 */
public class SoapCxfClient {

  private final Client client;
  private final BindingOperationInfo operation;
  private final String namespace;

  public SoapCxfClient(SoapClientConfiguration configuration) {
    this.client = new CxfClientProvider().getClient(configuration);
    this.operation = client.getEndpoint().getBinding().getBindingInfo().getOperations().iterator().next();
    try {
      this.namespace = client.getBus().getExtension(WSDLManager.class)
          .getDefinition(configuration.getWsdlLocation()).getTargetNamespace();
    } catch (WSDLException e) {
      throw new IllegalArgumentException("Cannot read the WSDL at [" + configuration.getWsdlLocation() + "]", e);
    }
  }

  /**
   * Sends the request element of the operation, in the WSDL's target namespace, as the SOAP body and
   * returns the response body's element as XML.
   */
  public SoapResponse consume(SoapRequest request) {
    String body = "<ns:" + request.getOperation() + " xmlns:ns=\"" + namespace + "\"/>";
    try {
      Object[] result = client.invoke(operation, StaxUtils.createXMLStreamReader(new StringReader(body)));
      return new SoapResponse((String) result[0]);
    } catch (Exception e) {
      throw new IllegalStateException("Error consuming the operation [" + request.getOperation() + "]: " + e.getMessage(), e);
    }
  }
}
