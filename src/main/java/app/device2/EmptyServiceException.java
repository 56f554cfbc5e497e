/*
 * ServiceException with null code, message and args; the protected constructor limits creation to
 * subclasses and this package.
 */
package app.device2;

public class EmptyServiceException extends ServiceException {

	protected EmptyServiceException() {
		super(null, null, null);
	}
}
