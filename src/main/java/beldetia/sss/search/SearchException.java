package beldetia.sss.search;

/**
 * Provides notification of general data search exceptions.
 *  
 */
public class SearchException extends Exception
{
    private static final long serialVersionUID = 1698586463587833734L;

    public SearchException()
    {
        super();
    }

    public SearchException(String message)
    {
        super(message);
    }

    public SearchException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public SearchException(Throwable cause)
    {
        super(cause);
    }
    
    /**
     * Returns the message followed by the message of each cause
     * (or its class name if it has no message), each preceded by
     * a "Caused by:" line.
     */
    @Override
    public String getMessage()
    {
        // Without a message the text starts with "null". When built from a cause alone, Throwable
        // already uses the cause's toString as the message, so that cause appears twice.
        String msg = super.getMessage();
        Throwable throwable = this.getCause();
        // Walks the whole cause chain. A cause without a message is shown by its class name.
        while (throwable != null)
        {
            String causeMsg = throwable.getMessage();
            if (causeMsg == null)
            {
                causeMsg = throwable.getClass().getName();
            }
            msg = msg + "\nCaused by:\n" + causeMsg;
            throwable = throwable.getCause();
        }
        return msg;

    }
}
