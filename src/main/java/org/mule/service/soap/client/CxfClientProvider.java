package org.mule.service.soap.client;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.cxf.binding.soap.Soap11;
import org.apache.cxf.binding.soap.Soap12;
import org.apache.cxf.binding.soap.SoapBindingConfiguration;
import org.apache.cxf.databinding.stax.StaxDataBinding;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.endpoint.PreexistingConduitSelector;
import org.apache.cxf.frontend.ClientFactoryBean;
import org.apache.cxf.helpers.CastUtils;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.staxutils.StaxUtils;
import org.mule.runtime.soap.api.SoapVersion;
import org.mule.runtime.soap.api.client.SoapClientConfiguration;
import org.mule.service.soap.interceptor.BoundedAttachmentInterceptor;

/**
 * Builds the CXF {@link Client} for a {@link SoapClientConfiguration}.
 * <p/>
 * The client is built without reading the WSDL: its single generic operation takes the raw XML of the
 * SOAP body as an {@link XMLStreamReader} and returns the response body's element as XML text. Its
 * messages go out through the configured
 * {@link org.mule.runtime.extension.api.soap.message.MessageDispatcher}, and every response passes
 * through a {@link BoundedAttachmentInterceptor} first.
 */
public class CxfClientProvider {

  private static final String NO_VALIDATE_PARTS = "soap.no.validate.parts";

  public Client getClient(SoapClientConfiguration configuration) {
    ClientFactoryBean factory = new ClientFactoryBean();
    factory.setServiceClass(GenericService.class);
    factory.getServiceFactory().setWrapped(false);
    factory.setDataBinding(new StaxDataBinding());
    factory.setAddress(configuration.getAddress());
    factory.setServiceName(new QName(configuration.getService()));
    factory.setEndpointName(new QName(configuration.getPort()));

    SoapBindingConfiguration bindingConfig = new SoapBindingConfiguration();
    bindingConfig.setVersion(configuration.getVersion() == SoapVersion.SOAP12 ? Soap12.getInstance() : Soap11.getInstance());
    factory.setBindingConfig(bindingConfig);
    Map<String, Object> properties = new HashMap<>();
    properties.put(Message.MTOM_ENABLED, configuration.isMtomEnabled());
    // The one generic operation stands for every operation, so CXF's doc-literal reader must not check
    // the response element's name against it.
    properties.put(NO_VALIDATE_PARTS, true);
    factory.setProperties(properties);
    factory.setConduitSelector(new PreexistingConduitSelector(
        new MessageDispatcherConduit(configuration.getAddress(), configuration.getDispatcher())));

    Client client = factory.create();
    client.getInInterceptors().add(new BoundedAttachmentInterceptor());
    client.getInInterceptors().add(new ResponseBodyToXmlInterceptor());
    return client;
  }

  /**
   * The generic service the client is built over: the request body's XML in, the response body's XML out.
   */
  public interface GenericService {

    XMLStreamReader invoke(XMLStreamReader request);
  }

  /**
   * Copies the response body's element to XML text while the response is still being read: CXF closes
   * the {@link XMLStreamReader} that {@link StaxDataBinding} hands back once the inbound chain ends.
   */
  static final class ResponseBodyToXmlInterceptor extends AbstractPhaseInterceptor<Message> {

    ResponseBodyToXmlInterceptor() {
      super(Phase.PRE_INVOKE);
    }

    @Override
    public void handleMessage(Message message) {
      List<Object> contents = CastUtils.cast(message.getContent(List.class));
      if (contents == null || contents.isEmpty() || !(contents.get(0) instanceof XMLStreamReader)) {
        return;
      }
      StringWriter xml = new StringWriter();
      try {
        XMLStreamWriter writer = StaxUtils.createXMLStreamWriter(xml);
        StaxUtils.copy((XMLStreamReader) contents.get(0), writer);
        writer.flush();
      } catch (XMLStreamException e) {
        throw new Fault(e);
      }
      contents.set(0, xml.toString());
    }
  }
}
