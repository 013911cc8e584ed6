package unnamed;

/**
 * Answers to RequestPersonalDetailsDialogFragment: the request for personal details was postponed
 * (close), declined (cancel) or accepted (okay, onDone).
 */
public interface StateListener 
{
	public abstract void onUserInfoRequestPostponed();
	public abstract void onUserInfoRequestDeclined();
	public abstract void onDone();
}
