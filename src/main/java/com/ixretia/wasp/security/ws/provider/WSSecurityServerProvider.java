/*
 * Plugs WS-Security into the provider framework. At construction it registers a
 * WSSecurityInterceptor, built from the global configuration, in the interceptor repository. It
 * then names that interceptor for both the server and client sides, reuses the client provider's
 * names, and installs a name/password authenticator. Both interceptor directions are set to 3.
 * getPropertiesIface loads the MessageConf class by name on first use and caches it in a static
 * field.
 */
package com.ixretia.wasp.security.ws.provider;

import com.idoox.debug.Category;
import com.idoox.security.client.PrincipalAuthenticatorImpl;
import com.idoox.wasp.interceptor.InterceptorRepositoryImpl;
import com.idoox.wasp.security.providerbase.ServerProviderBase;
import com.ixretia.wasp.security.ws.impl.WSSecurityHelper;

import java.util.Map;

import org.idoox.wasp.Context;

public class WSSecurityServerProvider extends ServerProviderBase {
  private Category log = Category.getCategory("com.ixretia.wasp.security.ws.provider.WSSecurityServerProvider");
  static Class messageConfClass;

  public WSSecurityServerProvider() {
    InterceptorRepositoryImpl interceptorRepository = (InterceptorRepositoryImpl) Context.getInstance("com.idoox.wasp.interceptor.InterceptorRepository");

    // Registration must come before the interceptor names below are set, since those names refer
    // to this entry.
    interceptorRepository.addInterceptor(
        "WSSecurityInterceptor",
        new WSSecurityInterceptor(WSSecurityHelper.getGlobalConfiguration())
    );

    names = WSSecurityClientProvider.WS_SECURITY_NAMES;
    serverInterceptorName = "WSSecurityInterceptor";
    clientInterceptorName = "WSSecurityInterceptor";
    authenticator = new PrincipalAuthenticatorImpl(
        "WS-Security",
        "NamePasswordNoAN"
    );

    serverInterceptorDirection = 3;
    clientInterceptorDirection = 3;
  }


  public void resetContexts(Map parameters) {
  }


  public Class getPropertiesIface() {
    return messageConfClass == null ? (messageConfClass = classForName("org.ixretia.wasp.security.ws.conf.MessageConf")) : messageConfClass;
  }


  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      // A missing class is reported as an Error rather than a checked exception, so callers need
      // no handler.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
