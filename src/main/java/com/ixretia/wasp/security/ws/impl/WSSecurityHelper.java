package com.ixretia.wasp.security.ws.impl;

import org.idoox.wasp.Context;
import org.ixretia.wasp.security.ws.conf.MessageConf;
import org.ixretia.wasp.security.ws.conf.WSSEGlobalConf;
import org.ixretia.wasp.webservice.Current;

public class WSSecurityHelper {
  /** The MessageConf the caller put into the current call context, or null. */
  public static MessageConf getSenderConf() {
    return (MessageConf) Current.getCallContext().getContextData().get(MessageConf.class.getName());
  }

  public static WSSEGlobalConf getGlobalConfiguration() {
    return (WSSEGlobalConf) Context.getInstance(WSSEGlobalConf.class.getName());
  }
}
