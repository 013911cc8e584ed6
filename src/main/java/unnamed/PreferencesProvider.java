/*
 * Supplies AppPreferences to the injection graph by delegating get to
 * PreferencesModule.createSharedPreferences, so each get returns a newly built instance. Since the
 * constructor is private, create is the only way to obtain one.
 */
package unnamed;

public final class PreferencesProvider implements Initializer {

    private final PreferencesModule module;
        
    @Override
    public final Object get(){

        return module.createSharedPreferences();
    }
    private PreferencesProvider(PreferencesModule module)
    {
        assert module != null;
        this.module = module;
    }

    public static Initializer<AppPreferences> create(PreferencesModule module)
    {

        return new PreferencesProvider(module);
    }
}
