/*
 * Loads an audiobook's section list from a JSON structure file in the user's license folder and
 * lays it out as one timeline: each section gets a path, title, optional image, start offset and
 * measured duration. openBook must run first, because getPageCount, getSection and getSectionAt
 * read the sections list and totalDuration that it fills. Durations come from probeDuration, which
 * tries file metadata and then falls back to preparing a MediaPlayer.
 */
package unnamed;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;

import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.reader.document.YMPage;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONObject;

public final class AudioBook extends BookPages
{

    /**
     * Sections in JSON order; the list index is the section number used by getSection.
     */
    public final ArrayList<AudioSection> sections = new ArrayList<>();

    public long totalDuration = 0;

    public String coverImage = null;

    public final String basePath;

    public AudioBook(final String basePath)
    {
        this.basePath = basePath;
    }

    @Override
    public final void openBook(final String userUid, final License license)
    {
        // Any exception, such as a missing "sections" key or unreadable JSON, is reported silently
        // and keeps the sections read before it.
        final String jsonFilename = AppConfig
                .configProperties.getProperty("json_structure_filename");
        JSONObject jObject = DimensionUtils.readJsonFile(AppConfig.getFolderPath(userUid, license.getUid())
                + jsonFilename);
        try
        {
            if (!jObject.isNull("cover"))
            {
                coverImage = jObject.getString("cover");
            } else
            {
                new StringBuilder("jObject does not have a cover ").append(jObject);
                coverImage = null;
            }

            final JSONArray jData = jObject.getJSONArray("sections");
            for (int i = 0; i < jData.length(); i++)
            {
                final JSONObject jSection = jData.getJSONObject(i);
                final AudioSection section = new AudioSection();
                // Key "a" is required; the stored path is relative to the license folder, under
                // audio/.
                section.path = "audio/" + jSection.getString("a");
                if (!jSection.isNull("t"))
                {
                    section.title = jSection.getString("t");
                } else
                {
                    section.title = "";
                }
                if (!jSection.isNull("i"))
                {
                    section.image = jSection.getString("i");
                }
                // Sections lie end to end: durations 60000 and 90000 ms give starts 0 and 60000
                // and a totalDuration of 150000. Both sections and totalDuration grow from
                // whatever they already hold.
                section.startMillis = totalDuration;
                section.durationMillis = probeDuration(userUid, section, license);
                totalDuration += section.durationMillis;
                sections.add(section);
            }

            TocTree.getInstance().buildFromJson(jObject);

        } catch (final Exception e)
        {
            ACRA.getErrorReporter().handleSilentException(e);
        }
    }

    private static int probeDuration(final String user, final AudioSection section, final License license)
    {
        int millis = 0;
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // A failure here reports the error and returns 0 at once, skipping the MediaPlayer
            // fallback; the finally block still releases the retriever.
            retriever.setDataSource(AppConfig.getFolderPath(user, license.getUid()) + section.path);
            final String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (durationStr != null)
            {
                try
                {
                    // A non-numeric value leaves millis at 0, which sends the probe to the
                    // fallback below.
                    millis = Integer.parseInt(durationStr);
                } catch (final Exception ignored)
                {
                }
            }
        } catch (final Exception e)
        {
            ACRA.getErrorReporter().handleSilentException(e);
            return millis;
        } finally
        {
            try
            {
                retriever.release();
            } catch (final Exception ex)
            {
                ex.getMessage();
            }
        }
        if (millis == 0)
        {
            // metadata gave no duration, let the media player measure it
            try
            {
                final MediaPlayer player = new MediaPlayer();
                final String filePath = AppConfig.getFolderPath(user, license.getUid()) + section.path;
                FileInputStream inputStream = null;
                try
                {
                    // The player reads through a file descriptor; the stream is closed only after
                    // the player is released.
                    inputStream = new FileInputStream(filePath);
                    player.setDataSource(inputStream.getFD());
                    player.prepare();
                    millis = player.getDuration();
                } finally
                {
                    player.release();
                    if (inputStream != null)
                    {
                        try
                        {
                            inputStream.close();
                        } catch (final IOException ex)
                        {
                            ex.getMessage();
                        }
                    }
                }
            } catch (final Exception e)
            {
                ACRA.getErrorReporter().handleSilentException(e);
            }
        }
        return millis;
    }

    @Override
    public final int getPageCount()
    {
        return sections.size();
    }

    public final AudioSection getSection(final int i)
    {
        return sections.get(i);
    }

    /**
     * Walks cumulative durations to map a whole-book position to its section. With durations 60000
     * and 90000, position 70000 fails 70000 < 60000, then passes 70000 < 150000 and returns the
     * second section. A position past totalDuration, or any position in an empty book, gives null.
     */
    public final AudioSection getSectionAt(final long position)
    {
        AudioSection result = null;
        if (position <= totalDuration)
        {
            long i = 0;
            for (final AudioSection sec : sections)
            {
                final long ms = sec.durationMillis;
                if (position < i + ms)
                {
                    result = sec;
                    break;
                }
                i += ms;
            }
            // The strict test in the loop never matches a position exactly equal to totalDuration,
            // so that end point is mapped to the last section.
            if (result == null && position == totalDuration && !sections.isEmpty())
            {
                result = sections.get(sections.size() - 1);
            }
        }
        return result;
    }

    @Override
    public final YMPage getPage(final int i)
    {
        return null;
    }
}
