/*
 * Builds DOM parsers for the security code.
 */
package com.ixretia.wasp.security.ws.provider;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class WSProviderHelper {
  public static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // The code matches elements by local name and namespace, which a parser that is not namespace
    // aware would leave unset.
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder();
  }
}
