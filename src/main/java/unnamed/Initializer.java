package unnamed;

/** Supplies the value loaded by a {@link LazyImpl}. */
public interface Initializer<T> extends Lazy<T> {
}
