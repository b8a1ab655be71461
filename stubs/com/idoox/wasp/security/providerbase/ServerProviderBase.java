// Stand-in for the host server's security provider base class.
package com.idoox.wasp.security.providerbase;

import com.idoox.security.client.PrincipalAuthenticatorImpl;

import java.util.Map;

public abstract class ServerProviderBase {
  public String[] names;
  public String serverInterceptorName;
  public String clientInterceptorName;
  public PrincipalAuthenticatorImpl authenticator;
  public int serverInterceptorDirection;
  public int clientInterceptorDirection;

  public abstract void resetContexts(Map parameters);

  public abstract Class getPropertiesIface();
}
