/*
 * Stand-in for the runtime's API, written from this project's callers; not the runtime's own class.
 */
package org.mule.runtime.soap.api.client;

import org.mule.runtime.extension.api.soap.message.MessageDispatcher;
import org.mule.runtime.soap.api.SoapVersion;

/**
 * What a SOAP client is built for: the service's WSDL, address, service and port, the SOAP version,
 * whether MTOM is on, and the dispatcher that carries its messages.
 */
public final class SoapClientConfiguration {

  private final String wsdlLocation;
  private final String address;
  private final String service;
  private final String port;
  private final boolean mtomEnabled;
  private final SoapVersion version;
  private final MessageDispatcher dispatcher;

  private SoapClientConfiguration(SoapClientConfigurationBuilder builder) {
    this.wsdlLocation = builder.wsdlLocation;
    this.address = builder.address;
    this.service = builder.service;
    this.port = builder.port;
    this.mtomEnabled = builder.mtomEnabled;
    this.version = builder.version;
    this.dispatcher = builder.dispatcher;
  }

  public static SoapClientConfigurationBuilder builder() {
    return new SoapClientConfigurationBuilder();
  }

  public String getWsdlLocation() {
    return wsdlLocation;
  }

  public String getAddress() {
    return address;
  }

  public String getService() {
    return service;
  }

  public String getPort() {
    return port;
  }

  public boolean isMtomEnabled() {
    return mtomEnabled;
  }

  public SoapVersion getVersion() {
    return version;
  }

  public MessageDispatcher getDispatcher() {
    return dispatcher;
  }

  public static final class SoapClientConfigurationBuilder {

    private String wsdlLocation;
    private String address;
    private String service;
    private String port;
    private boolean mtomEnabled;
    private SoapVersion version = SoapVersion.SOAP11;
    private MessageDispatcher dispatcher;

    public SoapClientConfigurationBuilder withWsdlLocation(String wsdlLocation) {
      this.wsdlLocation = wsdlLocation;
      return this;
    }

    public SoapClientConfigurationBuilder withAddress(String address) {
      this.address = address;
      return this;
    }

    public SoapClientConfigurationBuilder withService(String service) {
      this.service = service;
      return this;
    }

    public SoapClientConfigurationBuilder withPort(String port) {
      this.port = port;
      return this;
    }

    public SoapClientConfigurationBuilder enableMtom(boolean mtomEnabled) {
      this.mtomEnabled = mtomEnabled;
      return this;
    }

    public SoapClientConfigurationBuilder withVersion(SoapVersion version) {
      this.version = version;
      return this;
    }

    public SoapClientConfigurationBuilder withDispatcher(MessageDispatcher dispatcher) {
      this.dispatcher = dispatcher;
      return this;
    }

    public SoapClientConfiguration build() {
      return new SoapClientConfiguration(this);
    }
  }
}
