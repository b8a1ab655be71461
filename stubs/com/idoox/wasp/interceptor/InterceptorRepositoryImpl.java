// Stand-in for the host server's interceptor repository.
package com.idoox.wasp.interceptor;

import java.util.HashMap;
import java.util.Map;

import org.idoox.wasp.interceptor.TransportInterceptor;

public class InterceptorRepositoryImpl {
  private Map interceptors = new HashMap();

  public void addInterceptor(String name, TransportInterceptor interceptor) {
    interceptors.put(name, interceptor);
  }

  public TransportInterceptor getInterceptor(String name) {
    return (TransportInterceptor) interceptors.get(name);
  }
}
