package com.galrelia.smarthome.ui.device.camera.playback;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Đồ thị mô tả trục thời gian của camera. Cứ mỗi 1h sẽ thể hiện thành 1 vạch lớn. Các vị trí
 * có playback được tô màu trên timeline
 */
public class RulerView extends View {
    //số đơn vị thời gian trong 1 giờ
    public static int NUMBER_UNIT_IN_A_HOUR = 60;
    //số vạch tối thiểu trong 1 giờ
    public static int MIN_NUMBER_UNIT_IN_A_HOUR = 30;

    public static int NUMBER_UNIT_10_MINUTES_IN_A_HOUR = 10;

    private static final float DEFAULT_LONG_INDICATOR_HEIGHT_RATIO = 0.6f;
    private static final float DEFAULT_SHORT_INDICATOR_HEIGHT_RATIO = 0.4f;

    //độ khoảng cách giữa các phút
    private int mIndicatorInterval = 14;

    //thuộc tính giá trị chia của 1 giây/ 60 đơn vị
    private float mSecondUnitInterval = 0;

    //thời điểm bắt đầu
    private int mMinValue = 0;
    //thời điểm kết thúc
    private int mMaxValue = 100;

    private float mLongIndicatorHeightRatio = 0.2f;
    private float mShortIndicatorHeightRatio = 0.05f;
    private int mLongIndicatorHeight = 0;
    private int mShortIndicatorHeight = 0;
    private int mTinyIndicatorHeight = 0;


    private volatile int totalValueInHour = MIN_NUMBER_UNIT_IN_A_HOUR;

    //thuộc tính text
    private int mTextColor = Color.WHITE;
    private int mIndicatorColor = Color.WHITE;

    private int mTextSize = 36;
    private int mViewWidth, mViewHeight;


    private float mIndicatorWidthPx = 2;
    private Rect mRectBound = new Rect();
    private Paint mTextPaint;
    private Paint mTimeLineHasPlaybackPaint;
    private Paint mIndicatorPaint;

    //mô tả các điểm có playback
    private HashMap<String, Boolean> mMapPointHasPlayback = new HashMap<>();
    private List<String> mListTimePlayback = new ArrayList<>();
    private OnCallback mCallback;
    private float mTopPlayback;
    private float mBottomPlayback;
    private float mTimeLineHasPlaybackHeight;
    private float dyOfTextTimeLineHour;

    public RulerView(Context context) {
        super(context);
        parseAttr(null);
    }

    public RulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttr(attrs);
    }

    public RulerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        parseAttr(attrs);
    }

    public RulerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        parseAttr(attrs);
    }

    public void saveTimeHasPlayback(int hour, int minute, int second) {
        String date = String.format("%02d:%02d:%02d", hour, minute, second);
        // The key is not zero-padded, for example "1:5" rather than "01:05", so it matches the
        // keys that both isHasPlayback overloads build. The list entry is padded instead, because
        // drawValuePlayBack splits it back into its parts.
        String key = hour + ":" + minute;
        mMapPointHasPlayback.put(key, true);
        // Each call appends an entry even for a time already saved. The map keeps one key per hour
        // and minute.
        mListTimePlayback.add(date);
    }

    public void clearData() {
        mMapPointHasPlayback.clear();
        mListTimePlayback.clear();
    }

    /**
     * Lưu trữ phương phương thức đọc dữ liệu từ layout thông qua
     * AttributeSet
     * @param attrs - thông tin layout
     */
    private void parseAttr(AttributeSet attrs) {
        if (attrs != null) {
            Resources.Theme theme = getContext().getTheme();
            TypedArray ta = theme.obtainStyledAttributes(attrs, R.styleable.RulerView, 0, 0);

            try {
                if (ta.hasValue(R.styleable.RulerView_rv_textColor)) {
                    mTextColor = ta.getColor(R.styleable.RulerView_rv_textColor, Color.WHITE);
                }

                if (ta.hasValue(R.styleable.RulerView_rv_textSize)) {
                    mTextSize = ta.getDimensionPixelSize(R.styleable.RulerView_rv_textSize, 14);
                }

                if (ta.hasValue(R.styleable.RulerView_rv_indicatorColor)) {
                    mIndicatorColor = ta.getColor(R.styleable.RulerView_rv_indicatorColor, Color.WHITE);
                }

                if (ta.hasValue(R.styleable.RulerView_rv_indicatorWidth)) {
                    mIndicatorWidthPx = ta.getDimensionPixelSize(R.styleable.RulerView_rv_indicatorWidth, 2);
                }

                if (ta.hasValue(R.styleable.RulerView_rv_indicatorInterval)) {
                    mIndicatorInterval = ta.getDimensionPixelSize(R.styleable.RulerView_rv_indicatorInterval, 4);
                }

                if (ta.hasValue(R.styleable.RulerView_rv_longIndicatorHeightRatio)) {
                    // With base and pbase both set to 1, the fraction is returned as written.
                    mLongIndicatorHeightRatio = ta.getFraction(R.styleable.RulerView_rv_longIndicatorHeightRatio,
                        1, 1, DEFAULT_LONG_INDICATOR_HEIGHT_RATIO);
                }
                if (ta.hasValue(R.styleable.RulerView_rv_shortIndicatorHeightRatio)) {
                    mShortIndicatorHeightRatio = ta.getFraction(R.styleable.RulerView_rv_shortIndicatorHeightRatio,
                        1, 1, DEFAULT_SHORT_INDICATOR_HEIGHT_RATIO);
                }
                // This throws if either ratio is outside 0..1 or if the short ratio exceeds the
                // long one. Heights here use mViewHeight, which is 0 until onMeasure recomputes
                // them.
                setIndicatorHeight(mLongIndicatorHeightRatio, mShortIndicatorHeightRatio);

                if (ta.hasValue(R.styleable.RulerView_rv_minValue)) {
                    mMinValue = ta.getInteger(R.styleable.RulerView_rv_minValue, 0);
                }
                if (ta.hasValue(R.styleable.RulerView_rv_maxValue)) {
                    mMaxValue = ta.getInteger(R.styleable.RulerView_rv_maxValue, 100);
                }
                setValueRange(mMinValue, mMaxValue);
            } finally {
                ta.recycle();
            }
        }
        // This is the pixels per second at one unit per minute. It is computed after the
        // attributes are read, so a custom rv_indicatorInterval is used. For example, 14 / 60 ≈
        // 0.233 px.
        mSecondUnitInterval = mIndicatorInterval * 1.0f / 60f;
        mTimeLineHasPlaybackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTimeLineHasPlaybackPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        mTimeLineHasPlaybackHeight = getResources().getDimensionPixelSize(R.dimen.dimen_10);
        refreshPaint();
    }


    public void setCallback(OnCallback callback) {
        mCallback = callback;
    }

    /**
     * Cập nhật giao diện hiển thị
     */
    private void refreshPaint() {
        mIndicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mIndicatorPaint.setColor(mIndicatorColor);
        mIndicatorPaint.setStrokeWidth(mIndicatorWidthPx);
        mIndicatorPaint.setStyle(Paint.Style.STROKE);

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(mTextColor);
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // requestLayout is needed because text size and stroke width can change the drawn extents.
        // Width still comes only from the value range.
        invalidate();
        requestLayout();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // The text colour comes from rv_textColor or setTextColor and applies to the drawn labels
        // and the base line, which also uses mTextPaint.
        mTextPaint.setColor(mTextColor);
        // This must run before the playback strip and the base line are drawn. drawValueText,
        // called at index 0, sets dyOfTextTimeLineHour, and every later y position depends on it.
        drawRulePoint(canvas);
        //vẽ các đoạn pixel có playback
        drawValuePlayBack(canvas);
        drawRuleLine(canvas);
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //xác định độ rộng của layout
        mViewHeight = MeasureSpec.getSize(heightMeasureSpec);
        //distance from min-->max value
        int width = (mMaxValue - mMinValue - 1) * mIndicatorInterval;
        // getWidth() returns the size from the previous layout pass, which is 0 before the first
        // one.
        mViewWidth = getWidth();
        updateIndicatorHeight(mLongIndicatorHeightRatio, mShortIndicatorHeightRatio);
        setMeasuredDimension(width, mViewHeight);
    }

    /**
     * @param longRatio  - tỉ lệ chiều cao của thanh dài
     * @param shortRatio - tỉ lệ chiều cao của thanh ngắn
     */
    private void updateIndicatorHeight(float longRatio, float shortRatio) {
        mLongIndicatorHeight = (int) (longRatio * mViewHeight);
        mShortIndicatorHeight = (int) (shortRatio * mViewHeight);
        // Tiny ticks are one sixth of the short tick height. For example, a height of 200 with a
        // ratio of 0.05 gives a short tick of 10 and a tiny tick of 1.
        mTinyIndicatorHeight = mShortIndicatorHeight / 6;
    }

    /**
     * Vẽ đường line chạy dọc theo biểu đồ thể hiện timeline.
     *
     * @param canvas - canvas vẽ đường kẻ
     */
    private void drawRuleLine(Canvas canvas) {
        // The base line is 2 px thick, and its bottom edge is level with the bottom of the ticks.
        canvas.drawRect(0, dyOfTextTimeLineHour + mLongIndicatorHeight - 2,
            getWidth(), dyOfTextTimeLineHour + mLongIndicatorHeight, mTextPaint);
    }


    /**
     * vẽ các đoạn timeline thể hiện có playback trong khoảng thời gian nào
     *
     * @param canvas - canvas vẽ thông tin
     */
    private void drawValuePlayBack(Canvas canvas) {
        //độ lệch x tính từ mốc 00:00 để vẽ điểm bắt đầu
        //mỗi 1 block đại diện cho 1 giờ ==> chia đều từng noảng khoảng thời gian

        for (String time : mListTimePlayback) {
            // This relies on the zero-padded "HH:mm:ss" form written by saveTimeHasPlayback, which
            // always has three parts.
            String[] splitTime = time.split(":");
            int baseHour = Integer.valueOf(splitTime[0]);
            int baseMinute = Integer.valueOf(splitTime[1]);
            int timeInDay = baseHour * NUMBER_UNIT_IN_A_HOUR + baseMinute;
            float dxBasePoint = 0;
            // Pixels per minute equal totalValueInHour * interval / 60, times the minutes since
            // 00:00. With 60 units and an interval of 14, 01:30 gives 90 min * 14 = 1260 px. With
            // 30 units it gives 630 px.
            dxBasePoint = (float) (getTotalValueInHour() * mIndicatorInterval) / (NUMBER_UNIT_IN_A_HOUR) * timeInDay;

            // The strip starts 10 px below the bottom of the ticks and is dimen_10 tall.
            mTopPlayback = dyOfTextTimeLineHour + mLongIndicatorHeight + 10;
            mBottomPlayback = dyOfTextTimeLineHour + mLongIndicatorHeight + mTimeLineHasPlaybackHeight + 10;

            float dxNextBasePoint = 0;
            int baseSecond = Integer.valueOf(splitTime[2]);
            // This is a sub-minute offset that grows with zoom. At the minimum of 30 units per
            // hour it is always 0. At 60 units with an interval of 14, 30 seconds gives 30 * 30 *
            // (14/60) / 30 = 7 px.
            dxNextBasePoint = baseSecond * ((getTotalValueInHour() - MIN_NUMBER_UNIT_IN_A_HOUR)
                * mSecondUnitInterval / MIN_NUMBER_UNIT_IN_A_HOUR);

            // Each playback mark is one indicator interval wide, starting at its time offset.
            canvas.drawRect(dxBasePoint + dxNextBasePoint, mTopPlayback,
                dxBasePoint + dxNextBasePoint + mIndicatorInterval, mBottomPlayback,
                mTimeLineHasPlaybackPaint);

        }
    }

    /**
     * Vẽ các điểm mô tả đơn vị thời gian trên timeline
     *
     * @param canvas - canvas vẽ thông tin điểm
     */
    private void drawRulePoint(Canvas canvas) {
        for (int i = 0; i < mMaxValue - mMinValue; i++) {
            if (i == 0) {
                // The label is drawn before the first tick so that dyOfTextTimeLineHour is set
                // before any line uses it on this frame.
                drawValueText(canvas, i);
                drawIndexFirstLongIndicator(canvas, i);
            } else if (i == (mMaxValue - mMinValue - 1)) {
                // A label on the last index is drawn only at 30 or 60 units per hour, and only
                // when that index falls on an hour mark.
                if (totalValueInHour == NUMBER_UNIT_IN_A_HOUR || totalValueInHour == MIN_NUMBER_UNIT_IN_A_HOUR) {
                    if (i % totalValueInHour == 0) {
                        drawValueText(canvas, i);
                    }
                }
                drawIndexEndWithLongIndicator(canvas, i);
            } else if (i % totalValueInHour == 0) {
                drawValueText(canvas, i);
                drawLongIndicator(canvas, i);
            } else if (i % NUMBER_UNIT_10_MINUTES_IN_A_HOUR == 0) {
                drawSmallIndicator(canvas, i);
            } else {
                drawTinyIndicator(canvas, i);
            }

        }
    }

    /**
     * Vẽ đường line dưới các giờ thể hiện khoảng cách mỗi 1 phút tương ứng với 1 đơn vị trên timeline
     *
     * @param canvas - canvas vẽ thông tin thanh trượt
     * @param i      -vị trí cần vẽ điểm ngắn dưới
     */
    private void drawTinyIndicator(Canvas canvas, int i) {
        float startPointX = i * mIndicatorInterval;
        float startPointY = dyOfTextTimeLineHour;
        float endPointY = dyOfTextTimeLineHour;
        mBottomPlayback = dyOfTextTimeLineHour + mLongIndicatorHeight + 10 + mTimeLineHasPlaybackHeight;
        // A tiny tick rises from the base line by its own height plus 10 px.
        canvas.drawLine(startPointX, startPointY + mLongIndicatorHeight - mTinyIndicatorHeight - 10,
            startPointX, endPointY + mLongIndicatorHeight, mIndicatorPaint);
    }

    /**
     * Vẽ các đường ngắn dưới các giờ tại mỗi 10 đơn vị trên timeline
     *
     * @param canvas - canvas vẽ thông tin thanh trượt
     * @param i      -vị trí cần vẽ điểm ngắn dưới
     */
    private void drawSmallIndicator(Canvas canvas, int i) {
        float startPointX = i * mIndicatorInterval;
        float startPointY = dyOfTextTimeLineHour;
        float endPointY = dyOfTextTimeLineHour;
        mBottomPlayback = dyOfTextTimeLineHour + mLongIndicatorHeight + 10 + mTimeLineHasPlaybackHeight;
        canvas.drawLine(startPointX, startPointY + mLongIndicatorHeight - mShortIndicatorHeight - 10,
            startPointX, endPointY + mLongIndicatorHeight, mIndicatorPaint);
    }


    /**
     * Vẽ đường dọc dài thể hiện sự phân cách giữa các giờ trong ngày
     *
     * @param canvas - canvas vẽ thông tin thanh chia
     * @param i      - vị trí vẽ điểm mod
     */
    private void drawLongIndicator(Canvas canvas, int i) {
        float startPointX = i * mIndicatorInterval;
        // A long tick runs from 10 px below the label baseline down to the base line.
        float startPointY = dyOfTextTimeLineHour + 10;
        float endPointY = dyOfTextTimeLineHour;
        mBottomPlayback = dyOfTextTimeLineHour + mLongIndicatorHeight + 10 + mTimeLineHasPlaybackHeight;
        canvas.drawLine(startPointX, startPointY,
            startPointX, endPointY + mLongIndicatorHeight, mIndicatorPaint);
    }


    /**
     * Vẽ đường line mod thể hiện điểm bắt đầu trong ngày. Thời gian là 00:00
     *
     * @param canvas - canvas vẽ thông tin thanh trượt
     * @param i      - vị trí cần vẽ
     */
    private void drawIndexFirstLongIndicator(Canvas canvas, int i) {
        // The line is shifted by half the stroke width so that the stroke at x = 0 is not half cut
        // off by the left edge. The end tick is shifted the opposite way.
        float startPointX = i * mIndicatorInterval + 1.0f * mIndicatorWidthPx / 2;
        float startPointY = dyOfTextTimeLineHour + 10;
        float endPointY = dyOfTextTimeLineHour;
        mBottomPlayback = dyOfTextTimeLineHour + mLongIndicatorHeight + 10 + mTimeLineHasPlaybackHeight;
        //truyen vi tri yBottom
        if (mCallback != null) {
            // This is reported on every draw, with the y position of the bottom of the playback
            // strip.
            mCallback.updatePositionBottomPlayback(mBottomPlayback);
        }
        canvas.drawLine(startPointX, startPointY, startPointX,
            endPointY + mLongIndicatorHeight, mIndicatorPaint);
    }


    /**
     * Vẽ đường line mod thể hiện điểm kết thúc trong ngày qua 1 đường line
     *
     * @param canvas - canvas vẽ thông tin thanh trượt
     * @param i      -vị trí cần vẽ
     */
    private void drawIndexEndWithLongIndicator(Canvas canvas, int i) {
        float startPointX = i * mIndicatorInterval - 1.0f * mIndicatorWidthPx / 2;
        float startPointY = dyOfTextTimeLineHour + 10;
        float endPointY = dyOfTextTimeLineHour;
        mBottomPlayback = dyOfTextTimeLineHour + mLongIndicatorHeight + 10 + mTimeLineHasPlaybackHeight;

        canvas.drawLine(startPointX, startPointY, startPointX,
            endPointY + mLongIndicatorHeight, mIndicatorPaint);
    }


    /**
     * Vẽ các giá trị thời gian lên đồ thị.
     *
     * @param canvas - canvas vẽ thông tin thanh trượt ở dưới các giờ trong ngày
     * @param i      -vị trí cần vẽ
     */
    private void drawValueText(Canvas canvas, int i) {
        String value = getValueText(i);
        mTextPaint.getTextBounds(value, 0, value.length(), mRectBound);
        // This assignment also updates dyOfTextTimeLineHour, the shared label baseline that all
        // ticks, the base line and the playback strip are placed against.
        float textBaseY = dyOfTextTimeLineHour = mLongIndicatorHeight + mRectBound.height() + 10;
        //vị trí bắt đầu không lệch
        if (i == 0) {
            // Text is centre-aligned, so the first label is moved right by half its width plus 10
            // px to keep it inside the left edge. The last label is moved left the same way.
            canvas.drawText(value, (i * mIndicatorInterval + mRectBound.width() / 2 + 10),
                textBaseY, mTextPaint);
        }
        //text cuối cách lề 10
        else if (i == (mMaxValue - mMinValue - 1)) {
            canvas.drawText(value, (i * mIndicatorInterval - mRectBound.width() / 2 - 10),
                textBaseY, mTextPaint);
        } else {
            //các đơn vị text khác vẽ bình thường
            canvas.drawText(value, (i * mIndicatorInterval), textBaseY, mTextPaint);
        }
    }


    /**
     * kiểm tra xem thời điểm cần vẽ có nội dung không
     *
     * @param currentPoint - vị trí cần vẽ
     * @return true nếu có data ngược lại thì false
     */
    public boolean isHasPlayback(int currentPoint) {
        //đại diện cho giờ
        Integer quotientNumber = null;
        Integer remainderNumber = null;
        // currentPoint counts minutes from 00:00. For example, 125 becomes the key "2:5".
        quotientNumber = currentPoint / NUMBER_UNIT_IN_A_HOUR;
        remainderNumber = Integer.valueOf(currentPoint % NUMBER_UNIT_IN_A_HOUR);
        String key = quotientNumber + ":" + remainderNumber;
        LogUtils.e("isHasPlayback " + key + "  " + currentPoint);

        if (mMapPointHasPlayback != null) {
            if (mMapPointHasPlayback.get(key) != null) {
                if (true == mMapPointHasPlayback.get(key).booleanValue()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * kiểm tra xem thời điểm cần vẽ có nội dung không
     *
     * @param startHour   - giờ bắt đầu
     * @param startMinute - phút bắt đầu
     * @return true nếu có data ngược lại thì false
     */
    public boolean isHasPlayback(int startHour, int startMinute) {
        String key = startHour + ":" + startMinute;

        if (mMapPointHasPlayback != null) {
            if (mMapPointHasPlayback.get(key) != null) {
                if (true == mMapPointHasPlayback.get(key).booleanValue()) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getValueText(int value) {
        String valueStr = "";
        int baseOfMinute = totalValueInHour;
        // The hour number counts from index 0, not from mMinValue. For example, with 60 units,
        // index 120 shows "02:00".
        int finalValue = value / baseOfMinute;
        // Hours below 10 are padded to two digits, for example "05:00".
        if (finalValue < 10) {
            valueStr = "0" + finalValue + ":00";
        } else {
            valueStr = finalValue + ":00";
        }
        return valueStr;
    }

    int getTextColor() {
        return mTextColor;
    }

    /**
     * Xet màu hiển thị của text thời gian
     * @param textColor - màu của chữ
     */
    void setTextColor(int textColor) {
        mTextColor = textColor;
        //update paint color
        refreshPaint();
    }

    float getTextSize() {
        return mTextSize;
    }

    /**
     * cập nhật kích thước sử dụng của text.
     *
     * @param textSize giá trị sử dụng để set
     */
    void setTextSize(int textSize) {
        mTextSize = textSize;
        refreshPaint();
    }

    int getIndicatorColor() {
        return mIndicatorColor;
    }

    /**
     * Thiết đặt màu của các thanh chia trên trục thời gian
     * @param indicatorColor - mã màu sắc hiển thị
     */
    void setIndicatorColor(int indicatorColor) {
        mIndicatorColor = indicatorColor;
        refreshPaint();
    }

    float getIndicatorWidth() {
        return mIndicatorWidthPx;
    }

    /**
     * Xét chiều rộng thanh chia
     * @param indicatorWidth - giá trị sử dụng để xét độ dày của thanh chia. Đơn vị Pixel
     */
    void setIndicatorWidth(int indicatorWidth) {
        mIndicatorWidthPx = indicatorWidth;
        refreshPaint();
    }

    int getMinValue() {
        return mMinValue;
    }

    int getMaxValue() {
        return mMaxValue;
    }

    /**
     * Thiết đặt khoảng giá trị của thước.
     *
     * @param minValue - khoảng giá trị start
     * @param maxValue - khoảng giá trị end
     */
    void setValueRange(int minValue, int maxValue) {
        mMinValue = minValue;
        mMaxValue = maxValue;
        invalidate();
        requestLayout();
    }

    /**
     * Setup giá trị khoảng rộng của các thanh ngang
     * hiển thị lên trục thời gian
     * @param interval gia tri khoang cach chia
     *
     */
    void setIndicatorIntervalDistance(int interval) {
        // A zero interval would collapse the measured width and every x position to 0.
        if (interval <= 0) {
            throw new IllegalArgumentException("Interval cannot be negative or zero.");
        }
        mIndicatorInterval = interval;
        mSecondUnitInterval = mIndicatorInterval * 1.0f / 60f;
        invalidate();
    }

    int getIndicatorIntervalWidth() {
        return mIndicatorInterval;
    }


    float getLongIndicatorHeightRatio() {
        return mLongIndicatorHeightRatio;
    }

    float getShortIndicatorHeightRatio() {
        return mShortIndicatorHeightRatio;
    }


    /**
     * 1 giờ chia bao nhiêu vạch
     *
     * @param number - số vạch trong 1 giờ
     */
    void setTotalValueInHour(int number) {
        totalValueInHour = number;
        // The new width scales the current width by units per hour over 60. For example, a width
        // of 1386 with number 30 becomes 693. mViewHeight is the height from the last onMeasure.
        mViewWidth = (totalValueInHour * getWidth()) / NUMBER_UNIT_IN_A_HOUR;
        LogUtils.e("setTotalValueInHour " + mViewWidth + " " + number);
        setLayoutParams(new LinearLayout.LayoutParams(mViewWidth, mViewHeight));
        postInvalidate();
    }

    int getTotalValueInHour() {
        return totalValueInHour;
    }

    /**
     * @param longRatio  - tỉ lệ chiều cao của thanh dài, từ 0 đến 1
     * @param sortRatio - tỉ lệ chiều cao của thanh ngắn, từ 0 đến 1, không lớn hơn longRatio
     */
    void setIndicatorHeight(float longRatio, float sortRatio) {
        if (sortRatio < 0 || sortRatio > 1) {
            throw new IllegalArgumentException("Sort indicator height must be between 0 to 1.");
        }
        if (longRatio < 0 || longRatio > 1) {
            throw new IllegalArgumentException("Long indicator height must be between 0 to 1.");
        }
        if (sortRatio > longRatio) {
            throw new IllegalArgumentException("Long indicator height cannot be less than sort indicator height.");
        }
        mLongIndicatorHeightRatio = longRatio;
        mShortIndicatorHeightRatio = sortRatio;
        updateIndicatorHeight(longRatio, sortRatio);
        invalidate();
    }

    interface OnCallback {
        void updatePositionBottomPlayback(float position);
    }

}
