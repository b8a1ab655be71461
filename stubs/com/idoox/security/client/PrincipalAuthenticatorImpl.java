// Stand-in for the host server's principal authenticator.
package com.idoox.security.client;

public class PrincipalAuthenticatorImpl {
  public String name;
  public String type;

  public PrincipalAuthenticatorImpl(String name, String type) {
    this.name = name;
    this.type = type;
  }
}
