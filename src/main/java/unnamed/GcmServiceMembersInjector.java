package unnamed;

import dagger.MembersInjector;

import android.app.Service;

import com.prirelix.tablisto.classes.main.gcm.GcmService;

/**
 * Fills GcmService fields. A non-GcmService argument fails the cast in injectMembers with
 * ClassCastException.
 */
public final class GcmServiceMembersInjector implements MembersInjector {
    private final MembersInjector<Service> serviceInjector;
    private final Lazy<AppPreferences> gcmConfigProvider;

    private GcmServiceMembersInjector(MembersInjector<Service> serviceInjector, Lazy<AppPreferences> gcmConfigProvider) {
        assert serviceInjector != null;
        this.serviceInjector = serviceInjector;
        assert gcmConfigProvider != null;
        this.gcmConfigProvider = gcmConfigProvider;
    }

    @Override
    public final void injectMembers(Object service) {
        this.injectService((GcmService) service);
    }

    private void injectService(GcmService instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        this.serviceInjector.injectMembers(instance);
        instance.gcmConfig = this.gcmConfigProvider.get();
    }

    public static MembersInjector<GcmService> create(MembersInjector<Service> serviceInjector, Lazy<AppPreferences> gcmConfigProvider) {
        return new GcmServiceMembersInjector(serviceInjector, gcmConfigProvider);
    }
}
