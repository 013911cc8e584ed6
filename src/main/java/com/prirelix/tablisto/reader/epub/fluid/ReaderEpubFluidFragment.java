/*
 * Runs the fluid EPUB reader inside the shared ReaderEpubFragment flow, with its own web-window
 * layout and an EpubFluidReaderController as the pager adapter. initPager creates the controller
 * that navigateToPosition and handleNavigation later use, so it has to run before them. The
 * page-change and progress callbacks go no further than this fragment.
 */
package com.prirelix.tablisto.reader.epub.fluid;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirelix.tablisto.reader.epub.ReaderEpubFragment;

import org.acra.ACRA;

import unnamed.R;
import unnamed.EpubFluidReaderController;

public class ReaderEpubFluidFragment extends ReaderEpubFragment {
    protected EpubFluidReaderController fluidController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Locks the screen to portrait before super.onCreate when the tiny-mode resource is set.
        if (getResources().getBoolean(R.bool.reader_epub_fluid_tiny_mode)) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass's view is discarded, and only this layout is returned.
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.reader_epub_web_window, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        try {
            // On ink-screen devices the web view is told its scroll changed before the pause. Any
            // failure, such as the view not being an EpubFluidWebView, is reported silently so the
            // pause still completes.
            if (getResources().getBoolean(R.bool.reader_alter_display_for_ink_screen) && getView() != null) {
                EpubFluidWebView v = (EpubFluidWebView) getView().findViewById(R.id.EpubWebView);
                if (v != null) {
                    v.notifyScrollChanged();
                }
            }
        } catch (Exception e) {
            ACRA.getErrorReporter().handleSilentException(e);
        }

        super.onPause();
    }

    @Override
    public void initPager() {
        fluidController = new EpubFluidReaderController();

        setPagerAdapter(fluidController);
    }

    @Override
    public boolean navigateToPosition(int chapterPos, double anchorPos, String anchorId, boolean isTOC) {
        // isTOC is not passed on; the controller always receives false.
        boolean result = fluidController.goToPosition(chapterPos, anchorPos, anchorId, false);

        return result;
    }

    @Override
    public final void onPageSelected(int position) {
        super.onPageSelected(position);
    }

    @Override
    public void handleNavigation(String href, int chapter, String hrefHash) {
        fluidController.navigateToChapter(hrefHash, href);
    }

    /**
     * These overrides do nothing and do not call the superclass.
     */
    @Override
    public final void onProgressChanged(int position) {
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }
}
