/*
 * A checked exception with a non-null message and, optionally, the cause it wraps.
 */
package app.common;

import androidx.annotation.NonNull;

public class BaseException extends Exception {

  public BaseException(@NonNull String message) {
    super(message);
  }

  public BaseException(@NonNull String message, Throwable cause) {
    super(message, cause);
  }
}
