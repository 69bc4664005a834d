package org.mule.service.soap.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;

/**
 * The SOAP service the tests consume; its namespace is the default one of this package.
 */
@WebService(serviceName = "TestService", portName = "TestPort")
public class TestService {

  public static final String NO_PARAMS_RESPONSE = "response";

  @WebMethod
  @WebResult(name = "text")
  public String noParams() {
    return NO_PARAMS_RESPONSE;
  }
}
