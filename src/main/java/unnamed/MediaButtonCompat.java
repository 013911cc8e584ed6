/*
 * Calls AudioManager's media button receiver registration through reflection, so the class still
 * loads where that method is absent. The methods are looked up once, in the static initializer; if
 * the register method is not found, registerMethod stays null and registering does nothing.
 */
package unnamed;

import android.content.ComponentName;
import android.media.AudioManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class MediaButtonCompat
{

    static Method registerMethod;
    static Method unregisterMethod;

    static
    {
        loadMethods();
    }

    private static void loadMethods()
    {
        try
        {
            registerMethod = AudioManager.class.getMethod("registerMediaButtonEventReceiver",
                    ComponentName.class);
            unregisterMethod = AudioManager.class.getMethod("unregisterMediaButtonEventReceiver",
                    ComponentName.class);
        } catch (final NoSuchMethodException ignored)
        {
        }
    }

    public static void registerMediaButtonReceiver(final AudioManager audioManager,
                                                   final ComponentName componentName)
    {
        if (registerMethod != null)
        {
            try
            {
                registerMethod.invoke(audioManager, componentName);
            } catch (final InvocationTargetException e)
            {
                // Unwraps the invoked method's own exception: runtime exceptions and errors are
                // rethrown unchanged, and any checked cause is wrapped in a RuntimeException.
                final Throwable c = e.getCause();
                if (c instanceof RuntimeException)
                {
                    throw (RuntimeException) c;
                } else if (c instanceof Error)
                {
                    throw (Error) c;
                } else
                {
                    throw new RuntimeException(e);
                }
            } catch (final IllegalAccessException e)
            {
                // An access failure is only printed, so the call returns without registering.
                e.printStackTrace();
            }
        }
    }
}
