package com.welmerel.m3upip;

import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    @Test
    public void shownImagesStayUsableWhenTheCacheDropsThem() throws Exception {
        ImageLoader.init(Support.app());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpServer logos = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        logos.createContext("/", ex -> {
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        logos.start();
        List<Bitmap> shown = new ArrayList<>();
        try {
            for (int i = 0; i <= 50; i++) {
                ImageLoader.loadImage("http://127.0.0.1:" + logos.getAddress().getPort() + "/logo" + i + ".png",
                        "t", 48, (url, bmp) -> shown.add(bmp));
            }
            Support.waitFor(() -> shown.size() == 51, 10000);
        } finally {
            logos.stop(0);
        }
        for (Bitmap b : shown) assertFalse(b.isRecycled());
    }
}
