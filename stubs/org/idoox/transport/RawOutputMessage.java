// Stand-in for the host server's raw output message.
package org.idoox.transport;

public abstract class RawOutputMessage extends OutputMessage {
  public RawOutputMessage(OutputMessage wrapped) {
  }
}
