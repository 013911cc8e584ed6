package unnamed;

/**
 * Callbacks for when an operation starts, stops or finishes.
 */
public interface StateListener 
{
	public abstract void onStart2();
	public abstract void onStop2();
	public abstract void onDone();
}
