/*
 * Stand-in for the runtime's API, written from this project's callers; not the runtime's own class.
 */
package org.mule.runtime.extension.api.soap.message;

import java.io.InputStream;
import java.util.Map;

/**
 * An outgoing SOAP message: its content, the address it goes to and its transport headers.
 */
public final class DispatchingRequest {

  private final InputStream content;
  private final String address;
  private final Map<String, String> headers;

  public DispatchingRequest(InputStream content, String address, Map<String, String> headers) {
    this.content = content;
    this.address = address;
    this.headers = headers;
  }

  public InputStream getContent() {
    return content;
  }

  public String getAddress() {
    return address;
  }

  public Map<String, String> getHeaders() {
    return headers;
  }
}
