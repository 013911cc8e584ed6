package unnamed;

/**
 * Sets SyncManager.settings from the provider. Instances of any other type fail the cast in
 * injectMembers.
 */
public final class ProviderInjector implements Injector2
{
    private final InstanceProvider<ReaderSettings> provider;

    @Override
    public void injectMembers(Object instance)
    {
        injectFields((SyncManager) instance);
    }

    private ProviderInjector(InstanceProvider<ReaderSettings> provider)
    {
        // Checked only when assertions are enabled.
        assert provider != null;
        this.provider = provider;
    }

    private void injectFields(SyncManager syncManager)
    {
        if (syncManager == null)
        {
            throw new NullPointerException("Cannot inject members into a null reference");
        }

        syncManager.settings = provider.get();
    }

    public static Injector2<SyncManager> create(InstanceProvider<ReaderSettings> provider)
    {
        return new ProviderInjector(provider);
    }
}
