package logging;

/**
 * Output of a Logger.
 */
public final class LogPrinter {
}
