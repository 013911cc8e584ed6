/*
 * Dagger members injector that sets SynchronizationServiceManager.lastSync, the preferences
 * isSyncDue reads, from a lazily provided AppPreferences. A null instance throws
 * NullPointerException, and an argument that is not a manager fails the cast.
 */
package unnamed;

import dagger.MembersInjector;

public final class SynchronizationServiceManagerMembersInjector implements MembersInjector {
    private final Lazy<AppPreferences> syncStateProvider;

    private SynchronizationServiceManagerMembersInjector(Lazy<AppPreferences> syncStateProvider) {
        assert syncStateProvider != null;
        this.syncStateProvider = syncStateProvider;
    }

    @Override
    public final void injectMembers(Object manager){
        this.injectManager((SynchronizationServiceManager) manager);
    }

    private void injectManager(SynchronizationServiceManager instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            instance.lastSync = this.syncStateProvider.get();
        }
    }

    public static MembersInjector<SynchronizationServiceManager> create(Lazy<AppPreferences> syncStateProvider) {
        return new SynchronizationServiceManagerMembersInjector(syncStateProvider);
    }
}
