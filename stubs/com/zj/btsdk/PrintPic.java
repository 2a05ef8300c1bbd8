// Stand-in for the vendor printer SDK com.zj.btsdk (a jar on no registry), written from the app's
// callers: draws a picture on a canvas of the paper width and turns it into ESC/POS raster bytes.
package com.zj.btsdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class PrintPic {
    public Bitmap bm;
    public int width;
    private Canvas canvas;
    private Paint paint;
    private int tinggi;

    public void initCanvas(int width) {
        this.width = width;
        bm = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bm);
        canvas.drawColor(Color.WHITE);
        tinggi = 0;
    }

    public void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
    }

    public void drawImage(int x, int y, String path) {
        Bitmap img = BitmapFactory.decodeFile(path);
        if (img == null) return;
        if (img.getWidth() > width - x) {
            int h = Math.max(1, img.getHeight() * (width - x) / img.getWidth());
            img = Bitmap.createScaledBitmap(img, width - x, h, true);
        }
        if (y + img.getHeight() > bm.getHeight()) {
            Bitmap baru = Bitmap.createBitmap(width, y + img.getHeight(), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(baru);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bm, 0, 0, null);
            bm = baru;
        }
        canvas.drawBitmap(img, x, y, paint);
        tinggi = Math.max(tinggi, y + img.getHeight());
    }

    /** GS v 0 raster image: one bit per pixel, dark pixels printed. */
    public byte[] printDraw() {
        int w = bm.getWidth();
        int h = Math.min(tinggi, bm.getHeight());
        int bw = (w + 7) / 8;
        byte[] data = new byte[8 + bw * h];
        data[0] = 0x1D;
        data[1] = 0x76;
        data[2] = 0x30;
        data[3] = 0x00;
        data[4] = (byte) (bw % 256);
        data[5] = (byte) (bw / 256);
        data[6] = (byte) (h % 256);
        data[7] = (byte) (h / 256);
        for (int yy = 0; yy < h; yy++) {
            for (int xx = 0; xx < w; xx++) {
                int c = bm.getPixel(xx, yy);
                int abu = (Color.red(c) * 30 + Color.green(c) * 59 + Color.blue(c) * 11) / 100;
                if (Color.alpha(c) > 127 && abu < 128) {
                    data[8 + yy * bw + xx / 8] |= (byte) (0x80 >> (xx % 8));
                }
            }
        }
        return data;
    }
}
