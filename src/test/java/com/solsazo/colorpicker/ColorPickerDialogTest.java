package com.solsazo.colorpicker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerDialogTest {

    private static ColorPickerView findPicker(View view) {
        if (view instanceof ColorPickerView) {
            return (ColorPickerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ColorPickerView found = findPicker(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void okReportsThePickedColourOnce() {
        final ArrayList<Integer> reported = new ArrayList<Integer>();
        ColorPickerDialog dialog = new ColorPickerDialog(
                Robolectric.buildActivity(android.app.Activity.class).setup().get(),
                new ColorPickerView.OnColorChangedListener() {
                    public void onColorChanged(int color) {
                        reported.add(color);
                    }
                }, Color.BLUE, "Title");
        dialog.setAlphaSliderVisible(true);
        dialog.show();
        ColorPickerView picker = findPicker(dialog.getWindow().getDecorView());
        picker.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        picker.layout(0, 0, 300, 300);

        // A drag in the square that ends beyond its top right corner: full saturation and value
        // of the hue (blue). Nothing is reported before OK.
        touch(picker, MotionEvent.ACTION_DOWN, 100, 100);
        touch(picker, MotionEvent.ACTION_MOVE, 299, 0);
        touch(picker, MotionEvent.ACTION_UP, 299, 0);
        // Dragged to the left end of the alpha bar: transparent.
        touch(picker, MotionEvent.ACTION_DOWN, 100, 270);
        touch(picker, MotionEvent.ACTION_MOVE, 0, 270);
        touch(picker, MotionEvent.ACTION_UP, 0, 270);
        assertEquals(0, reported.size());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, reported.size());
        assertEquals(Color.BLUE & 0x00ffffff, (int) reported.get(0));
    }
}
