package com.telvovio;

/**
 * The checked exception that the library's exceptions extend.
 */
public class IMSLException extends Exception {

    private static final long serialVersionUID = 1L;

    public IMSLException(String message) {
        super(message);
    }

    /**
     * @param pkg  the package whose bundle holds the key, or the full name of a bundle
     * @param key  the key of the message
     * @param args the arguments of the message, or null
     */
    public IMSLException(String pkg, String key, Object[] args) {
        super(Messages.formatMessage(pkg, key, args));
    }
}
