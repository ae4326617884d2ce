/*
 * A React Native native module that takes images as Base64 strings and returns composites,
 * black-and-white masks and tiled grids, reporting each result or error through the caller's
 * Promise. saveFinalImage and createInpaintingMask post their work to one background thread owned
 * by the instance. createOutpaintingMask and createGrid run directly on whatever thread invokes
 * them. The only state shared between calls is that handler thread and the lazily built CLEAR
 * transfer mode, which only createInpaintingMask touches, on that thread. invalidate ends the
 * thread, so no work should be posted afterwards.
 */
package com.selvavan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class UtilityModule extends ReactContextBaseJavaModule {

    private final String TAG = "UtilityModule";
    /**
     * Built on first use inside createInpaintingMask, which only runs on the handler thread, so no
     * locking is needed. It is then reused for erase strokes on devices older than Android Q.
     */
    private PorterDuffXfermode clearXfermode = null;

    private final File cacheDir;
    /**
     * Backed by a single looper thread, so posted jobs run one at a time in the order they were
     * posted. A slow composite delays any queued mask request.
     */
    private final Handler mHandler;

    /**
     * Each module instance starts its own thread here. invalidate is the only place that stops it.
     */
    UtilityModule(ReactApplicationContext reactContext) {
        super(reactContext);
        cacheDir = reactContext.getCacheDir();
        HandlerThread handlerThread = new HandlerThread("mBackgroundHandler");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
    }

    @Override
    public String getName() {
        // The React Native JavaScript side finds the module under this exact name, so renaming it
        // breaks every caller.
        return "UtilityModule";
    }

    @Override
    public void invalidate() {
        // The host is done with this instance (e.g. a bridge reload): let its thread end.
        mHandler.getLooper().quitSafely();
    }

    /**
     * Draws the base image scaled to fit 512x512 at imageOffset, then each overlay at its native
     * size in array order, so later overlays cover earlier ones. It resolves with the width x
     * height canvas as a Base64 PNG. overlaysOffsets is read by the same index as overlayImages,
     * so it needs at least as many entries.
     */
    @ReactMethod
    public void saveFinalImage(String image, ReadableMap imageOffset, ReadableArray overlayImages, ReadableArray overlaysOffsets, int width, int height, boolean whiteBackground, boolean transparentBackground, Promise promise) {
        mHandler.post(() -> {
            try {
                Bitmap finalBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas finalCanvas = new Canvas(finalBitmap);
                // Transparent takes precedence over white, and black is used when neither flag is
                // set.
                int background_color = Color.BLACK;
                if(transparentBackground) background_color = Color.TRANSPARENT;
                else if(whiteBackground) background_color = Color.WHITE;
                finalCanvas.drawColor(background_color);
                byte[] imageBuffer = Base64.decode(image, Base64.DEFAULT);
                Bitmap imageBitmap = BitmapFactory.decodeByteArray(imageBuffer, 0, imageBuffer.length);
                // Float division keeps the fraction. A 1024x768 image gives 1.333, while a 600x800
                // image gives 0.75.
                float imageAspectRatio = (float) imageBitmap.getWidth() / imageBitmap.getHeight();
                float boxAspectRatio = 512 / (float) 512;
                int scaledWidth;
                int scaledHeight;
                // Fit the base image into a 512x512 box, keeping its aspect ratio
                if (boxAspectRatio > imageAspectRatio) {
                    scaledWidth = (int) (512 * imageAspectRatio);
                    scaledHeight = 512;
                } else {
                    scaledWidth = 512;
                    scaledHeight = (int) (512 / imageAspectRatio);
                }
                Bitmap scaledImageBitmap = Bitmap.createScaledBitmap(imageBitmap, scaledWidth, scaledHeight, true);
                // The offset is in final-canvas pixels, and any part that falls outside the width
                // x height canvas is clipped. The scaled copy is recycled right after drawing
                // because the canvas has already copied its pixels.
                finalCanvas.drawBitmap(scaledImageBitmap, imageOffset.getInt("x"), imageOffset.getInt("y"), null);
                scaledImageBitmap.recycle();

                // Overlays are not scaled, so their decoded size sets how much of the canvas they
                // cover.
                for(int i = 0; i<overlayImages.size(); i++) {
                    byte[] overlayBuffer = Base64.decode(overlayImages.getString(i), Base64.DEFAULT);
                    Bitmap overlayBitmap = BitmapFactory.decodeByteArray(overlayBuffer, 0, overlayBuffer.length);
                    finalCanvas.drawBitmap(overlayBitmap, overlaysOffsets.getMap(i).getInt("x"), overlaysOffsets.getMap(i).getInt("y"), null);
                    overlayBitmap.recycle();
                }
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless and ignores the quality value. Base64.DEFAULT also inserts line
                // breaks into the returned string.
                finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                promise.resolve(Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT));
            } catch (Exception error) {
                Log.e(TAG, error.toString());
                promise.reject(error);
            }
        });
    }

    /**
     * Returns a map with "image" (the input stretched to 512x512) and "mask" (black where the
     * input has any non-zero pixel, white elsewhere), both as Base64 PNGs.
     */
    @ReactMethod
    public void createOutpaintingMask(String base64, Promise promise) {
        try {
            byte[] bytearray = Base64.decode(base64, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytearray, 0, bytearray.length);
            // Stretches to exactly 512x512 without keeping the aspect ratio, unlike
            // saveFinalImage.
            bitmap = Bitmap.createScaledBitmap(bitmap, 512, 512, true);
            // The copy is requested as mutable so setPixels can write into it.
            Bitmap mutableBitmap = bitmap.copy(bitmap.getConfig(), true);

            // Every non-transparent pixel becomes black; transparent areas end up white in the mask
            int[] pixels = new int[mutableBitmap.getHeight() * mutableBitmap.getWidth()];
            mutableBitmap.getPixels(pixels, 0, mutableBitmap.getWidth(), 0, 0, mutableBitmap.getWidth(), mutableBitmap.getHeight());
            for(int i = 0; i<pixels.length; i++) {
                if(pixels[i] != Color.TRANSPARENT) pixels[i] = Color.BLACK;
            }
            mutableBitmap.setPixels(pixels, 0, mutableBitmap.getWidth(), 0, 0, mutableBitmap.getWidth(), mutableBitmap.getHeight());

            Bitmap finalCanvasImage = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(finalCanvasImage);
            // Painting white first matters: pixels still equal to 0 are fully transparent, so the
            // white shows through them, and that gives the mask its white areas.
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(mutableBitmap, 0, 0, null);
            // RGB_565 has no alpha channel, so the mask is stored fully opaque.
            Bitmap maskBitmap = finalCanvasImage.copy(Bitmap.Config.RGB_565, false);
            ByteArrayOutputStream maskStream = new ByteArrayOutputStream();
            maskBitmap.compress(Bitmap.CompressFormat.PNG, 100, maskStream);
            byte[] mask = maskStream.toByteArray();

            ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
            Bitmap imageBitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
            imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, imageStream);
            byte[] image = imageStream.toByteArray();

            // Closing a ByteArrayOutputStream only follows the stream contract. The bytes were
            // already taken with toByteArray.
            try {
                maskStream.close();
                imageStream.close();
            } catch (IOException e ) {
                e.printStackTrace();
            }

            WritableMap finalMap = Arguments.createMap();
            finalMap.putString("image", Base64.encodeToString(image, Base64.DEFAULT));
            finalMap.putString("mask", Base64.encodeToString(mask, Base64.DEFAULT));
            imageBitmap.recycle();
            maskBitmap.recycle();
            promise.resolve(finalMap);
        } catch (Exception error) {
            Log.e(TAG, error.toString());
            promise.reject(error);
        }
    }

    /**
     * Rasterises touch strokes into a width x height mask. Draw strokes paint white and erase
     * strokes clear back to black. It resolves with a Base64 PNG. touches is a JSON array of
     * objects with eraseMode, strokeSize and pts, a list of {x, y}, and strokes are applied in
     * array order.
     */
    @ReactMethod
    public void createInpaintingMask(int width, int height, String touches, Promise promise) {
        mHandler.post(() -> {
            if(clearXfermode == null) clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
            // A new bitmap starts with all bits zero, which in RGB_565 is black. That is why
            // undrawn areas and erased areas read as black.
            Bitmap finalCanvasImage = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(finalCanvasImage);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.WHITE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStyle(Paint.Style.STROKE);

            try {
                JSONArray touchesArray = new JSONArray(touches);
                for (int i = 0; i < touchesArray.length(); i++) {
                    JSONObject lineObject = touchesArray.getJSONObject(i);
                    boolean isEraseMode = lineObject.getBoolean("eraseMode");
                    int strokeSize = lineObject.getInt("strokeSize");
                    JSONArray pointsArray = lineObject.getJSONArray("pts");
                    // The same Paint is reused for every stroke, so the width and the blend mode
                    // must be reset each iteration. Otherwise an erase stroke would leak into the
                    // next draw stroke.
                    paint.setStrokeWidth(strokeSize);
                    // setBlendMode exists only from API 29 (Q). Older devices get the same CLEAR
                    // effect through the Xfermode.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (isEraseMode) {
                            paint.setBlendMode(BlendMode.CLEAR);
                        } else {
                            paint.setBlendMode(null);
                        }
                    } else {
                        if (isEraseMode) {
                            paint.setXfermode(clearXfermode);
                        } else {
                            paint.setXfermode(null);
                        }
                    }

                    Path path = new Path();
                    // An empty pts array throws here. The whole mask is then rejected, not just
                    // the one stroke.
                    path.moveTo((float) pointsArray.getJSONObject(0).getDouble("x"), (float) pointsArray.getJSONObject(0).getDouble("y"));
                    // The control point is the previous point, which is also the current pen
                    // position, so each quadTo draws a straight segment. For example, (0,0)
                    // followed by (10,5) gives a straight line to (10,5), and the round joins
                    // smooth the corners.
                    for (int j = 1; j < pointsArray.length(); j++) {
                        float endX = (float) pointsArray.getJSONObject(j).getDouble("x");
                        float endY = (float) pointsArray.getJSONObject(j).getDouble("y");
                        JSONObject previousPoint = pointsArray.getJSONObject(j - 1);
                        float controlX = (float) previousPoint.getDouble("x");
                        float controlY = (float) previousPoint.getDouble("y");
                        path.quadTo(controlX, controlY, endX, endY);
                    }
                    canvas.drawPath(path, paint);
                }
            } catch (Exception error) {
                Log.e(TAG, error.toString());
                promise.reject(error);
                return;
            }
            try (ByteArrayOutputStream maskStream = new ByteArrayOutputStream()) {
                finalCanvasImage.compress(Bitmap.CompressFormat.PNG, 100, maskStream);
                String mask = Base64.encodeToString(maskStream.toByteArray(), Base64.DEFAULT);
                maskStream.close();
                finalCanvasImage.recycle();
                promise.resolve(mask);
            } catch (IOException error) {
                Log.e(TAG, error.toString());
                promise.reject(error);
            }
        });
    }

    /**
     * Tiles two or four Base64 images into one PNG written to path. It resolves true when the file
     * is written, and false for any other count, any first-image size other than 512x512, 512x768
     * or 768x512, or a write IOException. Other exceptions reject.
     */
    @ReactMethod
    public void createGrid(ReadableArray imagesReadable, String path, Promise promise) {
        try {
            int imagesCount = imagesReadable.size();
            Bitmap bitmap1;
            Bitmap bitmap2;
            Bitmap bitmap3;
            Bitmap bitmap4;
            int width;
            int height;
            if (imagesCount == 2) {
                byte[] imageBuffer1 = Base64.decode(imagesReadable.getString(0), Base64.DEFAULT);
                bitmap1 = BitmapFactory.decodeByteArray(imageBuffer1, 0, imageBuffer1.length);
                byte[] imageBuffer2 = Base64.decode(imagesReadable.getString(1), Base64.DEFAULT);
                bitmap2 = BitmapFactory.decodeByteArray(imageBuffer2, 0, imageBuffer2.length);
                // Only the first image's size is checked. The other images are drawn at offsets
                // derived from it, so a bigger image overlaps its neighbour and a smaller one
                // leaves a gap.
                width = bitmap1.getWidth();
                height = bitmap1.getHeight();
                // Square and portrait pairs go side by side: two 512x768 images give 1024x768.
                // Landscape pairs stack vertically: two 768x512 images give 768x1024.
                if ((width == 512 && height == 512) || (width == 512 && height == 768)) {
                    // The two-image grid uses RGB_565, which drops alpha. The four-image grids use
                    // ARGB_8888.
                    Bitmap img = Bitmap.createBitmap(width * 2, height, Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(img);
                    canvas.drawBitmap(bitmap1, 0, 0, null);
                    canvas.drawBitmap(bitmap2, width, 0, null);
                    try(FileOutputStream out = new FileOutputStream(path)) {
                        img.compress(Bitmap.CompressFormat.PNG, 100, out);
                        promise.resolve(true);
                        return;
                    } catch (IOException e) {
                        // After logging, control falls out of the branch to resolve(false), so the
                        // JavaScript side sees false rather than an error.
                        e.printStackTrace();
                    }
                } else if (width == 768 && height == 512) {
                    Bitmap img = Bitmap.createBitmap(width, height * 2, Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(img);
                    canvas.drawBitmap(bitmap1, 0, 0, null);
                    canvas.drawBitmap(bitmap2, 0, height, null);
                    try(FileOutputStream out = new FileOutputStream(path)) {
                        img.compress(Bitmap.CompressFormat.PNG, 100, out);
                        promise.resolve(true);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else if (imagesCount == 4) {
                byte[] imageBuffer1 = Base64.decode(imagesReadable.getString(0), Base64.DEFAULT);
                bitmap1 = BitmapFactory.decodeByteArray(imageBuffer1, 0, imageBuffer1.length);
                byte[] imageBuffer2 = Base64.decode(imagesReadable.getString(1), Base64.DEFAULT);
                bitmap2 = BitmapFactory.decodeByteArray(imageBuffer2, 0, imageBuffer2.length);
                byte[] imageBuffer3 = Base64.decode(imagesReadable.getString(2), Base64.DEFAULT);
                bitmap3 = BitmapFactory.decodeByteArray(imageBuffer3, 0, imageBuffer3.length);
                byte[] imageBuffer4 = Base64.decode(imagesReadable.getString(3), Base64.DEFAULT);
                bitmap4 = BitmapFactory.decodeByteArray(imageBuffer4, 0, imageBuffer4.length);
                width = bitmap1.getWidth();
                height = bitmap1.getHeight();
                if ((width == 512 && height == 512) || (width == 512 && height == 768)) {
                    // Portrait and square images fill the 2x2 grid row by row: 1 top-left, 2
                    // top-right, 3 bottom-left, 4 bottom-right. Four 512x512 images give a
                    // 1024x1024 grid.
                    Bitmap img = Bitmap.createBitmap(width * 2, height * 2, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(img);
                    canvas.drawBitmap(bitmap1, 0, 0, null);
                    canvas.drawBitmap(bitmap2, width, 0, null);
                    canvas.drawBitmap(bitmap3, 0, height, null);
                    canvas.drawBitmap(bitmap4, width, height, null);
                    try(FileOutputStream out = new FileOutputStream(path)) {
                        img.compress(Bitmap.CompressFormat.PNG, 100, out);
                        promise.resolve(true);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (width == 768 && height == 512) {
                    // Landscape images fill column by column: 2 sits under 1, and 3 and 4 form the
                    // right column. Four 768x512 images give 1536x1024.
                    Bitmap img = Bitmap.createBitmap(width * 2, height * 2, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(img);
                    canvas.drawBitmap(bitmap1, 0, 0, null);
                    canvas.drawBitmap(bitmap2, 0, height, null);
                    canvas.drawBitmap(bitmap3, width, 0, null);
                    canvas.drawBitmap(bitmap4, width, height, null);
                    try(FileOutputStream out = new FileOutputStream(path)) {
                        img.compress(Bitmap.CompressFormat.PNG, 100, out);
                        promise.resolve(true);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reached for unsupported counts or sizes and after a caught write failure. Successful
            // writes return before this line.
            promise.resolve(false);
        } catch (Exception error) {
            Log.e(TAG, error.toString());
            promise.reject(error);
        }
    }
}
