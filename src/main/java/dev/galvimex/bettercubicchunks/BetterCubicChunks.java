package dev.galvimex.bettercubicchunks;

import dev.galvimex.bettercubicchunks.platform.Services;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loader-agnostic mod entry point.
 */
@SuppressWarnings("LoggingSimilarMessage")
public final class BetterCubicChunks {

  /** Mod identifier. */
  public static final String MOD_ID = "bettercubicchunks";

  /** Human-readable project name used in logs. */
  public static final String MOD_NAME = "Better Cubic Chunks";

  /** Logger, named after the mod. */
  public static final Logger LOGGER = LoggerFactory.getLogger(MOD_NAME);

  /**
   * Volatile, so a flag set by one thread is seen by later calls on any other thread.
   */
  private static volatile boolean initialised = false;

  private BetterCubicChunks() {}

  /**
   * One-time, loader-agnostic initialisation. Safe to call multiple times -
   * subsequent calls are no-ops.
   */
  public static void init() {
    if (initialised) {
      return;
    }

    // The flag is set before the platform is queried, so a repeat call returns at once even if
    // that query threw.
    initialised = true;
    LOGGER.info(
        "{} loading on {} (development environment: {})",
        MOD_NAME,
        Services.PLATFORM.getPlatformName(),
        Services.PLATFORM.isDevelopmentEnvironment());
  }
}
