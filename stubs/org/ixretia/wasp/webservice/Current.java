// Stand-in for the host server's per-thread call state.
package org.ixretia.wasp.webservice;

public class Current {
  private static ThreadLocal callContext = new ThreadLocal();
  private static ThreadLocal processingType = new ThreadLocal();

  public static CallContext getCallContext() {
    return (CallContext) callContext.get();
  }

  public static void setCallContext(CallContext context) {
    callContext.set(context);
  }

  public static int getProcessingType() {
    Integer type = (Integer) processingType.get();
    return type == null ? 0 : type.intValue();
  }

  public static void setProcessingType(int type) {
    processingType.set(Integer.valueOf(type));
  }
}
