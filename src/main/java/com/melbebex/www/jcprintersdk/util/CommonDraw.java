/*
 * Renders label elements onto one page bitmap at a time. startPage creates a white ARGB page and
 * points the caller's Canvas at it. The draw methods paint shapes, images, text and codes in page
 * pixels through that Canvas. endPage returns the page kept in the static pageBitmap. Elements
 * with a rotation turn the canvas around their own centre between save and restore, so later
 * elements are unaffected. Bar and QR codes share encode and drawModules, which scale zxing's
 * matrix to whole-pixel modules. Calls go start, draw, end, because the page is shared static
 * state.
 */
package com.melbebex.www.jcprintersdk.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.melbebex.www.jcprintersdk.PrinterConstants;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws label elements in pixels onto the page that startPage opened; endPage hands it back. Colour 0
 * draws no outline or fill; bar and QR codes are encoded with zxing and drawn module by module.
 */
public class CommonDraw {

    /**
     * Shared by all callers: startPage replaces it and endPage returns it, so a second startPage
     * before endPage replaces the page the first caller would get back; it is null until the first
     * startPage.
     */
    public static Bitmap pageBitmap;

    public static void startPage(Canvas canvas, int pageWidth, int pageHeight, int pageIndex) {
        // Android refuses a bitmap with a side of 0 or less, so each side is at least one pixel.
        pageBitmap = Bitmap.createBitmap(Math.max(1, pageWidth), Math.max(1, pageHeight), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(pageBitmap);
        // The page starts white, so undrawn areas print as blank dots.
        canvas.drawColor(Color.WHITE);
    }

    public static Bitmap endPage(int pageWidth, int pageHeight, int pageIndex) {
        // Returns whatever the last startPage created, or null if none has run.
        return pageBitmap;
    }

    /**
     * True when the margins leave no printable area on the page (widths and heights swap for 90 and
     * 270 degrees).
     */
    public static boolean marginError(int orientation, int marginLeft, int marginRight, int marginTop, int marginBottom,
                                      int pageWidth, int pageHeight) {
        // Example: a 400 x 240 page at 90 degrees is 240 across, so left 120 plus right 120 leave
        // nothing and give true.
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
        // A dash pattern needs both lengths positive; otherwise the line is solid.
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
        // Fill is painted before the outline so the outline stays on top; 0 skips either, being
        // the fully transparent ARGB value.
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
        // Rotates around the centre of the target rectangle; restore undoes it before the next
        // element.
        canvas.rotate(rotate, x + width / 2f, y + height / 2f);
        // A null source rectangle takes the whole bitmap, which is stretched to width x height
        // whatever its own aspect.
        canvas.drawBitmap(bitmap, null, new Rect(x, y, x + width, y + height), null);
        canvas.restore();
    }

    /**
     * The symbology that type names (PrinterConstants.BARCODE_TYPES) across width, one whole number
     * of pixels a module; the text goes under the bars unless textPosition is 0.
     */
    public static void drawBarCode(Canvas canvas, String content, int type, int x, int y, int width, int height,
                                   int textHeight, int textSize, int textPosition, int rotate, int pageWidth, int pageHeight) {
        BarcodeFormat format = PrinterConstants.BARCODE_TYPES.get(type);
        // A type missing from BARCODE_TYPES falls back to Code 128.
        BitMatrix bars = encode(content, format == null ? BarcodeFormat.CODE_128 : format);
        // Example: height 80 with textHeight 20 leaves 60 for the bars; with no text they take the
        // full height.
        int barHeight = textPosition == 0 ? height : Math.max(1, height - textHeight);
        Paint black = fill(Color.BLACK);
        canvas.save();
        canvas.rotate(rotate, x + width / 2f, y + height / 2f);
        // Module width is the whole-number quotient: width 300 over a 101-module code gives
        // 2-pixel modules and 202 pixels of bars, the rest left blank; a width below the module
        // count still uses 1 pixel, so the bars overrun the box.
        drawModules(canvas, bars, x, y, Math.max(1, width / bars.getWidth()), barHeight, black);
        if (textPosition != 0) {
            black.setTextSize(Math.max(1, textSize));
            // The text is left-aligned at x with its baseline on the bottom edge, under the bars,
            // in black.
            canvas.drawText(content, x, y + height, black);
        }
        canvas.restore();
    }

    /**
     * A QR code of the content in a square of size pixels, one whole number of pixels a module.
     */
    public static void drawQrCode(Canvas canvas, String content, int x, int y, int size, int rotate) {
        BitMatrix modules = encode(content, BarcodeFormat.QR_CODE);
        // Example: size 210 for a 25-module symbol gives 8-pixel modules and a 200-pixel square,
        // leaving 10 pixels blank.
        int module = Math.max(1, size / modules.getWidth());
        canvas.save();
        canvas.rotate(rotate, x + size / 2f, y + size / 2f);
        drawModules(canvas, modules, x, y, module, module, fill(Color.BLACK));
        canvas.restore();
    }

    /**
     * One module a matrix bit, no quiet zone (a bar code is one row); zxing refuses content the
     * symbology cannot hold with IllegalArgumentException.
     */
    public static BitMatrix encode(String content, BarcodeFormat format) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // Margin 0 drops the quiet zone, so the drawn code starts exactly at x, y.
        hints.put(EncodeHintType.MARGIN, 0);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        try {
            // Asking for size 0 x 0 makes zxing return its smallest matrix, one cell per module,
            // which the callers then scale themselves.
            return new MultiFormatWriter().encode(content, format, 0, 0, hints);
        } catch (WriterException e) {
            // Rethrown unchecked so the draw methods need no throws clause.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Each set bit of the matrix as a solid rectangle of moduleWidth x moduleHeight pixels from (x, y).
     */
    public static void drawModules(Canvas canvas, BitMatrix matrix, int x, int y, int moduleWidth, int moduleHeight, Paint paint) {
        for (int row = 0; row < matrix.getHeight(); row++) {
            for (int column = 0; column < matrix.getWidth(); column++) {
                // BitMatrix.get takes the column first, then the row.
                if (matrix.get(column, row)) {
                    canvas.drawRect(x + column * moduleWidth, y + row * moduleHeight,
                            x + (column + 1) * moduleWidth, y + (row + 1) * moduleHeight, paint);
                }
            }
        }
    }

    public static void drawText(Canvas canvas, String text, int x, int y, int width, int height, int letterSpacing,
                                int lineSpacing, float fontSize, byte alignment, int color, int rotate, boolean bold, String fontPath) {
        // The font file is loaded anew on every call; a null or empty path uses the system default
        // face.
        Typeface typeface = fontPath == null || fontPath.isEmpty() ? Typeface.DEFAULT : Typeface.createFromFile(fontPath);
        drawText(canvas, text, x, y, width, height, letterSpacing, lineSpacing, fontSize, alignment, color, rotate, bold, typeface);
    }

    /**
     * One text line per '\n' part, aligned left (0), centred (1) or right (2) within width and
     * clipped to the box.
     */
    public static void drawText(Canvas canvas, String text, int x, int y, int width, int height, int letterSpacing,
                                int lineSpacing, float fontSize, byte alignment, int color, int rotate, boolean bold, Typeface typeface) {
        // Unlike the shapes, colour 0 here means black instead of nothing drawn.
        Paint paint = fill(color == 0 ? Color.BLACK : color);
        paint.setTextSize(fontSize);
        paint.setTypeface(Typeface.create(typeface, bold ? Typeface.BOLD : Typeface.NORMAL));
        paint.setTextAlign(alignment == 1 ? Paint.Align.CENTER : alignment == 2 ? Paint.Align.RIGHT : Paint.Align.LEFT);
        // The anchor is the point Paint's alignment measures from: the left edge, centre or right
        // edge of the box.
        float anchorX = alignment == 1 ? x + width / 2f : alignment == 2 ? x + width : x;
        canvas.save();
        canvas.rotate(rotate, x + width / 2f, y + height / 2f);
        // Clipping after the rotation makes the clip turn with the text box.
        canvas.clipRect(x, y, x + width, y + height);
        // Text is placed by its baseline, so the first line sits fontSize below the top: fontSize
        // 24 and lineSpacing 4 put baselines at y + 24, y + 52 and y + 80.
        float baseline = y + fontSize;
        // split drops trailing empty strings, so text ending in blank lines draws no extra lines;
        // lines are never wrapped to width.
        for (String line : text.split("\n")) {
            canvas.drawText(line, anchorX, baseline, paint);
            baseline += fontSize + lineSpacing;
        }
        canvas.restore();
    }
}
