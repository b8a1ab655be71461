// Stand-in for the host server's principal authenticator.
package com.idoox.security.client;

public class PrincipalAuthenticatorImpl {
  public PrincipalAuthenticatorImpl(String name, String type) {
  }
}
