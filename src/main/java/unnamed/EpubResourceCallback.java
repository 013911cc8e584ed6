/*
 * A single-method callback that hands an EpubResource to its implementer.
 */
package unnamed;

public interface EpubResourceCallback
{
    void onResource(final EpubResource resource);
}
