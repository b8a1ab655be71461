// Stand-in for the host server's transport connection.
package org.idoox.transport;

public class Connection {
  private InputMessage inputMessage;
  private OutputMessage outputMessage;

  public Connection(InputMessage inputMessage, OutputMessage outputMessage) {
    this.inputMessage = inputMessage;
    this.outputMessage = outputMessage;
  }

  public InputMessage getInputMessage() {
    return inputMessage;
  }

  public void setInputMessage(InputMessage inputMessage) {
    this.inputMessage = inputMessage;
  }

  public OutputMessage getOutputMessage() {
    return outputMessage;
  }

  public void setOutputMessage(OutputMessage outputMessage) {
    this.outputMessage = outputMessage;
  }
}
