/*
 * Shows a single reading as value, label and unit text inside a layout inflated from XML.
 * Construction reads a layout type from styled attributes and inflates the matching layout. The
 * setters only store data. Nothing reaches the screen until applyData copies the stored fields
 * into the text views, so callers chain the setters and then call applyData.
 */
package com.galrelia.smarthome.utils.view.meter.electric;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrelia.smarthome.R;

import java.text.DecimalFormat;

public class ElectricMeterView extends RelativeLayout {

    private Context mContext;

    /**
     * view layout type
     */
    public enum Type {
        type_simple,
    }

    private TextView tUnit;
    private TextView tValue;
    private TextView tLabel;

    private Type typeLayout;

    private float value;

    private String label;
    private String unit;

    public ElectricMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public ElectricMeterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    private void initView(Context context, AttributeSet attrs) {
        mContext = context;
        TypedArray obj = getContext().obtainStyledAttributes(attrs, R.styleable.ElectricMeterView);
        // The first styleable attribute is read as an ordinal into Type, defaulting to 0.
        // Type.values() is indexed directly and has one constant, so only 0 resolves to a layout.
        int type = obj.getInt(0, 0);
        obj.recycle();
        typeLayout = Type.values()[type];

        switch (typeLayout) {
            case type_simple:
                initLayoutSimple();
                break;
            default:
                initLayoutSimple();
        }
    }

    private void initLayoutSimple() {
        inflate(mContext, R.layout.layout_electric_meter_view_simple, this);
        tUnit = (TextView) findViewById(R.id.txt_unit);
        tValue = (TextView) findViewById(R.id.txt_value);
        tLabel = (TextView) findViewById(R.id.txt_label);
    }

    private void applyDataLayoutSimple() {
        // "#.##" keeps at most two decimals and drops trailing zeros, so 3.14159 shows as "3.14"
        // and 2.0 shows as "2".
        DecimalFormat df = new DecimalFormat("#.##");
        tValue.setText(df.format(value));
        tLabel.setText(label);
        tUnit.setText(unit);
    }

    public float getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public String getUnit() {
        return unit;
    }

    /**
     * Each setter returns this so calls can be chained, and none of them touches the views; call
     * applyData afterwards.
     */
    public ElectricMeterView setValue(float value) {
        this.value = value;
        return this;
    }

    public ElectricMeterView setLabel(String label) {
        this.label = label;
        return this;
    }

    public ElectricMeterView setUnit(String unit) {
        this.unit = unit;
        return this;
    }

    /**
     * apply data to view layout
     */
    public void applyData() {
        if (typeLayout == Type.type_simple) {
            applyDataLayoutSimple();
        }
    }

}
