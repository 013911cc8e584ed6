/*
 * Plain checked exception, with or without a message, and no cause.
 */
package unnamed;

public final class LicenseException extends Exception {

    private static final long serialVersionUID = 1L;

    public LicenseException() {
    }

    public LicenseException(String message) {
        super(message);
    }

}
