// Stand-in for the host server's context: maps names to instances.
package org.idoox.wasp;

import com.idoox.wasp.interceptor.InterceptorRepositoryImpl;

import java.util.HashMap;
import java.util.Map;

public class Context {
  private static Map instances = new HashMap();

  static {
    instances.put("com.idoox.wasp.interceptor.InterceptorRepository", new InterceptorRepositoryImpl());
  }

  public static Object getInstance(String name) {
    return instances.get(name);
  }

  public static void putInstance(String name, Object instance) {
    instances.put(name, instance);
  }
}
