/*
 * Converts result-status text to these constants and back: from matches each constant's stored
 * name case-insensitively, and toString returns that same name.
 */
package eu.elnerex.mapi.core.requests;

public enum ResultState {

  SUCCESS("Success"),

  FAILURE("Failure"),

  PARTIAL_FAILURE("PartialFailure"),

  DEVICE_UNAVAILABLE("DeviceUnavailable"),

  TIMED_OUT("TimedOut"),

  ABORTED("Aborted"),

  FORMAT_ERROR("FormatError"),

  PARSING_ERROR("ParsingError"),

  VALIDATION_ERROR("ValidationError"),

  MISSING_MANDATORY_DATA("MissingMandatoryData"),

  BUSY("Busy"),

  UNKNOWN("Unknown");

  private final String name;

  ResultState(String name) {
    this.name = name;
  }

  /**
   * Matches the stored name, not the constant name, so "timedout" gives TIMED_OUT, while
   * "PARTIAL_FAILURE" or null gives UNKNOWN.
   */
  public static ResultState from(String value) {
    if (null != value) {
      for (ResultState state : ResultState.values()) {
        if (state.name.equalsIgnoreCase(value)) {
          return state;
        }
      }
    }
    return UNKNOWN;
  }

  @Override
  public String toString() {
    return name;
  }
}
