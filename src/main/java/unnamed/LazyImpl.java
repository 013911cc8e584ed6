package unnamed;

/**
 * Some lazy loading, that is loading some object on demand, but only once loading.
 * 
 */
public final class LazyImpl<T> implements Lazy<T> {
	/** Uninitialized marker. */
	private static final Object UNINITIALIZED = new Object();
	/** Initializer storage. */
	private final Initializer<T> initializer;
	/** Initialized value. */
	private volatile Object value = UNINITIALIZED;

	/**
	 * Hides default constructor.
	 * 
	 * @param in
	 *          initializer of the value, called on first access
	 */
	private LazyImpl(final Initializer<T> in) {
		// check
		assert in != null;
		// store
		initializer = in;
	}

	/**
	 * Factory creating a new Lazy instance for later loading.
	 * 
	 * @param value
	 *          to load lazily
	 * @return lazy instance not yet loaded value
	 * @throws NullPointerException
	 *           if given Initializer is null
	 */
	public static <T> Lazy<T> of(final Initializer<T> value) {
		// create
		if (value == null) {
			throw new NullPointerException();
		}
		final Lazy<T> out = new LazyImpl<T>(value);
		// yield
		return out;
	}

	/** {@inheritDoc} */
	@Override
	@SuppressWarnings("unchecked")
	public final T get() {
		// Double-checked: the volatile read skips locking once a value is set, and the second
		// check under the lock lets the initializer run only once.
		Object out = value;
		if (out == UNINITIALIZED) {
			synchronized (this) {
				out = value;
				if (out == UNINITIALIZED) {
					out = initializer.get();
					value = out;
				}
			}
		}
		return (T) out;
	}
}
