/*
 * Holds an IP address, a port, a compatibility port and a mode, set only through the nested
 * Builder. The Builder writes straight into one private instance and hands it out from build.
 * Equality and hashing use all four fields and allow a null address or mode.
 */
package eu.elnerex.mapi.core.terminal;

import net.jcip.annotations.Immutable;

@Immutable
public class ExternalTerminal {

  private String ipAddress;
  private int port;
  private int compatibilityPort;
  private Mode mode;

  public String ipAddress() {
    return ipAddress;
  }

  public int port() {
    return port;
  }

  public int compatibilityPort() {
    return compatibilityPort;
  }

  public Mode mode() {
    return mode;
  }

  /**
   * Private, so instances come only from Builder; a field whose setter is never called keeps its
   * default of null or 0.
   */
  private ExternalTerminal() {}

  public static Builder newBuilder() {
    return new Builder();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ExternalTerminal that = (ExternalTerminal) o;

    if (port != that.port) return false;
    if (compatibilityPort != that.compatibilityPort) return false;
    if (ipAddress != null ? !ipAddress.equals(that.ipAddress) : that.ipAddress != null)
      return false;
    return mode == that.mode;

  }

  @Override
  public int hashCode() {
    // Hashes the same fields as equals, so equal instances get equal hashes; a null field adds 0.
    int result = ipAddress != null ? ipAddress.hashCode() : 0;
    result = 31 * result + port;
    result = 31 * result + compatibilityPort;
    result = 31 * result + (mode != null ? mode.hashCode() : 0);
    return result;
  }

  public static class Builder {

    /**
     * Setters change this one object in place, so calling a setter twice keeps the last value.
     */
    private ExternalTerminal instance = new ExternalTerminal();

    public Builder ipAddress(String ipAddress) {
      instance.ipAddress = ipAddress;
      return this;
    }

    public Builder port(int port) {
      instance.port = port;
      return this;
    }

    public Builder compatibilityPort(int compatibilityPort) {
      instance.compatibilityPort = compatibilityPort;
      return this;
    }

    public Builder mode(Mode mode) {
      instance.mode = mode;
      return this;
    }

    public ExternalTerminal build() {
      ExternalTerminal result = instance;
      // The builder cannot be reused once the instance has been handed out
      instance = null;
      return result;
    }

  }

  public enum Mode {
    COMPATIBLE, INCOMPATIBLE
  }

}
