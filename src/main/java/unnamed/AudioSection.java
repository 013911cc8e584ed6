/*
 * Holds the data for one audiobook section, identified by its path alone: two sections with the
 * same path are equal whatever their title, image or timing, and this is how the controller's
 * indexOf finds the current section.
 */
package unnamed;

public final class AudioSection
{

    public String title;
    public String path;
    public String image;
    public int durationMillis;
    public long startMillis;

    @Override
    public final int hashCode()
    {
        // A null path hashes to 31, in line with equals, which treats two null paths as equal.
        return 31 + (path == null ? 0 : path.hashCode());
    }

    @Override
    public final boolean equals(final Object obj)
    {
        boolean result = true;
        if (this != obj)
        {
            if (obj == null)
            {
                result = false;
            } else if (getClass() != obj.getClass())
            {
                result = false;
            } else
            {
                final AudioSection other = (AudioSection) obj;
                if (path == null)
                {
                    if (other.path != null)
                    {
                        result = false;
                    }
                } else result = path.equals(other.path);
            }
        }
        return result;
    }
}
