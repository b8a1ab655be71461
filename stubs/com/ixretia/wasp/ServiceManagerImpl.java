// Stand-in for the host server's service manager: flags, per thread, that a fault was generated.
package com.ixretia.wasp;

public class ServiceManagerImpl {
  public static ThreadLocal faultGenerated = new ThreadLocal();
}
