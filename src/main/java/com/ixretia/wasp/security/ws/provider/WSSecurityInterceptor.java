/*
 * Hooks WS-Security into the transport layer by replacing each connection's output and input
 * messages with securing and verifying wrappers. Both wrappers share one WSSecurity object, which
 * is obtained and given the global configuration at construction.
 */
package com.ixretia.wasp.security.ws.provider;

import com.ixretia.wasp.security.ws.iface.WSSecurity;

import java.io.IOException;

import org.idoox.config.Configurable;
import org.idoox.transport.Connection;
import org.idoox.wasp.WaspInternalException;
import org.idoox.wasp.interceptor.InterceptorChain;
import org.idoox.wasp.interceptor.StopProcessingException;
import org.idoox.wasp.interceptor.TransportInterceptor;
import org.ixretia.wasp.security.ws.conf.WSSEGlobalConf;

public class WSSecurityInterceptor implements TransportInterceptor {
  private WSSecurity wsSecurity = null;

  public WSSecurityInterceptor(WSSEGlobalConf globalConf) {
    wsSecurity = WSSecurity.getInstance();
    wsSecurity.setGlobalConfiguration(globalConf);
  }

  /**
   * Each wrapper keeps the original message it replaces and does its actual I/O through it.
   */
  public void intercept(Connection connection, InterceptorChain chain, int position) throws StopProcessingException, IOException {
    connection.setOutputMessage(new WSSecurityOutputMessage(connection.getOutputMessage(), wsSecurity));
    connection.setInputMessage(new WSSecurityInputMessage(connection.getInputMessage(), wsSecurity));
  }

  public void load(Configurable config) throws WaspInternalException {
  }

  public void destroy() {
  }
}
