package dev.galvimex.bettercubicchunks.api;

/**
 * Thrown by generation work that cannot finish yet and is to be retried later.
 *
 * <p>No stack trace is carried and suppression is disabled: this is normal flow, not an
 * error.
 */
public class GenerationDeferredException extends RuntimeException {

  public GenerationDeferredException(final String message) {
    // The two false flags turn off suppression and the writable stack trace, so each deferral
    // stays cheap to build.
    super(message, null, false, false);
  }

  public GenerationDeferredException(final String message, final Throwable cause) {
    super(message, cause, false, false);
  }

  /**
   * Finds a deferral in the cause chain of {@code thrown}, since callers may wrap it.
   *
   * @param thrown the error the work ended with, whatever it wrapped
   * @return the first deferral in the chain, or {@code null} for a genuine failure
   */
  public static GenerationDeferredException find(final Throwable thrown) {
    // Walks from the outermost throwable inward, so the outermost deferral in the chain wins.
    for (Throwable t = thrown; t != null; t = t.getCause()) {
      if (t instanceof GenerationDeferredException deferred) {
        return deferred;
      }
      // A getCause override that returns the throwable itself would otherwise loop here forever.
      if (t.getCause() == t) {
        break;
      }
    }
    return null;
  }
}
