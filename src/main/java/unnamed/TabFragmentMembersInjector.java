package unnamed;

import android.support.v4.app.Fragment;

import com.prirelix.tablisto.reader.tab.interfaces.TabFragment;

/**
 * Injects the Fragment members first, then the preferences from the settings provider.
 */
public final class TabFragmentMembersInjector implements arj<TabFragment> {
  private final arj<Fragment> fragmentInjector;
  private final arn<AppPreferences> settings;
  
  private TabFragmentMembersInjector(arj<Fragment> fragmentInjector, arn<AppPreferences> settings) {
    // Asserts run only with assertions enabled. Otherwise null providers are accepted here.
    assert fragmentInjector != null;
    this.fragmentInjector = fragmentInjector;
    assert settings != null;
    this.settings = settings;
  }

  @Override final public void a(TabFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    fragmentInjector.a(instance);
    instance.preferences = settings.a();
  }

  public static arj<TabFragment> create(arj<Fragment> fragmentInjector, arn<AppPreferences> settings) {
    return new TabFragmentMembersInjector(fragmentInjector, settings);
  }
}
