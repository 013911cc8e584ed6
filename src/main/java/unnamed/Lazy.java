package unnamed;

/**
 * Some lazy loading, that is loading some object on demand, but only once loading.
 * 
 */
public interface Lazy<T> extends javax.inject.Provider<T> {
	/**
	 * Returns the value.
	 * 
	 * @return the value
	 */
	T get();
}
