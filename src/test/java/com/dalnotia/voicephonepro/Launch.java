/*
 * Renders MainActivity once under Robolectric's native graphics at a fixed screen size and reports
 * what a user would see. The visible view tree is walked depth first. Each view with text, or each
 * checkable view, records its text and its position on screen. The texts are then printed sorted
 * by top edge and then by left edge. Finally the decor view is drawn into a bitmap and saved as a
 * PNG.
 */
package com.dalnotia.voicephonepro;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Starts the app as its launcher (or, with -Daction=..., the widget's button) would, prints the
 * texts on screen top to bottom and saves target/screen.png. Run: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class Launch {
    @Test
    public void launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.dalnotia.voicephonepro", MainActivity.class.getName());
        // The property's value replaces ACTION_MAIN; passing the value of
        // MainActivity.ACTION_TOGGLE_STATE flips the master switch before the screen is drawn.
        if (System.getProperty("action") != null) intent.setAction(System.getProperty("action"));
        // visible() attaches the window, so the views are laid out and have sizes and screen
        // positions.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().visible().get();
        shadowOf(getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        List<int[]> places = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        collect(root, places, texts);
        // Indices are sorted instead of the lists themselves, which keeps each text paired with
        // its position: y first, then x for texts on the same row.
        Integer[] order = new Integer[texts.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
        Arrays.sort(order, Comparator.comparingInt((Integer i) -> places.get(i)[1]).thenComparingInt(i -> places.get(i)[0]));
        for (Integer i : order) System.out.println(texts.get(i));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, as it does under a Maven build; the file is
        // overwritten on each run.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collect(View view, List<int[]> places, List<String> texts) {
        // An invisible or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        // A checkable view gets its state appended, so one without a label still appears as "[on]"
        // or "[off]".
        if (view instanceof Checkable) text += ((Checkable) view).isChecked() ? " [on]" : " [off]";
        // Whitespace-only texts are dropped. A position is taken only for a kept view, so places
        // and texts stay the same length.
        if (!text.trim().isEmpty()) {
            int[] place = new int[2];
            view.getLocationOnScreen(place);
            places.add(place);
            texts.add(text.trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), places, texts);
        }
    }
}
