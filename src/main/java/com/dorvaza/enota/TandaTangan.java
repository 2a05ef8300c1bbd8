package com.dorvaza.enota;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvaza.enota.mod.Utils;

/**
 * Signature pad. With "_no" empty the shop's signature is saved as Signature/ttd.png, otherwise
 * the note's receipt signature as Signature/<_no>.png, both under getExternalFilesDir(null).
 * Returns RESULT_OK with no data; callers reload the image from storage.
 */
public class TandaTangan extends AppCompatActivity {
    Kanvas kanvas;
    String _no;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tandatangan);

        _no = "" + getIntent().getStringExtra("_no");
        if (_no.equals("null")) _no = "";

        kanvas = findViewById(R.id.kanvas);
        findViewById(R.id.btnHapus).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                kanvas.hapus();
            }
        });
        findViewById(R.id.btnSimpan).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bitmap bmp = Bitmap.createBitmap(kanvas.getWidth(), kanvas.getHeight(), Bitmap.Config.ARGB_8888);
                // White background, so printers that ignore alpha do not print the empty area black.
                Canvas c = new Canvas(bmp);
                c.drawColor(Color.WHITE);
                c.drawPath(kanvas.path, kanvas.paint);
                Utils.saveBitmap(TandaTangan.this, bmp, "Signature", (_no.isEmpty() ? "ttd" : _no) + ".png");
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /** Collects the finger strokes as one Path. */
    public static class Kanvas extends View {
        Path path = new Path();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public Kanvas(Context context, AttributeSet attrs) {
            super(context, attrs);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(6f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                path.moveTo(event.getX(), event.getY());
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                path.lineTo(event.getX(), event.getY());
            }
            invalidate();
            return true;
        }

        void hapus() {
            path.reset();
            invalidate();
        }
    }
}
