/*
 * Builds an AlertDialog whose view stacks a ColorPickerView above a preview row of two equal
 * swatches. The dialog registers itself as the picker's listener, so the right swatch follows
 * every change the picker reports while the left one keeps the starting colour. The OK button
 * reads the picker's colour at the moment it is pressed and hands it to the caller's listener.
 */
package com.solsazo.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A dialog around a ColorPickerView with the old and the new colour side by side. The listener
 * hears the picked colour once, when OK is pressed; Cancel reports nothing.
 */
public class ColorPickerDialog extends AlertDialog implements ColorPickerView.OnColorChangedListener
{
    private final ColorPickerView colorPickerView;
    private final View newColorView;

    public ColorPickerDialog(Context context, ColorPickerView.OnColorChangedListener listener, int initialColor)
    {
        // A null title leaves the dialog without a title.
        this(context, listener, initialColor, null);
    }

    public ColorPickerDialog(Context context, final ColorPickerView.OnColorChangedListener listener, int initialColor, String title)
    {
        super(context);
        // Turns the dp sizes below into pixels.
        float density = context.getResources().getDisplayMetrics().density;

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        colorPickerView = new ColorPickerView(context);
        colorPickerView.setColor(initialColor);
        // The dialog, not the caller's listener, hears changes during a drag; that keeps the
        // caller from being told about every intermediate colour.
        colorPickerView.setOnColorChangedListener(this);
        layout.addView(colorPickerView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Old colour on the left, the colour being picked on the right.
        LinearLayout preview = new LinearLayout(context);
        preview.setOrientation(LinearLayout.HORIZONTAL);
        View oldColorView = new View(context);
        oldColorView.setBackgroundColor(initialColor);
        newColorView = new View(context);
        newColorView.setBackgroundColor(initialColor);
        // Width 0 with weight 1 on both swatches splits the row into two halves, each 40dp high.
        preview.addView(oldColorView, new LinearLayout.LayoutParams(0, (int)(40 * density), 1f));
        preview.addView(newColorView, new LinearLayout.LayoutParams(0, (int)(40 * density), 1f));
        int padding = (int)(8 * density);
        preview.setPadding(padding, 0, padding, padding);
        layout.addView(preview, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setView(layout);

        if (title != null)
        {
            setTitle(title);
        }
        setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Reads the picker's colour at press time, so the last touch before OK decides the
                // result.
                listener.onColorChanged(colorPickerView.getColor());
            }
        });
        // A null click listener leaves Cancel doing only the dialog's own dismissal.
        setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (DialogInterface.OnClickListener)null);
    }

    public void setAlphaSliderVisible(boolean visible)
    {
        // Passed to the picker, which remeasures itself 40dp taller while the alpha bar is shown.
        colorPickerView.setAlphaSliderVisible(visible);
    }

    /**
     * Called by the picker while the colour changes; only the preview follows it.
     */
    @Override
    public void onColorChanged(int color)
    {
        newColorView.setBackgroundColor(color);
    }
}
