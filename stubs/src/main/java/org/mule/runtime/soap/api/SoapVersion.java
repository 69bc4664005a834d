/*
 * Stand-in for the runtime's API, written from this project's callers; not the runtime's own class.
 */
package org.mule.runtime.soap.api;

/**
 * The SOAP versions a client can speak.
 */
public enum SoapVersion {
  SOAP11, SOAP12
}
