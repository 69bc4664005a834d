/*
 * Stand-in for the runtime's API, written from this project's callers; not the runtime's own class.
 */
package org.mule.runtime.soap.api.message;

/**
 * A request to consume one operation of a SOAP service.
 */
public final class SoapRequest {

  private final String operation;

  private SoapRequest(String operation) {
    this.operation = operation;
  }

  public static SoapRequestBuilder builder() {
    return new SoapRequestBuilder();
  }

  public String getOperation() {
    return operation;
  }

  public static final class SoapRequestBuilder {

    private String operation;

    public SoapRequestBuilder operation(String operation) {
      this.operation = operation;
      return this;
    }

    public SoapRequest build() {
      return new SoapRequest(operation);
    }
  }
}
