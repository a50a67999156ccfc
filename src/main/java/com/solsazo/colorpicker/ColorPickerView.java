/*
 * Keeps the colour as hue, saturation and value floats plus an alpha int. setColor splits an ARGB
 * int into these fields, and getColor rebuilds one from them. updatePanels places three rectangles
 * from the view size; onDraw paints gradients and position markers from the fields, and
 * onTouchEvent turns touch positions back into field values. The panel chosen at ACTION_DOWN stays
 * fixed for the rest of that gesture, and each change redraws the view and is passed to the
 * listener.
 */
package com.solsazo.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

/**
 * Picks a colour: a saturation/value square, a hue bar on its right and, when shown, an alpha bar
 * below. Every change is reported to the listener.
 */
public class ColorPickerView extends View
{
    public interface OnColorChangedListener
    {
        void onColorChanged(int color);
    }

    /**
     * Which panel a touch gesture is changing; PANEL_NONE means no gesture is active.
     */
    private static final int PANEL_NONE = 0;
    private static final int PANEL_SAT_VAL = 1;
    private static final int PANEL_HUE = 2;
    private static final int PANEL_ALPHA = 3;

    /**
     * Hue in degrees from 0 to 360, saturation and value from 0 to 1, alpha from 0 to 255; the
     * defaults are opaque white.
     */
    private float hue = 0f;
    private float saturation = 0f;
    private float value = 1f;
    private int alpha = 0xff;
    private boolean alphaSliderVisible = false;
    private OnColorChangedListener onColorChangedListener;

    private final float density;
    private final RectF satValRect = new RectF();
    private final RectF hueRect = new RectF();
    private final RectF alphaRect = new RectF();
    /**
     * The panel the current touch began in; a drag keeps changing that panel only.
     */
    private int touchedPanel = PANEL_NONE;

    private final Paint panelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPickerView(Context context)
    {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(2 * density);
        markerPaint.setColor(Color.WHITE);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener)
    {
        this.onColorChangedListener = listener;
    }

    public void setColor(int color)
    {
        // HSV has no alpha channel, so alpha is taken from the int separately.
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        this.hue = hsv[0];
        this.saturation = hsv[1];
        this.value = hsv[2];
        this.alpha = Color.alpha(color);
        invalidate();
    }

    public int getColor()
    {
        return Color.HSVToColor(this.alpha, new float[]{this.hue, this.saturation, this.value});
    }

    public void setAlphaSliderVisible(boolean visible)
    {
        this.alphaSliderVisible = visible;
        // Rectangles are rebuilt now because the view's size may not change; requestLayout then
        // asks for the new height.
        updatePanels(getWidth(), getHeight());
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Asks for 280dp by 220dp, plus 40dp of height for the alpha bar; resolveSize keeps within
        // the parent's limits.
        int width = resolveSize((int)(280 * density), widthMeasureSpec);
        int height = resolveSize((int)((220 + (alphaSliderVisible ? 40 : 0)) * density), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
    {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        updatePanels(width, height);
    }

    private void updatePanels(int width, int height)
    {
        float padding = 8 * density;
        float barSize = 30 * density;
        float spacing = 10 * density;
        // Example at 280 by 260dp with the alpha bar: the square spans 8 to 232dp across and 8 to
        // 212dp down, the hue bar spans 242 to 272dp, and the alpha bar spans 222 to 252dp down.
        float bottom = height - padding - (alphaSliderVisible ? barSize + spacing : 0);
        satValRect.set(padding, padding, width - padding - barSize - spacing, bottom);
        hueRect.set(width - padding - barSize, padding, width - padding, bottom);
        // Computed even while the alpha bar is hidden; drawing and touch check alphaSliderVisible
        // first.
        alphaRect.set(padding, height - padding - barSize, width - padding, height - padding);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Nothing is drawn until layout has given the square a positive size.
        if (satValRect.width() <= 0 || satValRect.height() <= 0)
        {
            return;
        }
        // Saturation runs left to right over the pure hue, value top to bottom.
        Shader valueShader = new LinearGradient(satValRect.left, satValRect.top, satValRect.left, satValRect.bottom,
                Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
        Shader saturationShader = new LinearGradient(satValRect.left, satValRect.top, satValRect.right, satValRect.top,
                Color.WHITE, Color.HSVToColor(new float[]{hue, 1f, 1f}), Shader.TileMode.CLAMP);
        // Multiplying the two gradients makes the bottom edge black everywhere, while the top edge
        // runs from white to the pure hue.
        panelPaint.setShader(new ComposeShader(valueShader, saturationShader, PorterDuff.Mode.MULTIPLY));
        canvas.drawRect(satValRect, panelPaint);
        // Example: saturation 0.5 and value 1 put the marker at the middle of the top edge.
        canvas.drawCircle(satValRect.left + saturation * satValRect.width(),
                satValRect.top + (1f - value) * satValRect.height(), 6 * density, markerPaint);

        int[] hueColors = new int[7];
        for (int i = 0; i < hueColors.length; i++)
        {
            // The stops run through hues 360, 300, down to 0 from top to bottom, so red appears at
            // both ends and hue 360 sits at the top.
            hueColors[i] = Color.HSVToColor(new float[]{360f - i * 60f, 1f, 1f});
        }
        panelPaint.setShader(new LinearGradient(hueRect.left, hueRect.top, hueRect.left, hueRect.bottom,
                hueColors, null, Shader.TileMode.CLAMP));
        canvas.drawRect(hueRect, panelPaint);
        // Example: hue 90 gives 1 - 0.25, so the marker sits three quarters of the way down.
        float hueY = hueRect.top + (1f - hue / 360f) * hueRect.height();
        canvas.drawRect(hueRect.left, hueY - 2 * density, hueRect.right, hueY + 2 * density, markerPaint);

        if (alphaSliderVisible)
        {
            int opaque = Color.HSVToColor(new float[]{hue, saturation, value});
            panelPaint.setShader(new LinearGradient(alphaRect.left, alphaRect.top, alphaRect.right, alphaRect.top,
                    opaque & 0x00ffffff, opaque, Shader.TileMode.CLAMP));
            canvas.drawRect(alphaRect, panelPaint);
            float alphaX = alphaRect.left + alpha / 255f * alphaRect.width();
            canvas.drawRect(alphaX - 2 * density, alphaRect.top, alphaX + 2 * density, alphaRect.bottom, markerPaint);
        }
        // The paint is reused on the next draw, so its shader is cleared.
        panelPaint.setShader(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                if (satValRect.contains(x, y))
                {
                    touchedPanel = PANEL_SAT_VAL;
                }
                else if (hueRect.contains(x, y))
                {
                    touchedPanel = PANEL_HUE;
                }
                else if (alphaSliderVisible && alphaRect.contains(x, y))
                {
                    touchedPanel = PANEL_ALPHA;
                }
                else
                {
                    // Returning false on a down event outside every panel means the view gets no
                    // more events from that gesture.
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            default:
                // Up, cancel and any other action end the gesture without changing the colour.
                touchedPanel = PANEL_NONE;
                return true;
        }

        switch (touchedPanel)
        {
            case PANEL_SAT_VAL:
                saturation = fraction(x, satValRect.left, satValRect.width());
                // Value is flipped so that the top of the square is 1.
                value = 1f - fraction(y, satValRect.top, satValRect.height());
                break;
            case PANEL_HUE:
                // Example: a touch a quarter of the way down gives 360 - 90, which is hue 270.
                hue = 360f - fraction(y, hueRect.top, hueRect.height()) * 360f;
                break;
            case PANEL_ALPHA:
                // Example: a touch halfway across gives round(127.5), which is 128.
                alpha = Math.round(fraction(x, alphaRect.left, alphaRect.width()) * 255f);
                break;
            default:
                // A move with no panel chosen at the down event is ignored.
                return false;
        }
        invalidate();
        if (onColorChangedListener != null)
        {
            onColorChangedListener.onColorChanged(getColor());
        }
        return true;
    }

    /**
     * Position within a panel, from 0 to 1.
     */
    private static float fraction(float position, float start, float length)
    {
        // Clamped to 0 to 1, so dragging past a panel edge holds the value at that edge.
        return Math.max(0f, Math.min(1f, (position - start) / length));
    }
}
