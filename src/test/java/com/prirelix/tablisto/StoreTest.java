package com.prirelix.tablisto;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prirelix.tablisto.classes.main.TablistoMenuActivity;

import org.junit.Test;

public class StoreTest extends AppTest {

    @Test
    public void probe() {
        TablistoMenuActivity menu = startApp();
        ViewPager pager = find(menu.getWindow().getDecorView(), ViewPager.class);
        System.err.println("PROBE current=" + pager.getCurrentItem());
        long end = System.currentTimeMillis() + 5000;
        waitFor(() -> System.currentTimeMillis() > end);
        dump(menu.getWindow().getDecorView(), "");
        System.err.println("PROBE requests=" + backend);
    }

    static void dump(View v, String ind) {
        String t = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
        System.err.println("PROBE " + ind + v.getClass().getSimpleName() + (v.getId() > 0 ? " " + v.getResources().getResourceEntryName(v.getId()) : "") + (v.isShown() ? "" : " (hidden)") + t);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T f = find(((ViewGroup) view).getChildAt(i), type);
            if (f != null) return f;
        }
        return null;
    }
}
