/*
 * FetchException that records a throttle end time in milliseconds. The one-argument constructor
 * supplies a default message and delegates to the two-argument one.
 */
package app.config;

/**
 * Exception thrown when a fetch is throttled.
 */
public class ThrottledFetchException extends FetchException {

  private final long throttleEndTimeMillis;

  public ThrottledFetchException(long throttleEndTimeMillis) {
    this(/*message=*/"Fetch was throttled.", throttleEndTimeMillis);
  }

  public ThrottledFetchException(String message, long throttleEndTimeMillis) {
    super(message);
    this.throttleEndTimeMillis = throttleEndTimeMillis;
  }
}
