package unnamed;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * White-label substitution registry: a build may register a subclass to be used in place of a
 * base class. With no substitution registered, every lookup returns the class itself.
 */
public final class ClassInstanceFactory {

    private static final Map<Class<?>, Class<?>> substitutes = new HashMap<Class<?>, Class<?>>();

    private ClassInstanceFactory() {
    }

    public static synchronized <T> void register(Class<T> base, Class<? extends T> substitute) {
        substitutes.put(base, substitute);
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> Class<? extends T> forClass(Class<T> clazz) {
        Class<?> substitute = substitutes.get(clazz);
        return substitute != null ? (Class<? extends T>) substitute : clazz;
    }

    public static <T> Class<? extends T> resolveClass(Class<T> clazz) {
        return forClass(clazz);
    }

    public static <T> Class<? extends T> getInstance(Class<T> clazz) {
        return forClass(clazz);
    }

    public static <T> Class<? extends T> getImplementation(Class<T> clazz) {
        return forClass(clazz);
    }

    public static <T> Class<? extends T> createInstance(Class<T> clazz) {
        return forClass(clazz);
    }

    public static Intent createIntent(Context context, Class<?> clazz) {
        return new Intent(context, forClass(clazz));
    }

    public static Intent newIntent(Context context, Class<?> clazz) {
        return createIntent(context, clazz);
    }
}
