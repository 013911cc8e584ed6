package unnamed;

import dagger.MembersInjector;

/** Null check implementations. */
public final class NullChecks {

	/** Throwing null checker. */
	public enum NullCheck implements MembersInjector<Object> {

		/** Instance. */
		INSTANCE;

		/** {@inheritDoc} */
		@Override
		public final void injectMembers(final Object parameter) {
			// Throws on null instead of returning a result.
			if (parameter == null) {
				throw new NullPointerException();
			}
		}
	}
}
