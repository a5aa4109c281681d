package com.vallalor.core;

public class SystemPropertyHelpers {

  /**
   * Returns the JVM system property {@code name}, else the one named {@code alias}, else null.
   */
  public static String getSystemPropertyWithAlias(String name, String alias) {
    String value = System.getProperty(name);
    return value != null ? value : System.getProperty(alias);
  }
}
