package com.prirelix.tablisto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prirelix.tablisto.classes.main.TablistoMenuActivity;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import unnamed.AccountManager;

/** The start: launcher, splash, main screen with its tabs, a guest account made at the backend. With -Dscreens=DIR it leaves a PNG and the visible texts of each tab. */
public class StartTest extends AppTest {

    @Test
    public void launcherOpensMainScreenWithTabsForANewGuest() throws Exception {
        TablistoMenuActivity menu = startApp();
        assertTrue(AccountManager.getUser(menu).getUid().startsWith("gst-"));
        ViewPager pager = find(menu.getWindow().getDecorView(), ViewPager.class);
        assertEquals(8, pager.getAdapter().getCount());
        String dir = System.getProperty("screens");
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i, false);
            long end = System.currentTimeMillis() + 1500;
            waitFor(() -> System.currentTimeMillis() > end);
            if (dir != null) {
                save(menu.getWindow().getDecorView(), new File(dir, "tab-" + i));
            }
        }
    }

    private static void save(View root, File name) throws Exception {
        name.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(name.getPath() + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter out = new PrintWriter(name.getPath() + ".txt", StandardCharsets.UTF_8.name())) {
            texts(root, out);
        }
    }

    private static void texts(View view, PrintWriter out) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
