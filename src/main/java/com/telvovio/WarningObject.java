package com.telvovio;

import java.io.PrintStream;

/**
 * Receives the warnings while it is the object that {@link Warning} hands them to.
 */
public class WarningObject {

    /** Writes one warning to the stream; a null stream drops it. */
    void print(PrintStream out, String message) {
        if (out != null) {
            out.println(message);
        }
    }
}
