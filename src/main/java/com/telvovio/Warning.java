package com.telvovio;

import java.io.PrintStream;
import java.util.MissingResourceException;

/**
 * Prints the warnings of the library: conditions after which the work goes on.
 */
public class Warning {

    private static WarningObject warning = new WarningObject();
    private static PrintStream out = System.err;

    private Warning() {
    }

    /**
     * Prints a warning through the current warning object; never throws.
     *
     * @param source the object that gives the warning
     * @param pkg    the package whose bundle holds the key
     * @param key    the key of the message
     * @param args   the arguments of the message, or null
     */
    public static void print(Object source, String pkg, String key, Object[] args) {
        if (warning == null) {
            return;
        }
        String message;
        try {
            message = Messages.formatMessage(pkg, key, args);
        } catch (MissingResourceException e) {
            message = key;
        } catch (IllegalArgumentException e) {
            message = key;
        }
        warning.print(out, "Warning (" + source.getClass().getName() + "): " + message);
    }

    /** Returns the current warning object, null when warnings are off. */
    public static WarningObject getWarning() {
        return warning;
    }

    /** Sets the object that receives the warnings; null switches them off. */
    public static void setWarning(WarningObject warning) {
        Warning.warning = warning;
    }

    /** Sets the stream the warnings are written to; null silences them. */
    public static void setOut(PrintStream out) {
        Warning.out = out;
    }
}
