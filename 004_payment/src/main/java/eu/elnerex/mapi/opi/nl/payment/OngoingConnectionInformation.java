/*
 * Holder pairing a connection manager with an executor service so that both can be passed around
 * together; neither value is checked for null.
 */
package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.opi.OpiConnectionManager;

import java.util.concurrent.ExecutorService;

public class OngoingConnectionInformation {

  private final OpiConnectionManager opiConnectionManager;
  private final ExecutorService executorService;

  public OngoingConnectionInformation(OpiConnectionManager connectionManager, ExecutorService executorService) {
    this.opiConnectionManager = connectionManager;
    this.executorService = executorService;
  }

  public OpiConnectionManager getOpiConnectionManager() {
    return opiConnectionManager;
  }

  public ExecutorService getExecutorService() {
    return executorService;
  }
}
