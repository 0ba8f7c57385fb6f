package tormevel.fast.batterycharge.scan;

/**
 * Handed to CacheScanner by the screen that runs it; the scanner calls nothing on it.
 */
public interface ProgressCallback {
}
