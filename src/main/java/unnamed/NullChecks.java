package unnamed;

/** Null check implementations. */
public final class NullChecks {

	/** Throwing null checker. */
	public enum NullCheck implements Injector2<Object> {

		/** Instance. */
		INSTANCE;

		/** {@inheritDoc} */
		@Override
		public final void check(final Object parameter) {
			// Throws on null instead of returning a result.
			if (parameter == null) {
				throw new NullPointerException();
			}
		}
	}
}
