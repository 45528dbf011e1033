/*
 * Immutable holder of a fetch timeout and a minimum interval between fetches, both in seconds,
 * built only through the nested Builder. The Builder starts from default values and its setters
 * reject negative numbers. build() copies the Builder's current fields into a new instance, so
 * later setter calls don't change settings that were already built.
 */
package app.config;

import androidx.annotation.NonNull;

public class FetchSettings {
  private final long fetchTimeout;
  private final long minimumFetchInterval;

  private FetchSettings(Builder configSettingsBuilder) {
    this.fetchTimeout = configSettingsBuilder.fetchTimeout;
    this.minimumFetchInterval = configSettingsBuilder.minimumFetchInterval;
  }

  public long getFetchTimeout() {
    return this.fetchTimeout;
  }

  public long getMinimumFetchInterval() {
    return this.minimumFetchInterval;
  }

  public static class Builder {
    /**
     * Default timeout of 60 seconds, kept when setFetchTimeout is never called.
     */
    private long fetchTimeout = 60L;
    /**
     * The default interval is taken from the Firebase Remote Config fetch handler constant.
     */
    private long minimumFetchInterval = com.google.firebase.remoteconfig.internal.ConfigFetchHandler.DEFAULT_MINIMUM_FETCH_INTERVAL_IN_SECONDS;

    @NonNull
    public FetchSettings build() {
      return new FetchSettings(this);
    }

    @NonNull
    public Builder setFetchTimeout(long timeoutInSeconds) {
      // Zero is accepted and only negatives throw; for example, -5 produces a message that names
      // -5.
      if (timeoutInSeconds < 0L) {
        throw new IllegalArgumentException(String.format(
                "Fetch connection timeout has to be a non-negative number. %d is an invalid argument", timeoutInSeconds));
      } else {
        this.fetchTimeout = timeoutInSeconds;
        return this;
      }
    }

    @NonNull
    public Builder setMinimumFetchInterval(long seconds) {
      if (seconds < 0L) {
        throw new IllegalArgumentException(
                "Minimum interval between fetches has to be a non-negative number. " + seconds
                        + " is an invalid argument");
      } else {
        this.minimumFetchInterval = seconds;
        return this;
      }
    }
  }
}
