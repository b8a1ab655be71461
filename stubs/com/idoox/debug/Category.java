// Stand-in for the host server's logging category; writes to stderr.
package com.idoox.debug;

public class Category {
  private String name;

  Category(String name) {
    this.name = name;
  }

  public static Category getCategory(String name) {
    return new Category(name);
  }

  public void error(String message) {
    error(message, null);
  }

  public void error(String message, Throwable t) {
    System.err.println("ERROR " + name + ": " + message + (t == null ? "" : " " + t));
  }
}
