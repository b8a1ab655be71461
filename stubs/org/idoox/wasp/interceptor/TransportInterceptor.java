// Stand-in for the host server's transport interceptor interface.
package org.idoox.wasp.interceptor;

import java.io.IOException;

import org.idoox.config.Configurable;
import org.idoox.transport.Connection;
import org.idoox.wasp.WaspInternalException;

public interface TransportInterceptor {
  void intercept(Connection connection, InterceptorChain chain, int position) throws StopProcessingException, IOException;

  void load(Configurable config) throws WaspInternalException;

  void destroy();
}
