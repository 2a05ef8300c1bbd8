package com.dorvaza.enota;

import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Test shadow: Robolectric has no native PDF writer, so PdfDocument's native calls are answered here.
 * Pages draw on Robolectric's canvas; writeTo writes a minimal PDF naming the page count.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDokumen {
    private int halaman;

    @Implementation
    protected long nativeCreateDocument() {
        return 1;
    }

    @Implementation
    protected static long nativeStartPage(long doc, int w, int h, int l, int t, int r, int b) {
        return 1;
    }

    @Implementation
    protected void nativeFinishPage(long doc) {
        halaman++;
    }

    @Implementation
    protected void nativeWriteTo(long doc, OutputStream out, byte[] chunk) throws IOException {
        out.write(("%PDF-1.4\n% pages: " + halaman + "\n%%EOF\n").getBytes());
    }

    @Implementation
    protected void nativeClose(long doc) {
    }
}
