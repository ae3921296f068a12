/*
 * Tests for the map view helpers: the tile bitmap cache with its background download, recursive
 * file deletion, tile lookup in a SQLite database, a rounded coloured layout background, and a
 * Page subclass built under the xhdpi qualifier. The cache test serves tiles from a local HTTP
 * server whose handler can be held open. That lets the test make calls while a download is still
 * in flight and count how many downloads really happen.
 */
package com.garvalio.fm.plugins.mapview;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.View;
import android.widget.RelativeLayout;

import com.amap.api.b.b;
import com.amap.api.maps.offlinemap.OfflineMapActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MapHelpersTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    private static void waitFor(File file) throws InterruptedException {
        // Polls every 20 ms for up to 500 rounds, about 10 seconds, until the file has content,
        // then fails if it still has none.
        for (int i = 0; i < 500 && file.length() == 0; i++) {
            Thread.sleep(20);
        }
        assertTrue(file.length() > 0);
    }

    @Test
    public void getBitmapDownloadsATileOnceAndServesItFromTheCache() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An 8 by 8 JPEG made with the desktop ImageIO, served as a valid tile body.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        AtomicInteger downloads = new AtomicInteger();
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back when the url is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request counts a download and signals asked, then holds until the test releases
        // answer or 10 seconds pass, keeping the first download open while the test calls again.
        server.createContext("/", exchange -> {
            downloads.incrementAndGet();
            asked.countDown();
            try {
                answer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // A path of /bad gets two bytes that are no image, for the decoding failure case.
            byte[] body = exchange.getRequestURI().getPath().equals("/bad") ? new byte[]{1, 2} : jpeg.toByteArray();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tile";
            BitmapUtil.clearTileCache(context);
            File tile = new File("/storage/emulated/0/amap/TileCcache/t1.jpg");
            // An empty url comes back unchanged; a url not yet cached comes back as itself while
            // the download starts.
            assertEquals("", BitmapUtil.getBitmap("", context, "t1"));
            assertEquals(url, BitmapUtil.getBitmap(url, context, "t1"));
            // This call lands while the first download is held open, and downloads later stays at
            // 1, so a tile already being fetched is not requested again.
            assertEquals(url, BitmapUtil.getBitmap(url, context, "t1"));
            assertTrue(asked.await(10, TimeUnit.SECONDS));
            answer.countDown();
            waitFor(tile);
            assertEquals("file://" + tile.getPath(), BitmapUtil.getBitmap(url, context, "t1"));
            assertEquals(1, downloads.get());

            // Clearing returns true and removes the file, so the next call downloads again; answer
            // is already released, so this download is not held.
            assertTrue(BitmapUtil.clearTileCache(context));
            assertFalse(tile.exists());
            assertEquals(url, BitmapUtil.getBitmap(url, context, "t1"));
            waitFor(tile);
            assertEquals(2, downloads.get());

            // Makes Robolectric's BitmapFactory reject undecodable bytes, so the two-byte body
            // fails to decode.
            ShadowBitmapFactory.setAllowInvalidImageData(false);
            BitmapUtil.getBitmap(url.replace("tile", "bad"), context, "t2");
            // A failure leaves nothing to wait on, so a fixed second passes before checking that
            // the download happened and no t2.jpg was kept.
            Thread.sleep(1000);
            assertEquals(3, downloads.get());
            assertFalse(new File(tile.getParent(), "t2.jpg").exists());
        } finally {
            // Stopped in finally so a failing assertion does not leave the port bound.
            server.stop(0);
        }
    }

    @Test
    public void deleteRemovesATree() throws Exception {
        File root = folder.newFolder("a");
        // A two-level tree holding one file, so delete has to empty directories before removing
        // them.
        new File(root, "b/c").mkdirs();
        new File(root, "b/c/d.jpg").createNewFile();
        assertTrue(BitmapUtil.delete(root));
        assertFalse(root.exists());
    }

    @Test
    public void queryReturnsTheMatchingTilesImageOrNull() throws Exception {
        String path = folder.getRoot() + "/tiles.db";
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
        // A minimal tiles table with x, y, z and an image blob, holding one row at 1, 2, 3.
        db.execSQL("CREATE TABLE tiles (x INTEGER, y INTEGER, z INTEGER, image BLOB)");
        ContentValues row = new ContentValues();
        row.put("x", 1);
        row.put("y", 2);
        row.put("z", 3);
        row.put("image", new byte[]{7, 8, 9});
        db.insert("tiles", null, row);
        db.close();
        DBManager tiles = new DBManager(path);
        assertArrayEquals(new byte[]{7, 8, 9}, tiles.query(1, 2, 3));
        // The same numbers in another order give null, so the coordinates are not interchangeable.
        assertNull(tiles.query(3, 2, 1));
        tiles.closedb();
        // A database path with no tiles table also gives null rather than an exception.
        assertNull(new DBManager(folder.getRoot() + "/empty.db").query(1, 2, 3));
    }

    @Test
    public void styleLinerlayoutHasARoundedBackgroundOfItsColour() throws Exception {
        StyleLinerlayout layout = new StyleLinerlayout(context);
        // The radius is set before the colour; the current background is expected to be a
        // ShapeDrawable with that paint colour and all eight corner radii equal to 8.
        layout.setRadius(8);
        layout.setBgNormalPressedcolor(Color.BLUE);
        ShapeDrawable shape = (ShapeDrawable) layout.getBackground().getCurrent();
        assertEquals(Color.BLUE, shape.getPaint().getColor());
        // RoundRectShape keeps its radii in a private field with no getter, hence the reflection.
        Field radii = RoundRectShape.class.getDeclaredField("mOuterRadii");
        radii.setAccessible(true);
        assertArrayEquals(new float[]{8, 8, 8, 8, 8, 8, 8, 8}, (float[]) radii.get(shape.getShape()), 0);
    }

    /**
     * Empty bodies for the members Page declares, so a Page can be made and only what it inherits
     * is tested.
     */
    static class Page extends b {
        public void a() {}
        public void c() {}
        public RelativeLayout b() { return null; }
        public void a(View contentView) {}
    }

    /**
     * The xhdpi qualifier sets the display density to 2.0, the factor between the expected 10 and
     * 20.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void pageConvertsDpWithItsActivitysDensity() {
        Page page = new Page();
        assertEquals(10, page.a(10f));
        // The activity is built but not created.
        page.a(Robolectric.buildActivity(OfflineMapActivity.class).get());
        assertEquals(20, page.a(10f));
        assertTrue(page.d());
    }
}
