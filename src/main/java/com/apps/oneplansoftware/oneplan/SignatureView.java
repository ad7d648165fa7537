package com.apps.oneplansoftware.oneplan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Signature pad: draws the finger's strokes in black on white. The signature is handed out as a
 * PNG in Base64, or as a URL-encoded data URI that can stand in a form body as "sig=".
 */
public class SignatureView extends View {

    private Paint paint;
    private Path path;
    private boolean hasChanged = false;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(5f);

        path = new Path();
        setBackgroundColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                hasChanged = true;
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                hasChanged = true;
                break;
            default:
                return false;
        }

        invalidate();
        return true;
    }

    public boolean getHasChanged() {
        return hasChanged;
    }

    /**
     * Renders the strokes on white into a bitmap of the view's size (at least 1x1, as the view may
     * not be laid out yet) and returns it as PNG in Base64 without line breaks.
     */
    public String getBase64() {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(path, paint);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * The data URI of the PNG, URL-encoded, so no "&" or "=" of it splits a form body.
     */
    public String getEncodedHtml() {
        try {
            return URLEncoder.encode("data:image/png;base64," + getBase64(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }
}
