package com.dorvaza.enota.mod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import com.dorvaza.enota.Tunggu;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** CoroutinesAsyncTask's threads and order, and HTTPConn's form post, as the cloud tasks use them. */
@RunWith(RobolectricTestRunner.class)
public class TugasLatarTest {

    @Test
    public void tugasLatarUrutanDanThread() {
        Thread utama = Thread.currentThread();
        List<String> urutan = Collections.synchronizedList(new ArrayList<>());
        Thread[] latar = new Thread[1];
        new CoroutinesAsyncTask<Integer, Integer, Integer>() {
            @Override
            public void onPreExecute() {
                urutan.add("pre " + (Thread.currentThread() == utama));
            }

            @Override
            public Integer doInBackground(Integer... p) {
                latar[0] = Thread.currentThread();
                publishProgress(50);
                return p[0] * 2;
            }

            @Override
            public void onProgressUpdate(Integer... v) {
                urutan.add("progress " + v[0] + " " + (Thread.currentThread() == utama));
            }

            @Override
            public void onPostExecute(Integer hasil) {
                urutan.add("post " + hasil + " " + (Thread.currentThread() == utama));
            }
        }.execute(21);
        assertEquals(Collections.singletonList("pre true"), new ArrayList<>(urutan));
        Tunggu.sampai(() -> urutan.size() == 3);
        assertNotSame(utama, latar[0]);
        assertEquals(Arrays.asList("pre true", "progress 50 true", "post 42 true"), urutan);

        // Cancelled while working: no result is delivered.
        CountDownLatch mulai = new CountDownLatch(1), lanjut = new CountDownLatch(1), selesai = new CountDownLatch(1);
        boolean[] post = {false};
        CoroutinesAsyncTask<String, String, String> t = new CoroutinesAsyncTask<String, String, String>() {
            @Override
            public String doInBackground(String... p) {
                mulai.countDown();
                try {
                    lanjut.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // cancel(true) interrupts
                }
                selesai.countDown();
                return "x";
            }

            @Override
            public void onPostExecute(String s) {
                post[0] = true;
            }
        };
        t.execute();
        Tunggu.sampai(() -> mulai.getCount() == 0);
        t.cancel(false);
        lanjut.countDown();
        Tunggu.sampai(() -> selesai.getCount() == 0);
        long habis = System.currentTimeMillis() + 300;
        Tunggu.sampai(() -> System.currentTimeMillis() > habis);
        assertFalse(post[0]);
    }

    @Test
    public void hitURLMengirimFormDanMengembalikanBalasan() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String[] diterima = new String[2];
        server.createContext("/", ex -> {
            diterima[0] = ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Content-Type");
            diterima[1] = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean gagal = diterima[1].contains("Page=GAGAL");
            byte[] balasan = (gagal ? "error" : "OK:" + diterima[1].length()).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(gagal ? 500 : 200, balasan.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(balasan);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            HashMap<String, String> p = new HashMap<>();
            p.put("Page", "UPLOAD");
            p.put("Email", "a b&c=d@x.id");
            String body = new HTTPConn().hitURL(url, p);
            assertEquals("POST application/x-www-form-urlencoded; charset=UTF-8", diterima[0]);
            assertEquals(new HashSet<>(Arrays.asList("Page=UPLOAD", "Email=a+b%26c%3Dd%40x.id")), new HashSet<>(Arrays.asList(diterima[1].split("&"))));
            assertEquals("OK:" + diterima[1].length(), body);

            p.put("Page", "GAGAL");
            assertEquals("", new HTTPConn().hitURL(url, p));
            assertNull(new HTTPConn().getJSON(url, p));
        } finally {
            server.stop(0);
        }
        assertEquals("", new HTTPConn().hitURL(url, new HashMap<>()));
    }
}
