package com.telvovio.datamining;

import com.telvovio.math.PrintMatrixFormat;
import com.telvovio.math.PrintMatrixString;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Gives the loggers of the data mining classes and a formatter for their records.
 */
public class Trace {
    private static final int check = com.telvovio.Messages.check(1);

    private Trace() {
    }

    /**
     * Returns the logger of a class.
     *
     * @param name the name of the class
     * @return the logger, never null
     */
    public static Logger getLogger(String name) {
        return Logger.getLogger(name);
    }

    /**
     * Returns a formatter for the records. A "MATRIX" record, with the parameters {format, title,
     * double[][]}, is printed as a table with that format and title.
     */
    public static Formatter getFormatter() {
        return new Formatter() {
            public String format(LogRecord record) {
                Object[] p = record.getParameters();
                if (!"MATRIX".equals(record.getMessage())) {
                    return formatMessage(record) + System.lineSeparator();
                }
                PrintMatrixString pms = new PrintMatrixString((String) p[1]);
                pms.print((PrintMatrixFormat) p[0], (double[][]) p[2]);
                return pms.getOutput();
            }
        };
    }
}
