package cmp;

/**
 * Exception that indicates that something failed with the data source.
 *
 */
public class DataSourceException extends Exception  {

  /**
	 * Generated serial version UID.
	 */
	private static final long serialVersionUID = -3674929539024489374L;

/**
   * Create a new <code>DataSourceException</code> with a message.
   *
   * @param message Description explaining the nature of this exception that has occurred.
   */
    public DataSourceException(String message)
    {
        // The message is what getMessage returns to callers that catch this exception.
        super(message);
    }
}
