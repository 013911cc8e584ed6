/*
 * Looks up AudioManager's remote-control register and unregister methods by reflection once, in
 * the static initializer. Registration calls the found method only when that lookup succeeded;
 * otherwise it does nothing.
 */
package unnamed;

import android.media.AudioManager;

import java.lang.reflect.Method;

public class RemoteControlCompat {
	
	private static boolean supported = false;
	private static Method registerMethod;
	private static Method unregisterMethod;
	
	static {
		try {
			Class<AudioManager> audioManager = AudioManager.class;
			Class<?> client = RemoteControlClientWrapper.getClientClass(RemoteControlCompat.class.getClassLoader());
			registerMethod = audioManager.getMethod("registerRemoteControlClient", client);
			unregisterMethod = audioManager.getMethod("unregisterRemoteControlClient", client);
			
			// Reached only after both lookups succeed, so a missing client class or method leaves
			// supported false.
			supported = true;
		}
		catch(ClassNotFoundException e) {}
		catch(NoSuchMethodException e) {}
		catch(IllegalArgumentException e) {}
		catch(SecurityException e) {}
	}
	
	public static void registerRemoteControl(AudioManager service, RemoteControlClientWrapper remoteControl) {
		if(supported) {
			try {
				registerMethod.invoke(service,remoteControl.client);
			}
			catch(Exception e) {
			    e.getMessage();   
			}
		}
	}
}
