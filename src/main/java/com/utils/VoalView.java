/*
 * Draws two nested ovals that share one centre, each with a drag handle on its right edge, and
 * lets the user resize them by dragging those handles horizontally. The starting sizes come from
 * the levels in CtrApp, or fixed defaults, and resetOriginalOval recomputes them. ACTION_DOWN
 * records which handle was grabbed, ACTION_MOVE rebuilds that oval so its right edge follows the
 * finger and pushes the other oval to keep a gap between them, and ACTION_UP snaps out-of-range
 * drops to the limits. A listener gets both right-edge x values on every move and on release.
 * Handle touches are consumed with a toast while CtrApp.autolock is false.
 */
package com.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.rendavio.CtrApp;
import com.rendavio.R;

public class VoalView extends View {
    private Drawable carImg;
    private Drawable dragBitmap;
    private Canvas canvas;
    private Rect bigRect;
    private Rect littleRect;
    private RectF bigrectf;
    private RectF littlerectf;
    /**
     * Shared centre of both ovals: x is fixed at 100 and y is a third of the screen height.
     */
    private int[] data = new int[2];
    /**
     * Smallest allowed gap between the right edges of the little and big ovals, and the amount the
     * big oval's minimum exceeds the little one's.
     */
    private int marginx = 150;
    private Paint litPaint;
    private Paint litcirclePaint;
    private Paint bigPaint;
    private Paint bigcirclePaint;
    private Paint dragPaint;
    private float OvalScale = 1.2f;
    /**
     * Smallest half-width of the little oval; its vertical half-height is this times OvalScale.
     */
    private float littleOvalradius = 200f;
    /**
     * Half-size of the square handle bitmaps, and the inset from the screen's right edge that
     * bounds dragging.
     */
    private int dragRadius = 43;
    private OnDragFinishListener Ondragfinishlistener;
    /**
     * Drag limits use the full display width, not the view's own width.
     */
    private int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
    private String littleColor = "#5AA6E7FD";
    private String bigColor = "#5ACFFFFF";
    private String dragColor = "#6AFFD2D5";
    private Context context;
    /**
     * Which handle the current gesture holds: 0 none, 1 little, 2 big.
     */
    private int ismoved = 0;

    public VoalView(Context context) {
        // Runs only the superclass setup.
        super(context);
    }

    public VoalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setFocusable(true);
        initOvalCenterPoint(context);
        initLitOvalPaint();
        initbigOvalPaint();
        initDragPaint();
    }

    /**
     * Every RectF here is centred on data, with right edge r, left edge 2*data[0]-r, and a height
     * of 1.2 times its width. With levels, on a 1080 px screen the step is (1080-480)/34 ≈ 17.65,
     * so bigLevel 10 gives a right edge of 450+3.5*17.65 ≈ 511.8 and litLevel 5 gives
     * 300+4.5*17.65 ≈ 379.4.
     */
    private void initOvalCenterPoint(Context context) {
        data[0] = 100;
        data[1] = Resources.getSystem().getDisplayMetrics().heightPixels / 3;
        carImg = context.getResources().getDrawable(R.mipmap.carimg);
        if (CtrApp.litLevel >= 0) {
            float x = (float) (450 + (CtrApp.bigLevel - 6 - 0.5) * (screenWidth - 480) / 34);
            // Level 0 uses the same edges as the default branch: 450 for big and 300 for little.
            if (CtrApp.bigLevel == 0)
                x = 450;
            bigrectf = new RectF(data[0] - (x - data[0]), data[1] - (x - data[0]) * OvalScale, x, data[1] + (x - data[0]) * OvalScale);
            float y = (float) (300 + (CtrApp.litLevel - 0.5) * (screenWidth - 480) / 34);
            if (CtrApp.litLevel == 0)
                y = 300;
            littlerectf = new RectF(data[0] - (y - data[0]), data[1] - (y - data[0]) * OvalScale, y, data[1] + (y - data[0]) * OvalScale);
        } else {
            // Defaults: big half-width 350 and little half-width 200, which are also the minimum
            // sizes the drag code allows.
            bigrectf = new RectF(data[0] - (marginx + littleOvalradius), data[1] - (marginx + littleOvalradius) * OvalScale,
                    data[0] + (marginx + littleOvalradius), data[1] + (littleOvalradius + marginx) * OvalScale);
            littlerectf = new RectF(data[0] - littleOvalradius, data[1] - littleOvalradius * OvalScale, data[0] + littleOvalradius,
                    data[1] + littleOvalradius * OvalScale);
        }
    }

    private void initDragPaint() {
        dragPaint = new Paint();
    }

    private void initbigOvalPaint() {
        bigPaint = new Paint();
        bigPaint.setColor(Color.parseColor(bigColor));
        bigPaint.setStyle(Paint.Style.FILL);
        bigPaint.setStrokeWidth(10f);
        bigcirclePaint = new Paint();
        bigcirclePaint.setColor(Color.GRAY);
        bigcirclePaint.setStyle(Paint.Style.STROKE);
        bigcirclePaint.setStrokeWidth(6f);
    }

    private void initLitOvalPaint() {
        litPaint = new Paint();
        litPaint.setColor(Color.parseColor(littleColor));
        litPaint.setStyle(Paint.Style.FILL);
        litPaint.setStrokeWidth(10f);
        litcirclePaint = new Paint();
        litcirclePaint.setColor(Color.GRAY);
        litcirclePaint.setStyle(Paint.Style.STROKE);
        litcirclePaint.setStrokeWidth(6f);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.canvas = canvas;
        drawBigOval(canvas);
        drawLittleOval(canvas);
        drawCarImg(canvas);
    }

    private void drawCarImg(Canvas canvas) {
        // Gives 100, so the car fills a 200 by 400 px box centred on the shared centre.
        int rt = (int) (littleOvalradius - 100);
        Bitmap bit = drawableToBitmap(carImg);
        canvas.drawBitmap(bit, null, new Rect(data[0] - rt, data[1] - rt * 2, data[0] + rt, data[1] + rt * 2), dragPaint);
    }

    private void drawBigOval(Canvas canvas) {
        canvas.drawOval(bigrectf, bigPaint);
        // Fades from the arc colour at the oval's left edge to transparent 60% of the way to the
        // centre. MIRROR reflects this past the centre, so the outline is coloured at the left and
        // right ends and clear near the top and bottom.
        Shader shader = new LinearGradient(bigrectf.left, 0, data[0], 0,
                new int[]{getResources().getColor(R.color.big_circle_arc_color), Color.TRANSPARENT, Color.TRANSPARENT},
                new float[]{0, 0.60f, 1f}, Shader.TileMode.MIRROR);
        bigcirclePaint.setShader(shader);
        canvas.drawOval(bigrectf, bigcirclePaint);
        dragBitmap = context.getResources().getDrawable(R.mipmap.dragbigbutton);
        Bitmap bit = drawableToBitmap(dragBitmap);
        // Handle hit box, later read by onTouchEvent; it is rebuilt on each draw from the oval's
        // current right edge.
        bigRect = new Rect((int) bigrectf.right - dragRadius, data[1] - dragRadius,
                (int) bigrectf.right + dragRadius, data[1] + dragRadius);
        canvas.drawBitmap(bit, null, bigRect, dragPaint);
    }

    private void drawLittleOval(Canvas canvas) {
        canvas.drawOval(littlerectf, litPaint);
        Shader shader = new LinearGradient(littlerectf.left, 0, data[0], 0,
                new int[]{getResources().getColor(R.color.lit_circle_arc_color), Color.TRANSPARENT, Color.TRANSPARENT},
                new float[]{0, 0.60f, 1f}, Shader.TileMode.MIRROR);
        litcirclePaint.setShader(shader);
        canvas.drawOval(littlerectf, litcirclePaint);

        dragBitmap = context.getResources().getDrawable(R.mipmap.dragbutton);
        Bitmap bit = drawableToBitmap(dragBitmap);
        // Same handle placement as the big oval, using the little oval's right edge.
        littleRect = new Rect((int) littlerectf.right - dragRadius, data[1] - dragRadius,
                (int) littlerectf.right + dragRadius, data[1] + dragRadius);
        canvas.drawBitmap(bit, null, littleRect, dragPaint);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();   // 取 drawable 的长宽
        int height = drawable.getIntrinsicHeight();
        // Drawables that are not fully opaque keep alpha with ARGB_8888; opaque ones use the
        // smaller RGB_565.
        Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);      // 把 drawable 内容画到画布中
        return bitmap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        // Hit area is the handle box widened by 20 px on each side. The little handle is tested
        // first, so it wins where the two overlap.
        if (x < (littleRect.right + 20) && x > (littleRect.left - 20) && y < (littleRect.bottom + 20)
                && y > (littleRect.top - 20)) {
            // Without autolock, any event on a handle is consumed before the drag code.
            // isFastClick throttles the toast so a burst of move events shows it once.
            if (!CtrApp.autolock) {
                if (!CommonUtils.isFastClick(2)) {
                        Toast toast = Toast.makeText(context, R.string.please_open_ble_auto_first, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                }
                return true;
            }
        } else if (x < (bigRect.right + 20) && x > (bigRect.left - 20) && y < (bigRect.bottom + 20)
                && y > (bigRect.top - 20)) {
            if (!CtrApp.autolock) {
                if (!CommonUtils.isFastClick(2)) {
                        Toast toast = Toast.makeText(context, R.string.please_open_ble_auto_first, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                }
                return true;
            }
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                int idownx = (int) event.getX();
                int idowny = (int) event.getY();
                // Same hit test as above, decided only at finger-down so the gesture keeps its
                // oval even when the finger leaves the handle.
                if (idownx < (littleRect.right + 20) && idownx > (littleRect.left - 20) && idowny < (littleRect.bottom + 20)
                        && idowny > (littleRect.top - 20))
                    ismoved = 1;
                else if (idownx < (bigRect.right + 20) && idownx > (bigRect.left - 20) && idowny < (bigRect.bottom + 20)
                        && idowny > (bigRect.top - 20))
                    ismoved = 2;
                else
                    ismoved = 0;
                break;

            case MotionEvent.ACTION_MOVE:
                int idx = (int) event.getX();
                int idy = (int) event.getY();
                // Little right edge limits: from 300 (minimum half-width plus centre x) to
                // screenWidth-193, e.g. 887 on a 1080 px screen.
                if (this.ismoved == 1 && idx >= (littleOvalradius + data[0]) && idx <= (screenWidth - marginx - dragRadius)) {
                    resetlittleOval(idx);
                }
                // Big right edge limits: from 450 to screenWidth-43, e.g. 1037.
                if (this.ismoved == 2 && idx >= (littleOvalradius + data[0] + marginx) && idx <= (screenWidth - dragRadius)) {// 移动大的圆
                    resetbigOval(idx);
                }
                // Fires on every move, including gestures that grabbed no handle.
                if (Ondragfinishlistener != null)
                    Ondragfinishlistener.onDragChange(littlerectf.right,bigrectf.right);
                break;
            case MotionEvent.ACTION_UP:
                // Restores the normal fill colours that were swapped to dragColor during the drag.
                litPaint.setColor(Color.parseColor(littleColor));
                litPaint.setStyle(Paint.Style.FILL);
                bigPaint.setColor(Color.parseColor(bigColor));
                bigPaint.setStyle(Paint.Style.FILL);
                int idx1 = (int) event.getX();
                int idy1 = (int) event.getY();
                if (this.ismoved == 2) {
                    // Moves outside the limits were ignored, so on release an out-of-range finger
                    // snaps the oval to the nearest limit instead.
                    if (idx1 < (littleOvalradius + data[0] + marginx))
                        bigrectf = new RectF(data[0] - (marginx + littleOvalradius), data[1] - (marginx + littleOvalradius) * OvalScale,
                                data[0] + (marginx + littleOvalradius), data[1] + (littleOvalradius + marginx) * OvalScale);
                    else if (idx1 > (screenWidth - dragRadius))
                        bigrectf = new RectF(data[0] - (screenWidth - data[0] - dragRadius), data[1] - (screenWidth - data[0] - dragRadius) * OvalScale,
                                screenWidth - dragRadius, data[1] + (screenWidth - data[0] - dragRadius) * OvalScale);
                }
                if (this.ismoved == 1) {
                    if (idx1 < (littleOvalradius + data[0]))
                        littlerectf = new RectF(data[0] - littleOvalradius, data[1] - littleOvalradius * OvalScale,
                                data[0] + littleOvalradius, data[1] + littleOvalradius * OvalScale);
                    else if (idx1 > (screenWidth - marginx - dragRadius)) {
                        // Little at its maximum leaves exactly marginx to the screen limit, so the
                        // big oval is forced to its own maximum to keep the gap.
                        littlerectf = new RectF(data[0] - (screenWidth - marginx - data[0] - dragRadius), data[1] - (screenWidth - marginx - data[0] - dragRadius) * OvalScale,
                                screenWidth - marginx - dragRadius, data[1] + (screenWidth - marginx - data[0] - dragRadius) * OvalScale);
                        bigrectf = new RectF(data[0] - (screenWidth - data[0] - dragRadius), data[1] - (screenWidth - data[0] - dragRadius) * OvalScale,
                                screenWidth - dragRadius, data[1] + (screenWidth - data[0] - dragRadius) * OvalScale);
                    }
                }
                // Reports only when a handle was held; the values are the two right-edge x
                // coordinates.
                if (Ondragfinishlistener != null && (this.ismoved == 1 || this.ismoved == 2))
                    Ondragfinishlistener.onDragFinished(littlerectf.right, bigrectf.right);
                this.ismoved = 0;
                invalidate();
                break;
        }
        return true;
    }

    private void resetbigOval(int idx) {
        // Same as centring on data with half-width idx-data[0]: left = 2*data[0]-idx.
        bigrectf = new RectF(idx - (idx - data[0]) * 2, data[1] - (idx - data[0]) * OvalScale, idx, data[1] + (idx - data[0]) * OvalScale);
        if (this.ismoved == 2)
            bigPaint.setColor(Color.parseColor(dragColor));
        else
            bigPaint.setColor(Color.parseColor(bigColor));
        bigPaint.setStyle(Paint.Style.FILL);
        // At or past either limit the rect is still replaced, but there is no push and no redraw
        // request.
        if (bigrectf.right <= (littleOvalradius + this.data[0] + marginx)) {
        } else if (bigrectf.right >= (screenWidth - dragRadius)) {

        } else {
            // If the gap to the little edge drops to marginx or less, the little oval is pulled in
            // to idx-marginx. The nested call runs with ismoved 2, so it keeps its normal colour
            // and cannot push back, which ends the recursion.
            float x2 = bigrectf.right - littlerectf.right;
            if (x2 <= marginx && ismoved == 2)
                resetlittleOval(idx - marginx);
            invalidate();
        }
    }

    private void resetlittleOval(int idx) {
        // Mirror of resetbigOval for the little oval, using the little oval's limits.
        littlerectf = new RectF(idx - (idx - data[0]) * 2, data[1] - (idx - data[0]) * OvalScale, idx, data[1] + (idx - data[0]) * OvalScale);
        if (this.ismoved == 1)
            litPaint.setColor(Color.parseColor(dragColor));
        else
            litPaint.setColor(Color.parseColor(littleColor));
        litPaint.setStyle(Paint.Style.FILL);
        if (littlerectf.right <= (littleOvalradius + this.data[0])) {
        } else if (littlerectf.right >= (screenWidth - marginx - dragRadius)) {
        } else {
            float x2 = bigrectf.right - littlerectf.right;
            // Pushes the big oval out to idx+marginx. Because ismoved is 1, that call cannot push
            // back, and the big oval keeps bigColor.
            if (x2 <= marginx && this.ismoved == 1)
                resetbigOval(idx + marginx);
            invalidate();
        }

    }




    public void setOnDragFinishListener(OnDragFinishListener listener) {
        this.Ondragfinishlistener = listener;
    }

    /**
     * Rebuilds both ovals from the current CtrApp levels and redraws, discarding any dragged
     * sizes.
     */
    public void resetOriginalOval(Context context) {
        initOvalCenterPoint(context);
        invalidate();
    }

    /**
     * lp and bp are the right-edge x positions in pixels of the little and big ovals.
     */
    public interface OnDragFinishListener {
        void onDragFinished(float lp, float bp);
        void onDragChange(float lp, float bp);
    }
}
