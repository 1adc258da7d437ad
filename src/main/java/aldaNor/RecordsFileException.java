package aldaNor;

/**
 * Checked exception that carries only an error message.
 */
public class RecordsFileException extends Exception {
	// Creates the exception with the given error message
    public RecordsFileException(String errorMessage) {
        super(errorMessage);
    }
}
