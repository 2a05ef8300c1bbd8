/*
 * Replaces PdfDocument's native calls in Robolectric tests so that PDF output can be checked as
 * plain text. Document and page creation return a dummy handle of 1. finishPage copies every
 * string drawn on the page's canvas into one shared buffer, and writeTo emits that buffer as
 * UTF-8. Each page must be finished before writeTo, because text is only collected in finishPage.
 */
package com.dorvaza.enota;

import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Test stand-in for PdfDocument's native side, which Robolectric lacks: pages get a plain Canvas
 * (Robolectric records what is drawn on it) and writeTo writes the text drawn on every page.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    /**
     * Holds the text of all finished pages, one line per drawText call, in page order. It is never
     * cleared, and close does nothing.
     */
    private final StringBuilder teks = new StringBuilder();

    @Implementation
    protected long nativeCreateDocument() {
        return 1;
    }

    @org.robolectric.annotation.RealObject
    private PdfDocument asli;

    @Implementation
    protected static long nativeStartPage(long doc, int w, int h, int l, int t, int r, int b) {
        return 1;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) throws Exception {
        org.robolectric.shadows.ShadowCanvas c = Shadow.extract(page.getCanvas());
        for (int i = 0; i < c.getTextHistoryCount(); i++) teks.append(c.getDrawnTextEvent(i).text).append('\n');
        // The real finishPage is replaced, so the document's current page is cleared here by
        // reflection; without this, the real startPage would reject the next page as still open.
        java.lang.reflect.Field f = PdfDocument.class.getDeclaredField("mCurrentPage");
        f.setAccessible(true);
        f.set(asli, null);
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        out.write(teks.toString().getBytes("UTF-8"));
    }

    @Implementation
    protected void close() {
    }
}
