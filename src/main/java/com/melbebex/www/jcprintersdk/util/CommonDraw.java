package com.melbebex.www.jcprintersdk.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.nio.charset.StandardCharsets;

/**
 * Draws label elements in pixels onto the page that startPage opened; endPage hands it back. Colour 0
 * draws no outline or fill; bar and QR codes are plain patterns of the content's bits.
 */
public class CommonDraw {

    public static Bitmap pageBitmap;

    public static void startPage(Canvas canvas, int pageWidth, int pageHeight, int pageIndex) {
        pageBitmap = Bitmap.createBitmap(Math.max(1, pageWidth), Math.max(1, pageHeight), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(pageBitmap);
        canvas.drawColor(Color.WHITE);
    }

    public static Bitmap endPage(int pageWidth, int pageHeight, int pageIndex) {
        return pageBitmap;
    }

    /**
     * True when the margins leave no printable area on the page (widths and heights swap for 90 and
     * 270 degrees).
     */
    public static boolean marginError(int orientation, int marginLeft, int marginRight, int marginTop, int marginBottom,
                                      int pageWidth, int pageHeight) {
        boolean rotated = orientation == 90 || orientation == 270;
        int width = rotated ? pageHeight : pageWidth;
        int height = rotated ? pageWidth : pageHeight;
        return marginLeft < 0 || marginRight < 0 || marginTop < 0 || marginBottom < 0
                || marginLeft + marginRight >= width || marginTop + marginBottom >= height;
    }

    public static Paint stroke(int lineWidth, int dash, int gap, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineWidth);
        paint.setColor(color);
        if (dash > 0 && gap > 0) {
            paint.setPathEffect(new DashPathEffect(new float[]{dash, gap}, 0));
        }
        return paint;
    }

    public static Paint fill(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        return paint;
    }

    public static void drawLine(Canvas canvas, int startX, int startY, int endX, int endY, int lineWidth, int dash, int gap, int color) {
        canvas.drawLine(startX, startY, endX, endY, stroke(lineWidth, dash, gap, color));
    }

    public static void drawLine(Canvas canvas, int startX, int startY, int endX, int endY, int lineWidth, int color) {
        drawLine(canvas, startX, startY, endX, endY, lineWidth, 0, 0, color);
    }

    public static void drawRectangle(Canvas canvas, int x, int y, int width, int height, int lineWidth, int dash, int gap, int lineColor, int fillColor) {
        drawRoundRect(canvas, x, y, width, height, 0, lineWidth, dash, gap, lineColor, fillColor);
    }

    public static void drawRectangle(Canvas canvas, int x, int y, int width, int height, int lineWidth, int lineColor, int fillColor) {
        drawRoundRect(canvas, x, y, width, height, 0, lineWidth, 0, 0, lineColor, fillColor);
    }

    public static void drawRoundRect(Canvas canvas, int x, int y, int width, int height, int radius, int lineWidth, int dash, int gap, int lineColor, int fillColor) {
        RectF rect = new RectF(x, y, x + width, y + height);
        if (fillColor != 0) {
            canvas.drawRoundRect(rect, radius, radius, fill(fillColor));
        }
        if (lineColor != 0) {
            canvas.drawRoundRect(rect, radius, radius, stroke(lineWidth, dash, gap, lineColor));
        }
    }

    public static void drawRoundRect(Canvas canvas, int x, int y, int width, int height, int radius, int lineWidth, int lineColor, int fillColor) {
        drawRoundRect(canvas, x, y, width, height, radius, lineWidth, 0, 0, lineColor, fillColor);
    }

    public static void drawOval(Canvas canvas, int x, int y, int width, int height, int lineWidth, int dash, int gap, int lineColor, int fillColor) {
        RectF rect = new RectF(x, y, x + width, y + height);
        if (fillColor != 0) {
            canvas.drawOval(rect, fill(fillColor));
        }
        if (lineColor != 0) {
            canvas.drawOval(rect, stroke(lineWidth, dash, gap, lineColor));
        }
    }

    public static void drawOval(Canvas canvas, int x, int y, int width, int height, int lineWidth, int lineColor, int fillColor) {
        drawOval(canvas, x, y, width, height, lineWidth, 0, 0, lineColor, fillColor);
    }

    public static void drawCircle(Canvas canvas, int centerX, int centerY, int radius, int lineWidth, int dash, int gap, int color) {
        canvas.drawCircle(centerX, centerY, radius, stroke(lineWidth, dash, gap, color));
    }

    public static void drawCircle(Canvas canvas, int centerX, int centerY, int radius, int lineWidth, int color) {
        drawCircle(canvas, centerX, centerY, radius, lineWidth, 0, 0, color);
    }

    public static void drawBitmap(Canvas canvas, Bitmap bitmap, int x, int y, int width, int height, int rotate) {
        canvas.save();
        canvas.rotate(rotate, x + width / 2f, y + height / 2f);
        canvas.drawBitmap(bitmap, null, new Rect(x, y, x + width, y + height), null);
        canvas.restore();
    }

    /**
     * One bar per bit of the content's UTF-8 bytes across width; the text goes under the bars
     * unless textPosition is 0.
     */
    public static void drawBarCode(Canvas canvas, String content, int type, int x, int y, int width, int height,
                                   int textHeight, int textSize, int textPosition, int rotate, int pageWidth, int pageHeight) {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        int bits = Math.max(1, bytes.length * 8);
        float module = (float) width / bits;
        int barHeight = textPosition == 0 ? height : Math.max(1, height - textHeight);
        Paint black = fill(Color.BLACK);
        canvas.save();
        canvas.rotate(rotate, x + width / 2f, y + height / 2f);
        for (int i = 0; i < bytes.length * 8; i++) {
            if ((bytes[i / 8] >> (7 - i % 8) & 1) == 1) {
                canvas.drawRect(x + i * module, y, x + (i + 1) * module, y + barHeight, black);
            }
        }
        if (textPosition != 0) {
            black.setTextSize(Math.max(1, textSize));
            canvas.drawText(content, x, y + height, black);
        }
        canvas.restore();
    }

    /**
     * The content's bits row by row in a square grid of size pixels.
     */
    public static void drawQrCode(Canvas canvas, String content, int x, int y, int size, int rotate) {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        int side = (int) Math.ceil(Math.sqrt(Math.max(1, bytes.length * 8)));
        float module = (float) size / side;
        Paint black = fill(Color.BLACK);
        canvas.save();
        canvas.rotate(rotate, x + size / 2f, y + size / 2f);
        for (int i = 0; i < bytes.length * 8; i++) {
            if ((bytes[i / 8] >> (7 - i % 8) & 1) == 1) {
                float left = x + (i % side) * module;
                float top = y + (i / side) * module;
                canvas.drawRect(left, top, left + module, top + module, black);
            }
        }
        canvas.restore();
    }

    public static void drawText(Canvas canvas, String text, int x, int y, int width, int height, int letterSpacing,
                                int lineSpacing, float fontSize, byte alignment, int color, int rotate, boolean bold, String fontPath) {
        Typeface typeface = fontPath == null || fontPath.isEmpty() ? Typeface.DEFAULT : Typeface.createFromFile(fontPath);
        drawText(canvas, text, x, y, width, height, letterSpacing, lineSpacing, fontSize, alignment, color, rotate, bold, typeface);
    }

    /**
     * One text line per '\n' part, aligned left (0), centred (1) or right (2) within width and
     * clipped to the box.
     */
    public static void drawText(Canvas canvas, String text, int x, int y, int width, int height, int letterSpacing,
                                int lineSpacing, float fontSize, byte alignment, int color, int rotate, boolean bold, Typeface typeface) {
        Paint paint = fill(color == 0 ? Color.BLACK : color);
        paint.setTextSize(fontSize);
        paint.setTypeface(Typeface.create(typeface, bold ? Typeface.BOLD : Typeface.NORMAL));
        paint.setTextAlign(alignment == 1 ? Paint.Align.CENTER : alignment == 2 ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float anchorX = alignment == 1 ? x + width / 2f : alignment == 2 ? x + width : x;
        canvas.save();
        canvas.rotate(rotate, x + width / 2f, y + height / 2f);
        canvas.clipRect(x, y, x + width, y + height);
        float baseline = y + fontSize;
        for (String line : text.split("\n")) {
            canvas.drawText(line, anchorX, baseline, paint);
            baseline += fontSize + lineSpacing;
        }
        canvas.restore();
    }
}
