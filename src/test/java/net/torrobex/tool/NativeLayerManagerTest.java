/*
 * Drives NativeLayerManager against a real container inside a Robolectric activity and checks the
 * views, layout params, bitmaps and stored data it leaves behind. Each test adds layers as base64
 * PNGs built by png and then waits for them. Decoding completes asynchronously, so awaitChildren
 * or await poll the main looper until the expected state appears. A plain idle suffices for calls
 * that only post view changes. Lengths passed to the manager are checked doubled in pixels under
 * the xhdpi qualifier.
 */
package net.torrobex.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode makes PNG compression and decoding real, so bitmap widths and recycling can
 * be asserted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeLayerManagerTest {

    /**
     * Both are rebuilt by setUp before every test, so no layer state carries over between tests.
     */
    private NativeLayerContainerView container;
    private NativeLayerManager manager;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new NativeLayerContainerView(activity);
        // Attaching the container as content view gives the manager's ImageViews a live parent and
        // layout.
        activity.setContentView(container);
        manager = new NativeLayerManager(container);
    }

    /** A PNG of the given size as bare base64. */
    private static String png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The bitmap is blank, so only its dimensions tell layers apart in the assertions below.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** Runs the tasks posted to the main looper so far. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most two seconds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 10 ms give the two-second bound. A timeout returns silently, leaving the
        // caller's own assertion to fail.
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
    }

    private void awaitChildren(int count) throws InterruptedException {
        await(() -> container.getChildCount() == count);
        // Repeated so that a timed-out wait fails with the actual child count.
        assertEquals(count, container.getChildCount());
    }

    private ImageView child(int index) {
        return (ImageView) container.getChildAt(index);
    }

    private static Bitmap bitmapOf(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void addedLayerIsPlacedInPixels() throws Exception {
        manager.addLayer("a", png(4, 3));
        awaitChildren(1);
        // At xhdpi each length doubles, so 10, 20, 30, 40 become margins 20, 40 and size 60 by 80,
        // while rotation and alpha pass through unchanged.
        manager.updateLayerPosition("a", 10, 20, 30, 40, 45, 0.5f);
        idle();

        ImageView view = child(0);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertFalse(view.isClickable());
        assertEquals(ImageView.ScaleType.FIT_XY, view.getScaleType());
        assertEquals(20, lp.leftMargin);
        assertEquals(40, lp.topMargin);
        assertEquals(60, lp.width);
        assertEquals(80, lp.height);
        assertEquals(45f, view.getRotation(), 0f);
        assertEquals(0.5f, view.getAlpha(), 0f);
    }

    @Test
    public void addDecodesBothFormsReplacesSameIdSamplesLargeAndDropsUndecodable() throws Exception {
        manager.addLayer("uri", "data:image/png;base64," + png(5, 5));
        manager.addLayer("bare", png(6, 6));
        awaitChildren(2);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child(0).getLayoutParams();
        // A layer that has never been positioned has zero width and height.
        assertEquals(0, lp.width);
        assertEquals(0, lp.height);

        manager.removeLayer("uri");
        // Re-adding "bare" replaces the existing view rather than adding one. The 8000-pixel-wide
        // image is expected back at 4000, halved.
        manager.addLayer("bare", png(8000, 2));
        // Waits until the 6-pixel bitmap has been swapped out, not merely until one child remains.
        await(() -> container.getChildCount() == 1 && bitmapOf(child(0)).getWidth() != 6);
        assertEquals(1, container.getChildCount());
        assertEquals(4000, bitmapOf(child(0)).getWidth());

        manager.clearAll();
        manager.addLayer("bad", "not an image");
        // Always runs the full two seconds so an undecodable string has every chance to produce a
        // view before the count is checked.
        await(() -> false);
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void positionBeforeDecodeIsKeptUnknownIdDroppedZeroSizeIgnored() throws Exception {
        // The first call loads the update's class, so the next one is posted before a decode
        // of this size can end.
        manager.updateLayerPosition("unknown", 9, 9, 9, 9, 9, 0);
        manager.addLayer("a", png(1000, 1000));
        manager.updateLayerPosition("a", 1, 2, 3, 4, 0, 1);
        awaitChildren(1);
        // A zero width and height make the whole update ignored, including the 90-degree rotation
        // and 0.1 alpha. The asserted values are the earlier 1, 2, 3, 4 update, doubled.
        manager.updateLayerPosition("a", 5, 5, 0, 0, 90, 0.1f);
        idle();

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child(0).getLayoutParams();
        assertEquals(2, lp.leftMargin);
        assertEquals(4, lp.topMargin);
        assertEquals(6, lp.width);
        assertEquals(8, lp.height);
        assertEquals(0f, child(0).getRotation(), 0f);
        assertEquals(1f, child(0).getAlpha(), 0f);
    }

    @Test
    public void removeTakesViewOutAndRecyclesBitmapAndDiscardsRunningDecode() throws Exception {
        manager.addLayer("a", png(4, 4));
        manager.addLayer("b", png(5, 5));
        awaitChildren(2);
        // The two decodes may finish in either order, so layer "a" is found by its 4-pixel width.
        ImageView a = bitmapOf(child(0)).getWidth() == 4 ? child(0) : child(1);

        manager.removeLayer("a");
        manager.addLayer("c", png(1000, 1000));
        // Removing "c" while its large decode is still running must keep that decode's result from
        // ever being added.
        manager.removeLayer("c");
        await(() -> false);

        assertEquals(1, container.getChildCount());
        assertEquals(5, bitmapOf(child(0)).getWidth());
        assertTrue(bitmapOf(a).isRecycled());
    }

    @Test
    public void visibilityIsVisibleOrGone() throws Exception {
        manager.addLayer("a", png(4, 4));
        awaitChildren(1);
        manager.setLayerVisibility("a", false);
        idle();
        // Hiding uses GONE, not INVISIBLE.
        assertEquals(View.GONE, child(0).getVisibility());
        manager.setLayerVisibility("a", true);
        idle();
        assertEquals(View.VISIBLE, child(0).getVisibility());
    }

    @Test
    public void zOrderFollowsArrayAndBadJsonChangesNothing() throws Exception {
        manager.addLayer("a", png(1, 1));
        manager.addLayer("b", png(2, 2));
        manager.addLayer("c", png(3, 3));
        awaitChildren(3);

        // The first id ends up at child index 0, the bottom, giving widths 3, 1, 2. The truncated
        // JSON that follows must leave that order intact.
        manager.setLayerZOrder("[\"c\",\"a\",\"b\"]");
        manager.setLayerZOrder("[\"a\",");
        idle();

        assertEquals(3, bitmapOf(child(0)).getWidth());
        assertEquals(1, bitmapOf(child(1)).getWidth());
        assertEquals(2, bitmapOf(child(2)).getWidth());

        // An unknown id ahead of known ones must not push an index past the child count.
        manager.setLayerZOrder("[\"x\",\"b\",\"a\",\"c\"]");
        // With "x" ignored, the order becomes b, a, c, which the widths 2, 1, 3 confirm.
        idle();
        assertEquals(3, container.getChildCount());
        assertEquals(2, bitmapOf(child(0)).getWidth());
        assertEquals(1, bitmapOf(child(1)).getWidth());
        assertEquals(3, bitmapOf(child(2)).getWidth());
    }

    @Test
    public void imageDataIsReadBackAsGivenOrNull() throws Exception {
        String data = "data:image/png;base64," + png(4, 4);
        manager.addLayer("a", data);
        // Only idle is run, not a decode wait, so the string is expected to be stored at add time
        // and returned exactly as given, prefix included.
        idle();
        assertEquals(data, manager.getLayerImageData("a"));
        assertNull(manager.getLayerImageData("unknown"));
    }

    @Test
    public void updateImageKeepsLayoutRecyclesOldAndStoresNewData() throws Exception {
        manager.addLayer("a", png(4, 4));
        awaitChildren(1);
        // The width of 10 becomes 20 pixels, and swapping the image must keep that layout.
        manager.updateLayerPosition("a", 1, 1, 10, 10, 0, 1);
        ImageView view = child(0);
        Bitmap old = bitmapOf(view);

        String data = png(7, 7);
        manager.updateLayerImage("a", data);
        await(() -> bitmapOf(view).getWidth() == 7);

        assertEquals(7, bitmapOf(view).getWidth());
        assertTrue(old.isRecycled());
        assertEquals(20, view.getLayoutParams().width);
        assertEquals(data, manager.getLayerImageData("a"));

        // A replacement image goes through the same halving as addLayer, so an 8000-pixel width is
        // read back as 4000.
        manager.updateLayerImage("a", png(8000, 2));
        await(() -> bitmapOf(view).getWidth() != 7);
        assertEquals(4000, bitmapOf(view).getWidth());
    }

    @Test
    public void clearAllRemovesEveryLayer() throws Exception {
        manager.addLayer("a", png(4, 4));
        manager.addLayer("b", png(5, 5));
        awaitChildren(2);
        manager.clearAll();
        idle();
        assertEquals(0, container.getChildCount());
        // clearAll drops the stored image strings as well as the views.
        assertNull(manager.getLayerImageData("a"));
        assertNull(manager.getLayerImageData("b"));
    }
}
