// Stand-in for the host server's raw output message.
package org.idoox.transport;

public abstract class RawOutputMessage extends OutputMessage {
  protected OutputMessage wrapped;

  public RawOutputMessage(OutputMessage wrapped) {
    this.wrapped = wrapped;
  }
}
