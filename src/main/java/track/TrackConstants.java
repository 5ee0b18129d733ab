/*
 * Holds the shared Logger, created with a LogPrinter when the class is first initialized.
 */
package track;

import java.util.regex.Pattern;

import logging.LogPrinter;
import logging.Logger;

public abstract class TrackConstants {

    static {
        String regex1 = "^[a-zA-Z0-9\\_\\-]{1,64}$";
        Pattern.compile(regex1);
        logger = new Logger(new LogPrinter());
    }

    public static final Logger logger;

}
