package org.garririx.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Xml;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.xmlpull.v1.XmlPullParser;

/** A zoomable grid that shows the first sheet of a workbook that DailyWorkbook wrote. */
final class ExcelPreview extends View {
    /** The cell texts of the first sheet, row by row, and the header fill colour. */
    static final class Sheet {
        final List<String[]> rows = new ArrayList<>();
        int headerColor = Color.LTGRAY;

        static Sheet read(File file) throws IOException {
            Sheet sheet = new Sheet();
            try (ZipFile zip = new ZipFile(file)) {
                ZipEntry styles = zip.getEntry("xl/styles.xml"), cells = zip.getEntry("xl/worksheets/sheet1.xml");
                if (cells == null) throw new IOException("No worksheet in " + file.getName());
                if (styles != null) try (InputStream in = zip.getInputStream(styles)) {
                    XmlPullParser parser = parser(in);
                    for (int e; (e = parser.next()) != XmlPullParser.END_DOCUMENT;)
                        if (e == XmlPullParser.START_TAG && parser.getName().equals("fgColor"))
                            sheet.headerColor = (int) Long.parseLong(parser.getAttributeValue(null, "rgb"), 16);
                }
                try (InputStream in = zip.getInputStream(cells)) {
                    XmlPullParser parser = parser(in);
                    List<String> row = null;
                    for (int e; (e = parser.next()) != XmlPullParser.END_DOCUMENT;) {
                        if (e == XmlPullParser.START_TAG && parser.getName().equals("row")) row = new ArrayList<>();
                        else if (e == XmlPullParser.START_TAG && parser.getName().equals("t") && row != null) row.add(parser.nextText());
                        else if (e == XmlPullParser.END_TAG && parser.getName().equals("row") && row != null)
                            sheet.rows.add(row.toArray(new String[0]));
                    }
                }
            } catch (IOException e) { throw e; } catch (Exception e) { throw new IOException("Unreadable workbook", e); }
            return sheet;
        }

        private static XmlPullParser parser(InputStream in) throws Exception {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            return parser;
        }
    }

    private final Sheet sheet;
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG), fill = new Paint(), grid = new Paint();
    private final float cellWidth, cellHeight;
    private float scale = 1, x, y;
    private final ScaleGestureDetector pinch;
    private final GestureDetector drag;

    ExcelPreview(Context context, Sheet sheet) {
        super(context);
        this.sheet = sheet;
        float density = getResources().getDisplayMetrics().density;
        cellWidth = 110 * density; cellHeight = 28 * density;
        text.setTextSize(13 * density); text.setColor(Color.BLACK);
        grid.setColor(0xFFB0B8B4); grid.setStyle(Paint.Style.STROKE);
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector d) { zoom(d.getScaleFactor(), d.getFocusX(), d.getFocusY()); return true; }
        });
        drag = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onScroll(MotionEvent a, MotionEvent b, float dx, float dy) { x -= dx; y -= dy; clamp(); return true; }
            @Override public boolean onDoubleTap(MotionEvent e) { fit(); return true; }
        });
    }

    /** Scales by factor around the point (px, py) of the view, between 0.25 and 4. */
    void zoom(float factor, float px, float py) {
        float next = Math.max(.25f, Math.min(4, scale * factor));
        x = px - (px - x) * next / scale; y = py - (py - y) * next / scale; scale = next;
        clamp();
    }

    /** Shows the whole width of the sheet from its top-left corner. */
    void fit() {
        int columns = 1;
        for (String[] row : sheet.rows) columns = Math.max(columns, row.length);
        scale = getWidth() > 0 ? Math.max(.25f, Math.min(1, getWidth() / (columns * cellWidth))) : 1;
        x = 0; y = 0; invalidate();
    }

    private void clamp() { x = Math.min(0, x); y = Math.min(0, y); invalidate(); }

    @Override public boolean onTouchEvent(MotionEvent event) {
        pinch.onTouchEvent(event); drag.onTouchEvent(event);
        return true;
    }

    @Override protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        canvas.save(); canvas.translate(x, y); canvas.scale(scale, scale);
        for (int r = 0; r < sheet.rows.size(); r++) {
            String[] row = sheet.rows.get(r);
            for (int c = 0; c < row.length; c++) {
                float left = c * cellWidth, top = r * cellHeight;
                if (r == 0) { fill.setColor(sheet.headerColor); canvas.drawRect(left, top, left + cellWidth, top + cellHeight, fill); }
                canvas.drawRect(left, top, left + cellWidth, top + cellHeight, grid);
                canvas.drawText(row[c], left + 6, top + cellHeight * .68f, text);
            }
        }
        canvas.restore();
    }
}
