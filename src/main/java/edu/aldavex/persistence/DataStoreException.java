package edu.aldavex.persistence;

/**
 * Exception class for handling datastore failures
 */
public class DataStoreException extends Exception
{
    private static final String     CLASS_HEADER =
        DataStoreException.class.getName() + ": ";

    /**
     * Primary constructor to report a message
     *
     * @param message Exception message
     */
    public DataStoreException(String message)
    {
        super(message);
    }

    /**
     * Constructor to report a message and root cause.
     *
     * @param message Exception message
     * @param cause Causal chain's root object
     */
    public DataStoreException(String message, Throwable cause)
    {
        // The cause stays available through getCause.
        super(message, cause);
    }

    /**
     * Override for the toString method.
     *
     * @return exception as String
     */
    @Override
    public String toString()
    {
        // Prefixes the fully qualified class name to the message; the cause is not included.
        return CLASS_HEADER + getMessage();
    }
}
