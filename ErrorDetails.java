package unnamed;

/**
 * Error id and message carried by an {@link ApiException}.
 */
final class ErrorDetails {

	final int id;
	final String message;

	ErrorDetails(final int id, final String message) {
		this.id = id;
		this.message = message;
	}
}
