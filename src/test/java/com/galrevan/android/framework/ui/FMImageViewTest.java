/*
 * Checks that FMImageView and FMButton load images from a URL in the background, and that the
 * bitmap is then found in FMFileHandler's cache under that URL. A second view of the same URL must
 * show the cached bitmap at once, without another request. A local server counts every request in
 * hits. It answers paths ending ".png" with a 4x3 red PNG and any other path with plain text. Two
 * waits are used: waitFor idles the main looper until a view changes, and counting completed tasks
 * on AsyncTask's pool shows when downloads have ended even if nothing visible changes.
 */
package com.galrevan.android.framework.ui;

import static com.galrevan.android.framework.FrameworkTestSupport.reply;
import static com.galrevan.android.framework.FrameworkTestSupport.serve;
import static com.galrevan.android.framework.FrameworkTestSupport.url;
import static com.galrevan.android.framework.FrameworkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Looper;

import com.galrevan.android.framework.utility.FMFileHandler;
import com.sun.net.httpserver.HttpServer;

import gov.britelin.nhsag2021.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

/** FMImageView and FMButton images from a URL, with the file cache. */
@RunWith(RobolectricTestRunner.class)
public class FMImageViewTest {
    private final AtomicInteger hits = new AtomicInteger();
    private HttpServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // bytes that are no image decode to null
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A width of 4 and a height of 3 let the tests tell this image apart from the 8x8 one used
        // in the slow-server test.
        Bitmap image = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        server = serve(exchange -> {
            hits.incrementAndGet();
            if (exchange.getRequestURI().getPath().endsWith(".png")) {
                reply(exchange, "image/png", png.toByteArray());
            } else {
                reply(exchange, "text/plain", "not an image".getBytes());
            }
        });
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void imageViewDownloadsOnceThenUsesCache() {
        String url = url(server, "/view.png");
        List<Bitmap> loaded = new ArrayList<>();
        FMImageView first = new FMImageView(activity);
        first.setOnLoadImageLisener((view, bitmap) -> loaded.add(bitmap));
        // The download runs on a background task. Its result reaches the view on the main looper,
        // which waitFor keeps idling.
        first.setBackgroundDrawable(url);
        waitFor(() -> first.getDrawable() != null);
        assertEquals(4, ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth());
        assertEquals(1, loaded.size());
        assertEquals(3, loaded.get(0).getHeight());
        // The cache is keyed by the URL string itself.
        assertNotNull(FMFileHandler.bitmapByCacheName(activity, url));

        FMImageView second = new FMImageView(activity);
        second.setBackgroundDrawable(url);
        // There is no waitFor here: a cached URL must show its image synchronously. The single hit
        // below shows that no second download took place.
        assertNotNull(second.getDrawable());
        assertEquals(1, hits.get());
    }

    @Test
    public void buttonDownloadsOnceThenUsesCache() {
        String url = url(server, "/button.png");
        FMButton first = new FMButton(activity);
        // The button is given a 100x100 size before the image arrives.
        first.layout(0, 0, 100, 100);
        first.setBackgroundDrawable(url);
        // The button wraps the bitmap in a StateListDrawable. getCurrent() gives the state
        // drawable now in use, which holds the 4-pixel-wide bitmap.
        waitFor(() -> first.getBackground() instanceof StateListDrawable);
        assertEquals(4, ((BitmapDrawable) first.getBackground().getCurrent()).getBitmap().getWidth());
        assertNotNull(FMFileHandler.bitmapByCacheName(activity, url));

        FMButton second = new FMButton(activity);
        second.setBackgroundDrawable(url);
        assertTrue(second.getBackground() instanceof StateListDrawable);
        assertEquals(1, hits.get());
    }

    @Test
    public void slowerDownloadOfAnEarlierUrlIsNotShown() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        Bitmap big = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        big.compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpServer slow = serve(exchange -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            reply(exchange, "image/png", png.toByteArray());
        });
        try {
            FMImageView view = new FMImageView(activity);
            FMButton button = new FMButton(activity);
            button.layout(0, 0, 100, 100);
            // The baseline count lets the test wait for a known number of further downloads to
            // end, whether or not they change a view.
            ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            long done = pool.getCompletedTaskCount();
            // Each view first requests a URL on the held server and then a URL on the fast server.
            // This leaves the older download still pending after the newer one has been shown.
            view.setBackgroundDrawable(url(slow, "/old.png"));
            button.setBackgroundDrawable(url(slow, "/old-button.png"));
            view.setBackgroundDrawable(url(server, "/new.png"));
            button.setBackgroundDrawable(url(server, "/new-button.png"));
            waitFor(() -> view.getDrawable() != null && button.getBackground() instanceof StateListDrawable);

            release.countDown();
            // done + 4 covers the two held downloads and the two fast ones.
            waitFor(() -> pool.getCompletedTaskCount() >= done + 4);
            // This delivers any result that the held downloads posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            // Still 4 wide, so the 8x8 image from the earlier URL was not applied, even though it
            // arrived last.
            assertEquals(4, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
            assertEquals(4, ((BitmapDrawable) button.getBackground().getCurrent()).getBitmap().getWidth());
        } finally {
            release.countDown();
            slow.stop(0);
        }
    }

    @Test
    public void buttonBackgroundClearsAndSelectedImageWaitsForASizedOne() {
        FMButton button = new FMButton(activity);
        // A null background is kept as null.
        button.setBackground(null);
        assertNull(button.getBackground());
        ColorDrawable color = new ColorDrawable(Color.BLUE);
        button.setBackground(color);
        // The button has not been laid out, so its size is zero. Setting the selected image must
        // leave the current background object in place.
        button.setSelectedImage(R.mipmap.img_checkbox_active);
        assertSame(color, button.getBackground());
    }

    @Test
    public void nonImageBodyLeavesViewsUnchanged() {
        FMImageView view = new FMImageView(activity);
        List<Bitmap> loaded = new ArrayList<>();
        view.setOnLoadImageLisener((v, bitmap) -> loaded.add(bitmap));
        FMButton button = new FMButton(activity);
        Drawable background = button.getBackground();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long done = pool.getCompletedTaskCount();

        view.setBackgroundDrawable(url(server, "/page"));
        button.setBackgroundDrawable(url(server, "/page"));
        // Two more completed tasks mean both failed downloads have ended.
        waitFor(() -> pool.getCompletedTaskCount() >= done + 2);
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly 2 hits: the failure is not cached, so the button fetches the URL again after the
        // image view's attempt.
        assertEquals(2, hits.get());
        assertNull(view.getDrawable());
        assertTrue(loaded.isEmpty());
        assertSame(background, button.getBackground());
        // A body that is not an image is never written to the cache.
        assertNull(FMFileHandler.bitmapByCacheName(activity, url(server, "/page")));
    }
}
