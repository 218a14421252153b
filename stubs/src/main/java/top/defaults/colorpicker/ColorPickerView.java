// Stand-in for the colour picker of top.defaults.colorpicker, which no registry serves: only what the app calls.
package top.defaults.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import java.util.ArrayList;
import java.util.List;

/** A colour wheel: the angle (clockwise from the right, as the gradient runs) gives the hue, the distance from the centre the saturation. */
public class ColorPickerView extends View {
    private final List<ColorObserver> observers = new ArrayList<>();
    private final Paint wheel = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumb = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] hsv = {0f, 0f, 1f};
    private int color = Color.WHITE;
    private int initialColor = Color.WHITE;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumb.setStyle(Paint.Style.STROKE);
        thumb.setStrokeWidth(3f * context.getResources().getDisplayMetrics().density);
    }

    public void subscribe(ColorObserver observer) {
        observers.add(observer);
    }

    public void unsubscribe(ColorObserver observer) {
        observers.remove(observer);
    }

    public int getColor() {
        return color;
    }

    public int getInitialColor() {
        return initialColor;
    }

    /** Moves the wheel to the colour and tells the observers. */
    public void setInitialColor(int color) {
        initialColor = color;
        Color.colorToHSV(color, hsv);
        // This stub keeps only hue and saturation and forces full brightness, and it has no
        // brightness or alpha slider, unlike the library's picker, which can show both; a dark
        // colour set here puts the thumb where its bright version sits, while getColor still
        // returns the colour as given.
        hsv[2] = 1f;
        update(color, false, true);
    }

    private void update(int newColor, boolean fromUser, boolean propagate) {
        color = newColor;
        invalidate();
        for (ColorObserver o : new ArrayList<>(observers)) o.onColor(color, fromUser, propagate);
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f - thumb.getStrokeWidth() * 3;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (radius() <= 0) return;
        int[] hues = new int[13];
        for (int i = 0; i < hues.length; i++) hues[i] = Color.HSVToColor(new float[] {(i * 30) % 360, 1f, 1f});
        Shader sweep = new SweepGradient(w / 2f, h / 2f, hues, null);
        Shader radial = new RadialGradient(w / 2f, h / 2f, radius(), Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP);
        wheel.setShader(new ComposeShader(sweep, radial, PorterDuff.Mode.SRC_OVER));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = radius();
        if (r <= 0) return;
        canvas.drawCircle(cx, cy, r, wheel);
        double angle = Math.toRadians(hsv[0]);
        thumb.setColor(Color.DKGRAY);
        canvas.drawCircle(cx + (float) Math.cos(angle) * hsv[1] * r, cy + (float) Math.sin(angle) * hsv[1] * r, thumb.getStrokeWidth() * 3, thumb);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || radius() <= 0) return false;
        float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
        hsv[0] = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
        hsv[1] = Math.min(1f, (float) Math.hypot(dx, dy) / radius());
        hsv[2] = 1f;
        boolean up = event.getAction() == MotionEvent.ACTION_UP;
        update(Color.HSVToColor(hsv), true, up);
        if (up) performClick();
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
