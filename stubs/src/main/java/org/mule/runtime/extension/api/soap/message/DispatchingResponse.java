/*
 * Stand-in for the runtime's API, written from this project's callers; not the runtime's own class.
 */
package org.mule.runtime.extension.api.soap.message;

import java.io.InputStream;
import java.util.Map;

/**
 * The response a {@link MessageDispatcher} got back: its content and its transport headers.
 */
public final class DispatchingResponse {

  private final InputStream content;
  private final Map<String, String> headers;

  public DispatchingResponse(InputStream content, Map<String, String> headers) {
    this.content = content;
    this.headers = headers;
  }

  public InputStream getContent() {
    return content;
  }

  public Map<String, String> getHeaders() {
    return headers;
  }
}
