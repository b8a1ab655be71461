/*
 * Per-message sending options, which WSSecurityHelper reads from the call context. Every field may
 * be null. A null wsseNamespace selects the standard namespace. In the test, a null timestamp flag
 * means no timestamp, and a fault goes out encrypted only when secureFault is TRUE.
 */
package org.ixretia.wasp.security.ws.conf;

public class MessageConf {
  private Boolean secureFault;
  private Boolean createTimestampHeader;
  private String wsseNamespace;

  public Boolean getSecureFault() {
    return secureFault;
  }

  public void setSecureFault(Boolean secureFault) {
    this.secureFault = secureFault;
  }

  public Boolean getCreateTimestampHeader() {
    return createTimestampHeader;
  }

  public void setCreateTimestampHeader(Boolean createTimestampHeader) {
    this.createTimestampHeader = createTimestampHeader;
  }

  public String getWsseNamespace() {
    return wsseNamespace;
  }

  public void setWsseNamespace(String wsseNamespace) {
    this.wsseNamespace = wsseNamespace;
  }
}
