/*
 * Tests UtilityModule's image jobs under Robolectric, so that Bitmap, BitmapFactory and Base64 run
 * off a device. Each test builds solid-colour PNGs as Base64 and calls a module method directly
 * with a UtilityExample.Settled as its promise. It waits for the result, then decodes it and
 * checks the size and sample pixels with assertPixels. The expected values fix the module's
 * geometry: fitting the base into 512, the 512-square masks, the grid layouts, and rejection or a
 * false result for input that doesn't fit.
 */
package com.selvavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UtilityModuleTest {
    /**
     * JUnit builds one instance of this class per test method, so every test gets a fresh module.
     * The cast also checks that the package really hands out a UtilityModule.
     */
    private final UtilityModule module = (UtilityModule) UtilityExample.utilityModule();

    /**
     * PNG is lossless, so decoded pixels equal color exactly, which the exact comparisons in
     * assertPixels rely on.
     */
    private static String png(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
    }

    private static Bitmap decode(Object base64) {
        return decode(Base64.decode((String) base64, Base64.DEFAULT));
    }

    private static Bitmap decode(byte[] bytes) {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** Checks the bitmap's size, then each {x, y, color} triple against its pixels. */
    private static void assertPixels(Bitmap bitmap, int width, int height, int... expected) {
        // Width and height are compared as one string so that a failure shows both.
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
        for (int i = 0; i < expected.length; i += 3) {
            // Colours are compared as hex so that a failure prints ARGB, for example ffff0000 for
            // Color.RED, instead of a negative int.
            assertEquals("pixel at " + expected[i] + "," + expected[i + 1],
                    Integer.toHexString(expected[i + 2]), Integer.toHexString(bitmap.getPixel(expected[i], expected[i + 1])));
        }
    }

    /**
     * Builds one fixed scene: an 800x600 red base at (10, 20) and a 50x50 blue overlay at (100,
     * 100) on a 600x500 canvas. Only the two background flags vary.
     */
    private Bitmap saveFinalImage(boolean whiteBackground, boolean transparentBackground) throws Exception {
        UtilityExample.Settled promise = new UtilityExample.Settled();
        module.saveFinalImage(png(800, 600, Color.RED), new JavaOnlyMap(new JSONObject("{x: 10, y: 20}")),
                new JavaOnlyArray(new JSONArray().put(png(50, 50, Color.BLUE))),
                new JavaOnlyArray(new JSONArray("[{x: 100, y: 100}]")), 600, 500, whiteBackground, transparentBackground, promise);
        return decode(promise.await().value);
    }

    /**
     * The scale is 512 over the longer side, 800, which is 0.64. Outside the base the expected
     * colour is opaque black, ff000000, when neither flag is set. The overlay is not scaled: it
     * covers 100 to 149, so (151, 151) shows the red base again.
     */
    @Test
    public void saveFinalImageScalesTheBaseToFit512AndDrawsOverlaysAtTheirOffsets() throws Exception {
        // 800x600 becomes 512x384 at (10, 20): it ends before x 522 and y 404
        assertPixels(saveFinalImage(false, false), 600, 500,
                15, 25, Color.RED, 520, 400, Color.RED, 525, 30, Color.BLACK, 30, 410, Color.BLACK,
                100, 100, Color.BLUE, 149, 149, Color.BLUE, 151, 151, Color.RED);
    }

    /**
     * The point (590, 490) lies outside the base, so it shows the background. It is white with
     * whiteBackground alone and fully transparent (hex 0) once transparentBackground is also set,
     * while the base at (15, 25) stays red.
     */
    @Test
    public void saveFinalImageBackgroundIsWhiteOnRequestAndTransparentWins() throws Exception {
        assertPixels(saveFinalImage(true, false), 600, 500, 590, 490, Color.WHITE);
        assertPixels(saveFinalImage(true, true), 600, 500, 590, 490, Color.TRANSPARENT, 15, 25, Color.RED);
    }

    @Test
    public void eachImageJobRejectsDataThatDoesNotDecodeAndKeepsWorking() throws Exception {
        // The text is valid Base64 of bytes that are not an image, so the failure comes from
        // decoding the image, not from Base64.
        String notAnImage = Base64.encodeToString("not an image".getBytes(), Base64.DEFAULT);
        UtilityExample.Settled outpainting = new UtilityExample.Settled();
        module.createOutpaintingMask(notAnImage, outpainting);
        assertNotNull(outpainting.await().error);
        UtilityExample.Settled grid = new UtilityExample.Settled();
        // Two entries is a count that the grid otherwise accepts, so the rejection has to come
        // from the data.
        module.createGrid(new JavaOnlyArray(new JSONArray().put(notAnImage).put(notAnImage)), "unused.png", grid);
        assertNotNull(grid.await().error);
        UtilityExample.Settled finalImage = new UtilityExample.Settled();
        module.saveFinalImage(notAnImage, new JavaOnlyMap(new JSONObject("{x: 0, y: 0}")), new JavaOnlyArray(new JSONArray()),
                new JavaOnlyArray(new JSONArray()), 10, 10, false, false, finalImage);
        assertNotNull(finalImage.await().error);
        // the background thread survived the failure
        assertPixels(saveFinalImage(false, false), 600, 500, 15, 25, Color.RED);
    }

    /**
     * Only the left half, x 0 to 49, is painted green; the right half keeps the new bitmap's
     * initial pixels.
     */
    @Test
    public void createOutpaintingMaskIsWhiteWhereTheInputWasTransparent() throws Exception {
        Bitmap input = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 100; y++) for (int x = 0; x < 50; x++) input.setPixel(x, y, Color.GREEN);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        input.compress(Bitmap.CompressFormat.PNG, 100, stream);

        UtilityExample.Settled promise = new UtilityExample.Settled();
        module.createOutpaintingMask(Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT), promise);
        JavaOnlyMap result = (JavaOnlyMap) promise.await().value;
        // Both outputs are 512x512 although the input is 100x100. The mask is black at x 100, over
        // the painted half, and white at x 400, over the unpainted one; the image stays green
        // where the input was painted.
        assertPixels(decode(result.getString("mask")), 512, 512, 100, 256, Color.BLACK, 400, 256, Color.WHITE);
        assertPixels(decode(result.getString("image")), 512, 512, 100, 256, Color.GREEN);
    }

    /**
     * Every case draws on a 100x80 canvas. The touches string is a JSON list of lines, each with
     * eraseMode, strokeSize and pts.
     */
    private UtilityExample.Settled createInpaintingMask(String touches) throws Exception {
        UtilityExample.Settled promise = new UtilityExample.Settled();
        module.createInpaintingMask(100, 80, touches, promise);
        return promise.await();
    }

    @Test
    public void createInpaintingMaskPaintsStrokesWhiteAndEraseModeTurnsThemBlack() throws Exception {
        // A white stroke runs along y 40 from x 10 to 90, and an erasing stroke then runs from x
        // 60 to 80. So x 30 and x 50 stay white, x 70 turns black again, and (30, 20), 20 rows
        // from a 10-wide stroke, shows the black background.
        Object mask = createInpaintingMask("[{eraseMode: false, strokeSize: 10, pts: [{x: 10, y: 40}, {x: 50, y: 40}, {x: 90, y: 40}]},"
                + "{eraseMode: true, strokeSize: 10, pts: [{x: 60, y: 40}, {x: 80, y: 40}]}]").value;
        assertPixels(decode(mask), 100, 80, 30, 40, Color.WHITE, 50, 40, Color.WHITE, 30, 20, Color.BLACK, 70, 40, Color.BLACK);
    }

    @Test
    public void createInpaintingMaskRejectsALineWithoutPoints() throws Exception {
        // A line with an empty pts list makes the call reject rather than resolve a mask.
        assertNotNull(createInpaintingMask("[{eraseMode: false, strokeSize: 10, pts: []}]").error);
    }

    /**
     * Returns what the promise resolved with, true or false. The composed image is read back from
     * the file, not from the promise.
     */
    private Object createGrid(File file, int width, int height, int... colors) throws Exception {
        JSONArray images = new JSONArray();
        for (int color : colors) images.put(png(width, height, color));
        UtilityExample.Settled promise = new UtilityExample.Settled();
        module.createGrid(new JavaOnlyArray(images), file.getPath(), promise);
        return promise.await().value;
    }

    @Test
    public void createGridPlacesEachImageOfEachLayout() throws Exception {
        File file = File.createTempFile("grid", ".png");
        // Two 512 squares sit side by side in 1024x512, red left of x 512 and blue right of it.
        // Two 768x512 images stack into 768x1024, red above y 512.
        createGrid(file, 512, 512, Color.RED, Color.BLUE);
        assertPixels(decode(Files.readAllBytes(file.toPath())), 1024, 512, 500, 10, Color.RED, 520, 10, Color.BLUE);
        createGrid(file, 768, 512, Color.RED, Color.BLUE);
        assertPixels(decode(Files.readAllBytes(file.toPath())), 768, 1024, 10, 500, Color.RED, 10, 520, Color.BLUE);
        // four square images go row by row, four landscape ones column by column
        assertEquals(true, createGrid(file, 512, 512, Color.RED, Color.BLUE, Color.GREEN, Color.WHITE));
        assertPixels(decode(Files.readAllBytes(file.toPath())), 1024, 1024,
                10, 10, Color.RED, 520, 10, Color.BLUE, 10, 520, Color.GREEN, 520, 520, Color.WHITE);
        createGrid(file, 768, 512, Color.RED, Color.BLUE, Color.GREEN, Color.WHITE);
        // Four 768x512 images make 1536x1024, with blue under red and green to the right of red.
        assertPixels(decode(Files.readAllBytes(file.toPath())), 1536, 1024,
                10, 10, Color.RED, 10, 520, Color.BLUE, 780, 10, Color.GREEN, 780, 520, Color.WHITE);
    }

    @Test
    public void createGridResolvesFalseAndWritesNothingForAnotherCountOrSize() throws Exception {
        // The path does not exist beforehand, so exists() afterwards shows that nothing was
        // written. Three images, or two at 600x400, fit no layout and resolve false rather than
        // rejecting.
        File file = new File(File.createTempFile("grid", ".png").getPath() + ".missing");
        assertEquals(false, createGrid(file, 512, 512, Color.RED, Color.BLUE, Color.GREEN));
        assertEquals(false, createGrid(file, 600, 400, Color.RED, Color.BLUE));
        assertFalse(file.exists());
    }
}
