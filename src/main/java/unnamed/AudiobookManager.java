/*
 * Holds the single active audiobook session: the license, the opened AudioBook and a session id
 * created when buildFileName opens the book. Page-based BookReader calls get fixed or pass-through
 * answers, because the book is addressed by sections rather than pages. Listeners are notified
 * once for each opened book, and resetIfSessionMatches drops the singleton only for the session id
 * that created it.
 */
package unnamed;

import android.content.Context;

import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.reader.document.YMPage;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AudiobookManager implements BookReader, NoteEvents
{

    private static AudiobookManager instance;
    public License license;
    public AudioBook audiobook;
    private String sessionId;
    private List<PageListener> listeners = new ArrayList<>();


    @Override
    public final BookPages getPageSource()
    {
        return audiobook;
    }

    public static AudiobookManager getInstance()
    {
        // The synchronized second check means concurrent first calls build just one instance.
        if (instance == null)
        {
            synchronized (AudiobookManager.class)
            {
                if (instance == null)
                {
                    instance = new AudiobookManager();
                }
            }
        }
        return instance;
    }

    public static boolean resetIfSessionMatches(final String id)
    {
        boolean result = false;
        if (instance != null)
        {
            // A null id or a manager without a session never matches, so the instance is kept.
            if (id != null && instance.sessionId != null && id.equals(instance.sessionId))
            {
                result = true;
            }

            if (result)
            {
                instance = null;
            }
        }
        return result;
    }

    private static String generateSessionId(final License license)
    {
        // Adding an int to a String concatenates them, so a random -12345 and uid "abc" give
        // "-12345abc".
        return new Random().nextInt() + license.getUid();
    }

    @Override
    public final YMPage[] getPages(final int startPosition, final boolean forward)
    {
        return new YMPage[0];
    }

    @Override
    public final YMPage[] getPagesRange(final int from, final int to, final boolean includeSubtitle)
    {
        return new YMPage[0];
    }

    @Override
    public final int computePageIndex(final Context context, final int pageOffset)
    {
        return pageOffset;
    }

    @Override
    public final License getLicense()
    {
        return license;
    }

    @Override
    public final int getCurrentPage()
    {
        return audiobook.sections.size();
    }

    @Override
    public final boolean isOpen()
    {
        return false;
    }

    @Override
    public final String buildFileName(final Context context, final License license, final String extractedPath, final String docUid)
    {
        // Builds and opens the book before creating the session id, so listeners notified
        // afterwards see a filled book; the license uid becomes the book's basePath, which the
        // player controller later uses to find the license.
        AudiobookManager.this.license = license;
        instance.audiobook = new AudioBook(license.getUid());
        instance.audiobook.openBook(AccountManager.getUser(context).getUid(), license);
        sessionId = generateSessionId(license);
        notifyListeners();
        return sessionId;
    }

    @Override
    public final int getPageNumber(final int currentPage, final boolean forward)
    {
        return currentPage;
    }

    @Override
    public final String getTitle()
    {
        return sessionId;
    }

    @Override
    public final void addListener(final PageListener listener)
    {
        if (listeners != null)
        {
            if (!listeners.contains(listener))
            {
                listeners.add(listener);
            }
        }
    }

    @Override
    public final void removeListener(final PageListener listener)
    {
        if (listeners != null)
        {
            listeners.remove(listener);
        }
    }

    private void notifyListeners()
    {
        // Iterates over a copy so a listener can add or remove listeners inside onPageChanged
        // without a ConcurrentModificationException.
        for (final PageListener listener : new ArrayList<>(listeners))
        {
            listener.onPageChanged(0, false);
        }
    }
}
