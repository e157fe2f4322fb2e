/*
 * Draws a filled circle badge, sized from the view's width, with optional short bold text centred
 * in it. The constructor reads the colours, text, shape and size from styled XML attributes. Each
 * setter stores its value and calls invalidate so the badge redraws. onDraw rebuilds both paints
 * from the current fields on every pass, so the setters never have to update paint state.
 */
package cn.galbelor.genpai.ui.widget.text;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import cn.galbelor.genpai.AppResources;
import cn.galbelor.genpai.R;

/**
 * Description: 带文字的小圆点提示
 */
public class NotifyView extends View {
    private String text;//圆点限制为两位数字
    private int textColor;
    private float textSize;
    private int circleColor;
    private String shape;
    //高度和宽度
    private int viewWidth, viewHeight;
    //画笔
    private Paint textPaint, circlePaint;

    //xml中可以给View设置属性
    public NotifyView(Context context, AttributeSet attrs) {
        // The one- and two-argument constructors chain to the three-argument one, so attributes
        // are read in one place.
        this(context, attrs, 0);
    }

    //在代码中实例化
    public NotifyView(Context context) {
        this(context, null);
    }

    //继承View还能设置自定义属性
    public NotifyView(Context context, AttributeSet attrs, int defstyle) {
        super(context, attrs);
        //获取自定义属性（资源文件中）
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, AppResources.Styleable.NotifyView, defstyle, 0);
        //获取属性的数量
        int n = ta.getIndexCount();
        // Only attributes present in the set are visited, so fields for absent ones keep Java
        // defaults: colour 0, size 0 and null text.
        for (int i = 0; i < n; i++) {
            //通过序号获取自定义属性
            int attr = ta.getIndex(i);
            switch (attr) {
                //获取属性中的相应的值
                case AppResources.Styleable.NotifyView_notifyCircleColor:
                    circleColor = ta.getInt(attr, R.color.CB);
                    break;
                case AppResources.Styleable.NotifyView_notifyShape:
                    shape = ta.getString(attr);
                    break;
                case AppResources.Styleable.NotifyView_notifyText:
                    text = ta.getString(attr);
                    // Longer text is replaced in the constructor: "123" becomes "99+", while "12"
                    // is kept as is.
                    if (text.length() > 2) {
                        text = "99+";
                    }
                    break;
                case AppResources.Styleable.NotifyView_notifyTextColor:
                    textColor = ta.getInt(attr, R.color.white);
                    break;
                case AppResources.Styleable.NotifyView_notifyTextSize:
                    // getDimension returns pixels, which setTextSize on the paint uses directly in
                    // onDraw.
                    textSize = ta.getDimension(attr, 12f);
                    break;
            }
        }
        ta.recycle();
    }

    //会被系统调用，可以获取画布接着绘画
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //关键部分，利用canvas来绘画
        //1.画背景---》画一个实心圆
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // 设置画笔的抗锯齿功能，防止出现毛刺事件，而且边缘柔和
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        viewHeight = getHeight();
        viewWidth = getWidth();
        //设置文本     字体颜色、大小
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);

        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        final float top = fontMetrics.top;//为基线到字体上边框的距离
        final float bottom = fontMetrics.bottom;//为基线到字体下边框的距离
        // 基线中间点的y轴计算公式
        int baseY = (int) (viewHeight / 2 - top / 2 - bottom / 2);

        circlePaint.setColor(circleColor);
        // The radius is half the width, so a view shorter than it is wide clips the circle at the
        // top and bottom.
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, viewWidth / 2, circlePaint);

        // With null or empty text, only the circle is drawn.
        if (!TextUtils.isEmpty(text)) {
            canvas.drawText(text, viewWidth / 2, baseY, textPaint);
        }
    }

    public int getBackgroud() {
        return circleColor;
    }

    /**
     * This changes the circle colour used in onDraw, whereas setBackGroudColor sets the View's own
     * background.
     */
    public void setBackgroud(int backgroud) {
        this.circleColor = backgroud;
        this.invalidate();
    }

    public void setBackGroudColor(int color) {
        this.setBackgroundColor(color);
    }

    public String getShape() {
        return shape;
    }

    public void setShape(String shape) {
        this.shape = shape;
        this.invalidate();
    }

    public String getText() {
        return text;
    }

    /**
     * Text longer than two characters shows as "..." here, so "100" becomes "...", while the
     * constructor uses "99+" instead.
     */
    public void setText(String text) {
        if (text.length() > 2){
            this.text = "...";
        }else {
            this.text = text;
        }
        this.invalidate();
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        this.invalidate();
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
        this.invalidate();
    }
}
