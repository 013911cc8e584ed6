/*
 * Checked exception that wraps an error id and message in an ErrorDetails. The message also
 * becomes the exception's own message, and an optional cause is passed on to Exception.
 */
package unnamed;

public final class ApiException extends Exception {

	private static final long serialVersionUID = -4832567544475906716L;
	/**
	 * Package-visible, so code in this package can read the id and message without a getter.
	 */
	final ErrorDetails details;

	private ApiException(final ErrorDetails details){
		this(details, null);
	}

	public ApiException(final int errorId, final String errorMessage){
		this(new ErrorDetails(errorId, errorMessage));
	}

	private ApiException(final ErrorDetails details, final Exception e){
		super(details.message, e);

		this.details = details;
	}

	public ApiException(final int errorId, final String errorMessage, final Exception e){
		this(new ErrorDetails(errorId, errorMessage), e);
	}
}
