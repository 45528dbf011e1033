/*
 * FetchException that also records an integer status code given at construction and exposes it
 * read-only through getStatusCode. Both constructors set the code after passing the message and
 * optional cause up.
 */
package app.config;

import androidx.annotation.NonNull;

/**
 * A {@link FetchException} carrying a status code.
 */
public class HttpStatusException extends FetchException {

  private final int statusCode;

  public HttpStatusException(int statusCode, @NonNull String message) {
    super(message);
    this.statusCode = statusCode;
  }

  public HttpStatusException(int statusCode, @NonNull String message, Throwable cause) {
    super(message, cause);
    this.statusCode = statusCode;
  }

  public int getStatusCode() {
    return statusCode;
  }
}
