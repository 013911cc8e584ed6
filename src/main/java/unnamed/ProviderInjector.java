/*
 * Dagger members injector that sets a SyncManager's settings field from the given
 * Provider<AppPreferences>.
 */
package unnamed;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class ProviderInjector implements MembersInjector
{
    private final Provider<AppPreferences> provider;

    @Override
    public void injectMembers(Object instance)
    {
        // Any instance that is not a SyncManager fails here with a ClassCastException.
        injectFields((SyncManager) instance);
    }

    private ProviderInjector(Provider<AppPreferences> provider)
    {
        assert provider != null;
        this.provider = provider;
    }

    private void injectFields(SyncManager syncManager)
    {
        if (syncManager == null)
        {
            throw new NullPointerException("Cannot inject members into a null reference");
        }

        // A value is fetched from the provider on each injection.
        syncManager.settings = provider.get();
    }

    public static MembersInjector<SyncManager> create(Provider<AppPreferences> provider)
    {
        return new ProviderInjector(provider);
    }
}
