/*
 * Displays a bitmap fitted and centred in the view, dims everything outside a movable crop frame,
 * and lets the user drag that frame within the shown image. setCropBitmap stores the image and its
 * full source rect. The first onDraw after layout computes the destination rect and scale in
 * initCurrentShowDstRect, which then calls onStatusChanged to size the frame for the current mode.
 * Touch moves shift the frame and clamp it to the destination rect. The getters expose the frame,
 * both rects and the scale.
 */
package com.renronor.privacy.plugin.wallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;

/**
 * 裁剪区域截取
 */

public class CropScreen extends View {
    private Paint mBitmapPaint;//bitmap的画笔
    private Bitmap mCropBitmap;//裁剪的bitmap
    private Paint mPaint;//裁剪背景颜色的画笔
    private Paint mLinePaint;//裁剪区域的画笔
    /**
     * Inset of the frame lines from the frame edges; at 0 they sit on the edges themselves.
     */
    private int mLineGap = 0;//画笔的位置偏移
    private Rect mHandlerRect = new Rect();//裁减区域的矩形
    /**
     * Where the bitmap is drawn in view coordinates; null until the first draw, and computed only
     * while it is null.
     */
    private Rect mCurrentShowDstRect;

    private int mLastX;//上次触摸的x位置
    private int mLastY;//上一次触摸位置的y位置
    /**
     * Part of the bitmap that is drawn, set to the whole bitmap by setCropBitmap.
     */
    private Rect mCurrentShowSrcRect;
    /**
     * View pixels per bitmap pixel, e.g. 0.54 when a 2000-pixel-wide bitmap is drawn 1080 wide.
     */
    private float mShowScale;

    /**
     * One of NORMAL, FIXED, NOT_CUT or SCROLLABLE; onStatusChanged uses it to choose the frame
     * width.
     */
    private int mCurrentMode;
    public static final int NORMAL = 1;
    public static final int FIXED = 2;
    public static final int NOT_CUT = 3;
    public static final int SCROLLABLE = 4;

    /**
     * True while a gesture that began inside the frame is in progress; only then does this view
     * consume touch events.
     */
    private boolean mContainsHandlerRect = false;
    private Point mAnchorPoint = new Point();//Bitmap缩放的标准点

    /**
     * Sizes the crop frame for a mode. The frame is always as tall as the destination rect,
     * aligned to its top and centred across it, with a width chosen per mode from the screen's
     * aspect ratio.
     */
    public void onStatusChanged(int type) {
        // Before the first draw there is no destination rect, so the call is dropped and the mode
        // is not stored; setCurrentMode covers that case.
        if (mCurrentShowDstRect == null) {

            return;
        }
        mCurrentMode = type;
        int[] realSize = getDisplayRealSize(getContext());
        float showHeight = mCurrentShowDstRect.height();
        float showWidth = mCurrentShowDstRect.width();
        float realScreenHeight  =  realSize[1];
        float realScreenWidth  =  realSize[0];
        // Width a rect with the screen's aspect ratio would have at the shown height. Example: a
        // 1080x1920 screen and a 1080x540 shown image give round(1080*540/1920) = 304.
        int newWidth = Math.round(realScreenWidth * showHeight / realScreenHeight);

        int actualW = newWidth;
        switch (type) {

            // Tries 2, 1.8, 1.6 and so on times newWidth and keeps the first width that fits the
            // shown width. With 304 and 1080, 2 times gives 608, which fits. The last step is
            // about 1 times, which is below showWidth, so the loop ends. If the screen-ratio width
            // is not smaller, the frame takes the full shown width.
            case NORMAL:
                if (newWidth < showWidth) {
                    float ratio = 1.2f;//扩大的系数
                    do {
                        ratio -= 0.2f;
                        actualW = (int) (newWidth * (1 + ratio));
                    } while (actualW > showWidth);
                } else {
                    actualW = (int) showWidth;
                }
                break;
            // Exactly the screen aspect ratio (304 in the example), capped at the shown width.
            case FIXED:
                if (newWidth < showWidth) {
                    actualW = newWidth;
                } else {
                    actualW = (int) showWidth;
                }
                break;
            case NOT_CUT:
            // The frame covers the whole shown image.
            case SCROLLABLE:
                actualW = (int) showWidth;
                break;
            default:
                // An unknown mode gives a zero-width frame.
                actualW = 0;
                break;
        }

        int actualH = (int) showHeight;

        // Centres the frame in the destination rect; with widths 1080 and 608 the left edge is
        // (1080-608)/2 = 236.
        int left = (mCurrentShowDstRect.width() - actualW) / 2 + mCurrentShowDstRect.left;
        int top = mCurrentShowDstRect.top;
        int right = left + actualW;
        int bottom = top + actualH;
        mHandlerRect.set(left, top, right, bottom);
        invalidate();
    }

    public CropScreen(Context context) {
        this(context, null);
    }

    /**
     * Returns {width, height} in pixels of the default display. Width always comes from
     * getMetrics. Height is replaced by the raw or real height where the platform has it, so it
     * can include system bars that the metrics leave out.
     */
    public static int[] getDisplayRealSize(Context context) {
        Display display = ((WindowManager)
                context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        int[] size = new int[2];
        display.getMetrics(metrics);
        size[0] = metrics.widthPixels;
        size[1] = metrics.heightPixels;
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) { // 4.0 to 4.1
            // Both calls go through reflection; any failure prints the stack trace and keeps the
            // height from getMetrics.
            try {
                Method getRawHeight = Display.class.getMethod("getRawHeight");
                size[1] = (Integer) getRawHeight.invoke(display);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Point p = new Point();
                Method getRealSize = Display.class.getMethod("getRealSize",Point.class);
                // Only y is taken from the real size, so the width stays the metrics width.
                getRealSize.invoke(display, p);
                size[1] = p.y;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return size;

    }

    public CropScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);//抗锯齿效果
        mPaint.setStyle(Paint.Style.FILL);//填充样式
        mPaint.setColor(ContextCompat.getColor(context, R.color.bg_ll_wp_settings_mode));//设置未裁剪区域的颜色
        // Alpha 80 of 255 lets the image show through the dimmed area outside the frame.
        mPaint.setAlpha(80);//设置颜色的透明度

        mLinePaint = new Paint();
        mLinePaint.setAntiAlias(true);
        mLinePaint.setColor(ContextCompat.getColor(context, R.color.bg_cs_wallpaper));
        mLinePaint.setStrokeWidth(8);

        mBitmapPaint=new Paint();
        mBitmapPaint.setAntiAlias(true);//抗锯齿效果
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mCropBitmap != null) {
            // Remembers whether the destination rect existed before this draw;
            // initCurrentShowDstRect fills it on the first pass.
            Rect dst = mCurrentShowDstRect;
            initCurrentShowDstRect();
            if (dst == null) {
                onStatusChanged(mCurrentMode);
            }
            canvas.drawBitmap(mCropBitmap, mCurrentShowSrcRect, mCurrentShowDstRect, mBitmapPaint);
            // The four rects below cover the view around the frame without overlapping it, so only
            // the frame area stays undimmed.
            int screenWidth = getWidth();
            int screenHeight = getHeight();

            //上
            canvas.drawRect(0, 0, screenWidth, mHandlerRect.top, mPaint);
            //左
            canvas.drawRect(0, mHandlerRect.top, mHandlerRect.left, mHandlerRect.bottom, mPaint);
            //右
            canvas.drawRect(mHandlerRect.right, mHandlerRect.top, screenWidth, mHandlerRect.bottom, mPaint);
            //下
            canvas.drawRect(0, mHandlerRect.bottom, screenWidth, screenHeight, mPaint);

            // Frame outline; the right line sits one pixel inside because Rect.right is exclusive.
            canvas.drawLine(mHandlerRect.left, mHandlerRect.top + mLineGap, mHandlerRect.right, mHandlerRect.top + mLineGap, mLinePaint);
            canvas.drawLine(mHandlerRect.left, mHandlerRect.bottom - mLineGap, mHandlerRect.right, mHandlerRect.bottom - mLineGap, mLinePaint);
            canvas.drawLine(mHandlerRect.left + mLineGap, mHandlerRect.top, mHandlerRect.left + mLineGap, mHandlerRect.bottom - mLineGap, mLinePaint);
            canvas.drawLine(mHandlerRect.right - mLineGap - 1, mHandlerRect.top, mHandlerRect.right - mLineGap - 1, mHandlerRect.bottom - mLineGap, mLinePaint);
        }
    }

    /**
     * Fits the source rect inside the view, keeping its aspect ratio and centring it along the
     * axis that has spare room, and stores the scale. It runs only while the destination rect is
     * null, and it needs setCropBitmap to have set the source rect and the view to be laid out.
     */
    public void initCurrentShowDstRect() {
        if (mCurrentShowDstRect == null) {
            int screenWidth = getWidth();
            int screenHeight = getHeight();
            int bitMapW = mCurrentShowSrcRect.width();
            int bitMapH = mCurrentShowSrcRect.height();
            int dstW, dstH;
            int left = 0, top = 0;

            // Compares aspect ratios by cross-multiplying; a bitmap at least as wide as the view,
            // relative to height, fills the width. Example: 2000x1000 in a 1080x1920 view gives
            // 2000*1920 >= 1000*1080, so dst is 1080x540, scale 0.54, top (1920-540)/2 = 690.
            if (bitMapW * screenHeight >= bitMapH * screenWidth) {
                dstW = screenWidth;
                dstH = bitMapH * screenWidth / bitMapW;
                mShowScale = (float) screenWidth / bitMapW;
                if (dstH < screenHeight) {
                    top = (screenHeight - dstH) / 2;
                }

            } else {
                // A relatively taller bitmap fills the height and is centred horizontally.
                dstH = screenHeight;
                dstW = screenHeight * bitMapW / bitMapH;
                mShowScale = (float) screenHeight / bitMapH;
                if (dstW < screenWidth) {
                    left = (screenWidth - dstW) / 2;
                }

            }

            mCurrentShowDstRect = new Rect(left, top, left + dstW, top + dstH);
            // The frame can be sized only once this rect exists.
            onStatusChanged(mCurrentMode);
            // The anchor moves from the bitmap centre set in setCropBitmap to the centre of the
            // shown image.
            mAnchorPoint.x = mCurrentShowDstRect.centerX();
            mAnchorPoint.y = mCurrentShowDstRect.centerY();
        }
    }

    /**
     * 触摸事件
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only a press inside the frame starts a drag that this view consumes.
                if (mHandlerRect.contains(x, y)) {
                    mContainsHandlerRect = true;
                }
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = x - mLastX;
                int dy = y - mLastY;
                // The frame moves on every move event, and the checks below push it back inside
                // the shown image. Example: a frame at left 236 dragged by -300 reaches -64, so it
                // is moved to left 0 with its width kept.
                mHandlerRect.offset(dx, dy);
                if (mHandlerRect.left < mCurrentShowDstRect.left) {
                    mHandlerRect.offsetTo(mCurrentShowDstRect.left, mHandlerRect.top);
                }
                if (mHandlerRect.right > mCurrentShowDstRect.right) {
                    mHandlerRect.offsetTo(mCurrentShowDstRect.right - mHandlerRect.width(), mHandlerRect.top);
                }
                // The frame is exactly as tall as the shown image, so these two checks pin it to
                // the image top and vertical drags have no effect.
                if (mHandlerRect.top < mCurrentShowDstRect.top) {
                    mHandlerRect.offsetTo(mHandlerRect.left, mCurrentShowDstRect.top);
                }
                if (mHandlerRect.bottom > mCurrentShowDstRect.bottom) {
                    mHandlerRect.offsetTo(mHandlerRect.left, mCurrentShowDstRect.bottom - mHandlerRect.height());
                }
                // Deltas are measured per event, so the last position is updated on each move.
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_CANCEL:
                mContainsHandlerRect = false;
                break;
            case MotionEvent.ACTION_UP:

                mContainsHandlerRect = false;
                break;

        }

        // Redraws and consumes the event only during a drag that began in the frame; other
        // gestures get View's default handling.
        if (mContainsHandlerRect) {
            this.invalidate();
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    /**
     * Returns the live rect, not a copy, so a caller's changes move the frame on the next draw.
     */
    public Rect getHandleRect() {

        return mHandlerRect;
    }

    public Rect getCurrentShowSrcRect() {
        return mCurrentShowSrcRect;
    }

    public Rect getCurrentShowDstRect() {
        return mCurrentShowDstRect;
    }

    public Bitmap getBmpCurrentShow() {
        return mCropBitmap;
    }

    public float getShowScale() {
        return mShowScale;
    }

    public int getCurrentMode() {
        return mCurrentMode;
    }

    /**
     * Stores the mode without resizing the frame; the frame uses it when onStatusChanged next
     * runs, as on the first draw.
     */
    public void setCurrentMode(int currentMode) {
        this.mCurrentMode = currentMode;
    }

    /**
     * A null bitmap is stored, which stops drawing, but the old source rect is kept. The
     * destination rect is not reset here.
     */
    public void setCropBitmap(Bitmap cropBitmap) {
        mCropBitmap = cropBitmap;
        if (mCropBitmap == null) return;
        mCurrentShowSrcRect = new Rect(0, 0, mCropBitmap.getWidth(), mCropBitmap.getHeight());
        mAnchorPoint.x = mCurrentShowSrcRect.centerX();
        mAnchorPoint.y = mCurrentShowSrcRect.centerY();

        invalidate();
    }

}
