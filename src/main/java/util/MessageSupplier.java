package util;

/**
 * Supplies a log message, built only when it is asked for.
 */
public interface MessageSupplier {
    String get();
}
