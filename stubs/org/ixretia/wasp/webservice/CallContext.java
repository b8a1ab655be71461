// Stand-in for the host server's call context.
package org.ixretia.wasp.webservice;

import java.util.HashMap;
import java.util.Map;

public class CallContext {
  private Map contextData = new HashMap();

  public Map getContextData() {
    return contextData;
  }
}
