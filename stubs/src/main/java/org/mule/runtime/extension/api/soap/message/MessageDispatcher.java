/*
 * Stand-in for the runtime's API, written from this project's callers; not the runtime's own class.
 */
package org.mule.runtime.extension.api.soap.message;

/**
 * Sends an outgoing SOAP message over the caller's transport and hands back its response.
 */
public interface MessageDispatcher {

  DispatchingResponse dispatch(DispatchingRequest request);
}
