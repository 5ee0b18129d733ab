package logging;

/**
 * A logger writing through its printer.
 */
public final class Logger {
    public final LogPrinter printer;

    public Logger(LogPrinter printer) {
        this.printer = printer;
    }
}
