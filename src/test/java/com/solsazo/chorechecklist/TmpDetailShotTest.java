package com.solsazo.chorechecklist;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.solsazo.colorpicker.ColorPickerDialog;
import com.solsazo.colorpicker.ColorPickerView;
import com.solsazo.common.DateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TmpDetailShotTest {
    static void shot(View v, String name) throws Exception {
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1400, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 1400);
        Bitmap b = Bitmap.createBitmap(480, 1400, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        b.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("/tmp/detailshot/" + name + ".png"));
    }
    @Test
    public void shots() throws Exception {
        Routine r = new Routine(); r.setName("Weekly"); r.setFrequencyNumber(1); r.setFrequencyType(Routine.FrequencyType.Weekly);
        Chore c = new Chore(); c.setRoutine(r); c.setName("Mop"); c.setDueDate(DateTime.today()); c.setReminderEnabled(true); c.setReminderHour(9); c.setReminderMinute(30);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ChoreDetailActivity.class);
        i.putExtra("chore", c); i.putExtra("isNew", false); i.putExtra("currentFileName", "Home");
        ChoreDetailActivity a = Robolectric.buildActivity(ChoreDetailActivity.class, i).setup().get();
        shot(a.getWindow().getDecorView(), "weekly");
        Routine d = new Routine(); d.setName("Daily"); d.setFrequencyNumber(1); d.setFrequencyType(Routine.FrequencyType.Daily);
        Chore c2 = new Chore(); c2.setRoutine(d); c2.setName("Feed cat"); c2.setDayPattern("0111110");
        i = new Intent(RuntimeEnvironment.getApplication(), ChoreDetailActivity.class);
        i.putExtra("chore", c2); i.putExtra("isNew", false);
        a = Robolectric.buildActivity(ChoreDetailActivity.class, i).setup().get();
        shot(a.getWindow().getDecorView(), "daily");
        ColorPickerDialog dlg = new ColorPickerDialog(a, new ColorPickerView.OnColorChangedListener() { public void onColorChanged(int c) {} }, 0xff3366cc, "Background");
        dlg.setAlphaSliderVisible(true);
        dlg.show();
        shot(dlg.getWindow().getDecorView(), "picker");
    }
}
