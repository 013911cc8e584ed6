/*
 * Builds the dependency-injection graph. A Builder carrying a PreferencesModule produces this
 * component, and its initialize step creates one lazily wrapped preferences provider and one
 * MembersInjector per supported type. All the injectors share that single provider. Each inject
 * overload hands its argument to the matching injector. The module must be set before build, and
 * initialize runs once, from the constructor.
 */
package unnamed;

import dagger.MembersInjector;

import android.app.Service;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.prirelix.tablisto.classes.dialogs.YMDialogFragment;
import com.prirelix.tablisto.classes.main.UserActivity;
import com.prirelix.tablisto.classes.main.gcm.GcmService;
import com.prirelix.tablisto.classes.sync.SyncActivity;
import com.prirelix.tablisto.reader.tab.interfaces.TabFragment;

public final class InjectionComponent implements Injector {
    private Lazy<AppPreferences> preferencesProvider;

    private MembersInjector<SyncActivity>                       syncActivityMembers;
    private MembersInjector<YMDialogFragment>                   dialogFragmentMembers;
    private MembersInjector<SyncManager>                        syncManagerMembers;
    private MembersInjector<GcmService>                         gcmServiceMembers;
    private MembersInjector<TabFragment>                        tabFragmentMembers;
    private MembersInjector<SynchronizationServiceManager>      synchronizationServiceManagerMembers;

    /**
     * Package-private entry used by Builder.build. The byte parameter only selects this overload.
     */
    InjectionComponent(Builder builder, byte unused) {
        this(builder);
    }

    /**
     * The assert fires only when assertions are enabled. initialize must run here because every
     * inject method relies on the injectors it assigns.
     */
    private InjectionComponent(Builder builder) {
        assert builder != null;
        initialize(builder);
    }

    /**
     * Returns an empty Builder; module must be assigned before build is called.
     */
    public static Builder builder() {
        return new Builder((byte) 0);
    }

    /**
     * The shared NullCheck instance is cast through the raw MembersInjector type to each supertype
     * injector, which needs the unchecked suppression.
     */
    @SuppressWarnings("unchecked")
    private void initialize(Builder builder) {

        // PreferencesProvider is wrapped in LazyImpl, and this one instance is passed to every
        // injector below.
        this.preferencesProvider = LazyImpl.of(
                PreferencesProvider.create(builder.module));

        this.syncActivityMembers = SyncActivityMembersInjector.create(
                (MembersInjector<UserActivity>) (MembersInjector) NullChecks.NullCheck.INSTANCE,
                preferencesProvider);

        this.dialogFragmentMembers = DialogFragmentInjector.create(
                (MembersInjector<DialogFragment>) (MembersInjector) NullChecks.NullCheck.INSTANCE,
                preferencesProvider);

        // SyncManager and SynchronizationServiceManager injectors are built from the provider
        // alone, with no supertype injector.
        this.syncManagerMembers = ProviderInjector.create(preferencesProvider);

        this.gcmServiceMembers = GcmServiceMembersInjector.create(
                (MembersInjector<Service>) (MembersInjector) NullChecks.NullCheck.INSTANCE,
                preferencesProvider);

        this.tabFragmentMembers = TabFragmentMembersInjector.create(
                (MembersInjector<Fragment>) (MembersInjector) NullChecks.NullCheck.INSTANCE,
                preferencesProvider);

        this.synchronizationServiceManagerMembers = SynchronizationServiceManagerMembersInjector.create(preferencesProvider);
    }

    /**
     * Each inject method forwards to the injector created for its type in initialize.
     */
    @Override
    public final void inject(SyncActivity activity) {
        syncActivityMembers.injectMembers(activity);
    }

    @Override
    public final void inject(YMDialogFragment yMDialogFragment) {
        dialogFragmentMembers.injectMembers(yMDialogFragment);
    }

    @Override
    public final void inject(SyncManager syncManager) {
        syncManagerMembers.injectMembers(syncManager);
    }

    @Override
    public final void inject(GcmService gcmService) {
        gcmServiceMembers.injectMembers(gcmService);
    }

    @Override
    public final void inject(TabFragment tabFragment) {
        tabFragmentMembers.injectMembers(tabFragment);
    }

    @Override
    public final void inject(SynchronizationServiceManager synchronizationServiceManager) {
        synchronizationServiceManagerMembers.injectMembers(synchronizationServiceManager);
    }
    public static final class Builder {

        public PreferencesModule module;

        Builder(byte unused) {
            this();
        }

        private Builder() {
        }

        public final Injector build() {
            // Fails fast when no module was set, since PreferencesProvider needs it to create
            // AppPreferences.
            if (module == null){
                throw new IllegalStateException("sDKClassesModule must be set");
            }
            return new InjectionComponent(this, (byte) 0);
        }
    }
}
