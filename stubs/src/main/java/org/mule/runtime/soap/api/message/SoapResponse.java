/*
 * Stand-in for the runtime's API, written from this project's callers; not the runtime's own class.
 */
package org.mule.runtime.soap.api.message;

/**
 * What consuming an operation returned: the response body's element as XML text.
 */
public final class SoapResponse {

  private final String content;

  public SoapResponse(String content) {
    this.content = content;
  }

  public String getContent() {
    return content;
  }
}
