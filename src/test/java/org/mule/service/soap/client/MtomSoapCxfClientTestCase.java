package org.mule.service.soap.client;

/**
 * Runs {@link SoapCxfClientTestCase} with MTOM enabled.
 */
public class MtomSoapCxfClientTestCase extends SoapCxfClientTestCase {

  @Override
  protected boolean isMtom() {
    return true;
  }
}
