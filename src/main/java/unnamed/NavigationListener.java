/*
 * Callback for stepping forward or backward through a sequence.
 */
package unnamed;

public interface NavigationListener
{
	public abstract void onNext();
	public abstract void onPrevious();
}
