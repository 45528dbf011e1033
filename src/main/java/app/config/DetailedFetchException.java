/*
 * Exception subtype of FetchException whose two constructors pass a message, and optionally a
 * cause, straight to the parent.
 */
package app.config;

import androidx.annotation.NonNull;

/**
 * A more specific {@link FetchException}.
 */
public class DetailedFetchException extends FetchException {

  public DetailedFetchException(@NonNull String message) {
    super(message);
  }

  public DetailedFetchException(@NonNull String message, Throwable cause) {
    super(message, cause);
  }
}
