/*
 * Stand-in for the runtime's test API, written from this project's callers; not the runtime's own class.
 */
package org.mule.tck.junit4.rule;

import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;

/**
 * Sets a system property for each test and restores its earlier value, or clears it, afterwards.
 */
public class SystemProperty extends ExternalResource {

  private final String name;
  private final String value;
  private String previous;

  public SystemProperty(String name, String value) {
    this.name = name;
    this.value = value;
  }

  /**
   * Runs {@code callable} with the property set, then restores its earlier value.
   */
  public static <T> T callWithProperty(String name, String value, Callable<T> callable) throws Exception {
    SystemProperty property = new SystemProperty(name, value);
    property.before();
    try {
      return callable.call();
    } finally {
      property.after();
    }
  }

  @Override
  protected void before() {
    previous = System.setProperty(name, value);
  }

  @Override
  protected void after() {
    if (previous == null) {
      System.clearProperty(name);
    } else {
      System.setProperty(name, previous);
    }
  }
}
