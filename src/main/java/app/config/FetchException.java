/*
 * Base error for fetch failures; both constructors only forward the message and the optional cause
 * to BaseException.
 */
package app.config;

import androidx.annotation.NonNull;

import app.common.BaseException;

public class FetchException extends BaseException {

  public FetchException(@NonNull String message) {
    super(message);
  }

  public FetchException(@NonNull String message, Throwable cause) {
    super(message, cause);
  }
}
