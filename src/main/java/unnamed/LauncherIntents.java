/*
 * Builds a launcher intent for a component, using a factory chosen once by SDK level when the
 * class loads. Below level 11 the intent is built by hand with ACTION_MAIN, the component and
 * CATEGORY_LAUNCHER. From level 11, Intent.makeMainActivity is used. The level-15 factory inherits
 * the level-11 one unchanged, so both behave the same.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

public final class LauncherIntents
{
  /**
   * Set only in the static block and shared by every call to makeLauncherIntent.
   */
  private static LauncherIntentFactory factory;

  static {
    if (Build.VERSION.SDK_INT >= 15)
      factory = new ModernLauncherIntentFactory();
    else if (Build.VERSION.SDK_INT >= 11)
      factory = new MainActionIntentFactory();
    else
      factory = new BaseLauncherIntentFactory();
  }
  
  public static Intent makeLauncherIntent(ComponentName componentName){
    return factory.createIntent(componentName);
  }
  
  interface LauncherIntentFactory
  {
      Intent createIntent(ComponentName componentName);
  }
  
  static class BaseLauncherIntentFactory implements LauncherIntentFactory
  {
    @Override
    public Intent createIntent(ComponentName componentName)
    {
      Intent intent = new Intent(Intent.ACTION_MAIN);
      intent.setComponent(componentName);
      intent.addCategory(Intent.CATEGORY_LAUNCHER);
      return intent;
    }
  }

  // Intent.makeMainActivity needs API level 11; it is only reached through
  // this extra layer of indirection, selected by the SDK check above
  
  static class MainActionIntentFactory extends BaseLauncherIntentFactory
  {

    @Override
    public final Intent createIntent(ComponentName componentName)
    {
      return Intent.makeMainActivity(componentName);
    }
  }
  
  static final class ModernLauncherIntentFactory extends MainActionIntentFactory
  {

  }
  
}
