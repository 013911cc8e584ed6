/*
 * Dagger members injector for TabFragment. injectMembers first runs the Fragment injector on the
 * instance, then sets its presenter field from the AppPreferences provider, asking the provider
 * again on each call. A null instance throws NullPointerException, and the constructor's null
 * checks run only with assertions enabled.
 */
package unnamed;

import javax.inject.Provider;

import dagger.MembersInjector;

import android.support.v4.app.Fragment;

import com.prirelix.tablisto.reader.tab.interfaces.TabFragment;

public final class TabFragmentMembersInjector implements MembersInjector<TabFragment> {
  private final MembersInjector<Fragment> fragmentInjector;
  private final Provider<AppPreferences> settings;
  
  private TabFragmentMembersInjector(MembersInjector<Fragment> fragmentInjector, Provider<AppPreferences> settings) {
    assert fragmentInjector != null;
    this.fragmentInjector = fragmentInjector;
    assert settings != null;
    this.settings = settings;
  }

  @Override final public void injectMembers(TabFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    fragmentInjector.injectMembers(instance);
    instance.presenter = settings.get();
  }

  public static MembersInjector<TabFragment> create(MembersInjector<Fragment> fragmentInjector, Provider<AppPreferences> settings) {
    return new TabFragmentMembersInjector(fragmentInjector, settings);
  }
}
