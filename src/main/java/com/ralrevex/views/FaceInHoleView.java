package com.ralrevex.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.ralrevex.Utils;

import java.io.IOException;
import java.util.ArrayList;

import org.metalev.multitouch.controller.MultiTouchController;
import org.metalev.multitouch.controller.MultiTouchController.MultiTouchObjectCanvas;
import org.metalev.multitouch.controller.MultiTouchController.PointInfo;
import org.metalev.multitouch.controller.MultiTouchController.PositionAndScale;

/**
 * Photo editor
 *   - can change photo brightness
 *   - can move, scale and rotate the photo
 * A fixed face-in-hole image is drawn over the photo, with the intent
 * that the user will move and scale the photo to fit into the hole
 */
public class FaceInHoleView extends View implements MultiTouchObjectCanvas<FaceInHoleView.Img> {
    private ArrayList<Img> mImages = new ArrayList<Img>();
    private Context context;

    // Template with the hole, drawn over the photo; the user moves and scales the photo (mImages)
    // to fit the hole
    private Img faceInHole;
    // Size in screen pixels of the scaled face-in-hole image
    private Point faceInHoleScale;

    // Image drawn beneath the photo
    private Img cake;
    private Point cakeScale;
    private Img effect;

    /**
     * The view itself provides the callbacks the controller uses to find, read and move images.
     */
    private MultiTouchController<Img> multiTouchController = new MultiTouchController<Img>(this);

    // pointer locations
    private PointInfo currTouchPoint = new PointInfo();

    // use UI mode flags to switch between two experimental UIs
    private final static int UI_MODE_ROTATE = 1;
    private final static int UI_MODE_ANISOTROPIC_SCALE = 2;
    /**
     * Rotate mode is the default: uniform scale plus rotation.
     */
    private int mUIMode = UI_MODE_ROTATE;

    // Color brightness of the image
    private float brightness = 1.0F;
    // Color for the empty space above and below the face-in-hole
    private Paint blackPaint = new Paint();

    // True if the photo is blended with the mask elsewhere, so the view neither aligns
    // the photo to the face rectangle nor lets the user move it
    // False if the photo will lie on top of the mask, without any blending
    private boolean algBlend = false;

    public FaceInHoleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setBackgroundColor(Color.BLACK);

        blackPaint.setColor(Color.rgb(0, 0, 0));
        blackPaint.setStyle(Paint.Style.FILL);
        blackPaint.setAntiAlias(false);
        blackPaint.setDither(true);
    }

    public boolean isAlgBlend() {
        return algBlend;
    }

    public void setAlgBlend(boolean algBlend) {
        this.algBlend = algBlend;
    }

    public void unloadAll() {
        // Unload all the Img() objects in mImages, then clear the array
        for (int i = 0; i < mImages.size(); i++) {
            mImages.get(i).unload();
        }
        mImages.clear();
        if (faceInHole != null) {
            faceInHole.unload();
            faceInHole = null;
        }
        addCake(null);
        addEffect(null);
    }

    /**
     * Add a photo/resource to blend into the template.
     */
    public void addPhoto(String path, double[] faceRectangle) {
        // First unload any photos we had.
        for (int i = 0; i < mImages.size(); i++) {
            mImages.get(i).unload();
        }
        mImages.clear();
        Img newImg = new Img(context);

        // When blending, the face rectangle is not used to position the photo
        if (algBlend) {
            newImg.load(path, 255, null,
                    getWidth(), getHeight(), null);
        } else {
            newImg.load(path, 255, faceRectangle,
                    getWidth(), getHeight(), faceInHoleScale);
        }
        mImages.add(newImg);
        invalidate();
    }

    public Img getPhoto() {
        // Throws if no photo has been added.
        return mImages.get(0);
    }

    public Img getFaceInHole() {
        return faceInHole;
    }

    public void addFaceInHole(String resource) {
        if (faceInHole != null) {
            faceInHole.unload();
            faceInHole = null;
        }
        faceInHole = new Img(context);

        faceInHoleScale = faceInHole.load(resource, 255, null,
                getWidth(), getHeight(), null);
        invalidate();
    }

    public Img getCake() {
        return cake;
    }

    public void addCake(String resource) {
        if (cake != null) {
            cake.unload();
            cake = null;
        }
        // A null path only clears the current cake.
        if (resource != null) {
            cake = new Img(context);
            cakeScale = cake.load(resource, 255, null,
                    getWidth(), getHeight(), null);
        }
        invalidate();
    }

    public Img getEffect() {
        return effect;
    }

    public void addEffect(String path) {
        if (this.effect != null) {
            this.effect.unload();
            this.effect = null;
        }
        // A null path only clears the current effect.
        if (path != null) {
            Img effect = new Img(context);
            this.effect = effect;
            effect.load(path, 255, null,
                    getWidth(), getHeight(), null);
            invalidate();
        }
    }

    public void setBrightness(float value) {
        brightness = value;
        invalidate();
    }

    /**
     * Contains information about a display image
     *
     */
    public class Img {
        // Drawable for the image
        private Drawable drawable;
        private Context context;

        private double centerX, centerY; // position of the center of the image
        private double scaleX, scaleY; // scale factors
        private double angle; // rotation angle
        private double minX, maxX, minY, maxY;
        double srcWidth, srcHeight;// width and height before scaling, with rotation

        // Drawable's width and height
        private int width, height;
        private int displayWidth;
        private int displayHeight;

        public Img(Context context) {
            this.context = context;
        }

        public Point load(String path, int alpha, double[] faceRect,
                          int displayWidth, int displayHeight, Point faceInHoleScale) {
            this.displayWidth = displayWidth;
            this.displayHeight = displayHeight;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // With inJustDecodeBounds set, only the dimensions are read and no pixels are decoded.
            BitmapFactory.decodeFile(path, options); // Read dimensions only without decoding
            // The dimensions of the source are in options.outWidth and options.outHeight
            srcHeight = options.outHeight;
            srcWidth = options.outWidth;
            Uri uri = Uri.parse(path);
            String filePath = uri.getPath();
            // We have the filePath
            // I can examine the EXIF header
            int exifDegrees = 0;
            try {
                ExifInterface exif = new ExifInterface(filePath);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                exifDegrees = Utils.exifToDegrees(orientation);
                // Switch width and height since the image orientation is rotated 90 degrees
                if (exifDegrees == 270 ||
                    exifDegrees == 90 ||
                    exifDegrees == -90 ||
                    exifDegrees == -270) {
                    srcWidth = options.outHeight;
                    srcHeight = options.outWidth;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            float sc;

            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options); // Load the bitmap
            // The drawable is built from the rotated bitmap, so its intrinsic width and height
            // already follow the EXIF orientation.
            bitmap = Utils.rotateBitmap(bitmap, exifDegrees);

            drawable = new BitmapDrawable(context.getResources(), bitmap);
            drawable.setAlpha(alpha);
            width = drawable.getIntrinsicWidth();
            height = drawable.getIntrinsicHeight();

            // If the rectangle is null
            // Then we just scale and position the photo within the view
            float centerX, centerY;
            if (faceRect == null) {
                // This scale fits the whole image inside the view. A 4000x3000 bitmap in a
                // 1080x1920 view gives min(0.27, 0.64) = 0.27, so the image is drawn 1080x810. The
                // view must already be laid out, or getWidth() and getHeight() are 0 and the scale
                // is 0.
                sc = Math.min((float) (this.displayWidth / (width * 1.0)), (float) (this.displayHeight / (height * 1.0)));
                centerX = (float)(this.displayWidth * 0.5);
                centerY = (float)(this.displayHeight * 0.5);
                Log.d("FaceInHole", "sc = " + sc);
            // The face rectangle gives
            // - the width of the face, used for the scale
            // - the position of the center of the face (X, Y) within the photo
            } else {
                double minX = faceRect[0];
                double minY = faceRect[1];
                double maxX = faceRect[2];
                double maxY = faceRect[3];
                Log.d("FaceInHole", "minX = " + minX + " minY = " + minY + " maxX = " + maxX + " maxY = " + maxY);
                // Translate the center of the face rectangle into screen coordinates
                centerX = (float)((maxX + minX) / 2d * faceInHoleScale.x) + ((this.displayWidth - faceInHoleScale.x)/2);
                centerY = (float)((maxY + minY) / 2d * faceInHoleScale.y) + ((this.displayHeight - faceInHoleScale.y)/2);
                Log.d("FaceInHole", "holeScale.x = " + faceInHoleScale.x + " holeScale.y = " + faceInHoleScale.y);
                // Base our scale ratio on how we could fit the whole photo onscreen,
                // times the width of the face rectangle
                sc = Math.min((float) (this.displayWidth / (width * 1.0)), (float) (this.displayHeight / (height * 1.0)));
                // The scale shrinks by the rectangle's fractional width. A fit scale of 0.27 and a
                // width of 0.3 give 0.081.
                sc = (float) (sc * (maxX - minX));
            }
            // The angle always starts at 0 after a load.
            setPos(centerX, centerY, sc, sc, 0.0);
            // Return the width and height in screen pixels of the image...
            // The total image (even outside the hole)
            return new Point((int)(width * (double) sc), (int)(height * (double) sc));
        }

        public void unload() {
            // Unloading twice is harmless: the second call returns here.
            if (drawable == null) {
                return; // Already unloaded!
            }
            BitmapDrawable bd = (BitmapDrawable) drawable;
            if (bd != null) {
                Bitmap b = bd.getBitmap();
                if (b != null && !b.isRecycled()) {
                    // The bitmap is recycled to free its memory. draw() skips recycled bitmaps.
                    b.recycle();
                }
            }
            drawable = null;
        }

        public boolean setPos(PositionAndScale newImgPosAndScale) {
            double newScaleX, newScaleY;
            double newAngle;
            newAngle = newImgPosAndScale.getAngle();
            // A gesture that reaches scale 4.0 is refused, so the stored position stays as it was.
            if (newImgPosAndScale.getScale() < 4.0f) {
                newScaleX = (mUIMode & UI_MODE_ANISOTROPIC_SCALE )!= 0
                        ? newImgPosAndScale.getScaleX() : newImgPosAndScale.getScale();
                newScaleY = (mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0
                        ? newImgPosAndScale.getScaleY() : newImgPosAndScale.getScale();
                return setPos(newImgPosAndScale.getXOff(), newImgPosAndScale.getYOff(),
                        newScaleX, newScaleY, newAngle);
            }

            return false;
        }

        private boolean setPos(double centerX, double centerY, double scaleX, double scaleY,
                              double angle) {
            double thisWidth = (width / 2 * scaleX);
            double thisHeight = (height / 2 * scaleY);
            double newMinX = centerX - thisWidth, newMinY = centerY - thisHeight;
            double newMaxX = centerX + thisWidth, newMaxY = centerY + thisHeight;

            // A move is refused only when the image would lie wholly outside the view. Partial
            // overlap, or touching an edge, is accepted.
            if (newMinX > this.displayWidth
                    || newMaxX < 0
                    || newMinY > this.displayHeight
                    || newMaxY < 0) {
                return false;
            }

            // Fields change only after the bounds check passes, so a refused move leaves the old
            // state intact.
            this.centerX = centerX;
            this.centerY = centerY;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.angle = angle;
            this.minX = newMinX;
            this.minY = newMinY;
            this.maxX = newMaxX;
            this.maxY = newMaxY;
            return true;
        }

        public boolean containsPoint(float x, float y) {
            // Just check if this point falls in my bounding rectangle
            return x >= minX && x <= maxX && y >= minY && y <= maxY;
        }

        public void drawMultiply(Canvas canvas, Drawable effectDrawable, Rect effectRect) {
            canvas.save();
            double midPtX = (maxX + minX) / 2, midPtY = (maxY + minY) / 2;
            drawable.setBounds((int) minX, (int) minY, (int) maxX, (int) maxY);

            canvas.translate((float) midPtX, (float) midPtY); // Set the canvas origin to the image center
            // angle is kept in radians, while Canvas.rotate takes degrees.
            canvas.rotate((float) (angle * 180 / Math.PI)); // Rotate the canvas
            canvas.translate((float) -midPtX, (float) -midPtY); // Move the canvas origin back to the left top corner
            Paint photoPaint = new Paint();
            Paint paintEffect = new Paint();
            Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
            // OVERLAY blends the photo with whatever is already on the canvas, such as the cake.
            photoPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));

            ColorMatrix cm = new ColorMatrix();
            // This scales the RGB channels only and leaves alpha alone. A brightness of 1.0 leaves
            // colours unchanged.
            cm.setScale(brightness, brightness, brightness, 1f);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
            photoPaint.setColorFilter(filter);

            canvas.drawBitmap(bitmap, null, new Rect((int)minX, (int)minY, (int)maxX, (int)maxY), photoPaint);
            canvas.restore();

            bitmap = ((BitmapDrawable)effectDrawable).getBitmap();
            // The effect is drawn after restore(), so it is not rotated and covers its own
            // rectangle. MULTIPLY darkens the photo beneath it.
            paintEffect.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
            //  * Result = SRC * DST
            canvas.drawBitmap(bitmap, null, effectRect, paintEffect);
        }

        // Draw the image on the canvas after applying the transformation
        public void draw(Canvas canvas, boolean applyBrightness, int alpha) {
            canvas.save();
            double midPtX = (maxX + minX) / 2, midPtY = (maxY + minY) / 2;
            drawable.setBounds((int) minX, (int) minY, (int) maxX, (int) maxY);

            if (applyBrightness) {
                ColorMatrix cm = new ColorMatrix();
                cm.setScale(brightness, brightness, brightness, 1f);

                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
                // The filter stays on the drawable after this call, so later draws with
                // applyBrightness false still use the last filter set.
                drawable.setColorFilter(filter);
            }
            // This should control the transparency
            drawable.setAlpha(alpha);
            canvas.translate((float) midPtX, (float) midPtY); // Set the canvas origin to the image center
            canvas.rotate((float) (angle * 180 / Math.PI)); // Rotate the canvas
            canvas.translate((float) -midPtX, (float) -midPtY); // Move the canvas origin back to the left top corner
            Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
            // Don't bother drawing if bitmap is already recycled!
            if (bitmap != null && !bitmap.isRecycled()) {
                drawable.draw(canvas); // Finally draw the drawable
            }
            // Undo the translate and rotate
            canvas.restore();
        }

        //Adjust Hue
        //hue - The amount to change the color hue by, in degrees (clamped to -180..180).
        //matrix - Matrix used to store color transformations.
        public void adjustHue(ColorMatrix matrix, float hue){
            // The hue is clamped to -180..180 degrees, then converted to radians. For example, 90
            // becomes pi/2. A hue of zero returns early and leaves the matrix unchanged.
            hue = cleanValue(hue, 180f) / 180f * (float) Math.PI;
            double c = hue;

            if (c == 0){
                return;
            }
            float cosVal = (float) Math.cos(c);
            float sinVal = (float) Math.sin(c);
            // Luminance weights for red, green and blue. The hue rotation keeps the luminance they
            // define.
            float lumR = 0.213f;
            float lumG = 0.715f;
            float lumB = 0.072f;

            float[] mat = new float[] {
                    lumR + cosVal * (1 - lumR) + sinVal * (-lumR), lumG + cosVal * (-lumG) + sinVal * (-lumG), lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0,
                    lumR + cosVal * (-lumR) + sinVal * (0.143f), lumG + cosVal * (1 - lumG) + sinVal * (0.140f), lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0,
                    lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)), lumG + cosVal * (-lumG) + sinVal * (lumG), lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0,
                    0, 0, 0, 1f, 0,
                    0, 0, 0, 0, 1f };
            // postConcat applies this rotation after any transformation already in matrix.
            matrix.postConcat(new ColorMatrix(mat));
        }

        //Clean Value
        private float cleanValue(float p_val, float p_limit) {
            return Math.min(p_limit, Math.max(-p_limit, p_val));
        }

        public Drawable getDrawable() {
            return drawable;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public double getScaledWidth() {
            return width * scaleX;
        }

        public double getScaledHeight() {
            return height * scaleY;
        }

        public double getCenterX() {
            return centerX;
        }

        public double getCenterY() {
            return centerY;
        }

        public double getScaleX() {
            return scaleX;
        }

        public double getScaleY() {
            return scaleY;
        }

        // We ignore displayWidth and displayHeight
        public double getRealScaleX() {
            Log.d("FaceInHole", "srcWidth = " + srcWidth + " width = " + width +
            "srcWidth / width = " + (srcWidth / width));
            // srcWidth comes from the file's decoded bounds, while width is the drawable's
            // intrinsic width. For example, srcWidth 4000, width 2000 and scaleX 0.5 give 0.25.
            return this.scaleX / (this.srcWidth / this.width);
        }

        public double getRealScaleY() {
            Log.d("FaceInHole", "srcHeight = " + srcHeight + " height = " + height +
                    "srcHeight / height = " + (srcHeight / height));
            return this.scaleY / (this.srcHeight / this.height);
        }

        public double getSrcWidth() {
            return this.srcWidth;
        }

        public double getSrcHeight() {
            return this.srcHeight;
        }

        public double getAngle() {
            return angle;
        }

        // The following methods return the parameters of the rectangle of the image
        // minX etc. determine the bounds of the image after it has been scaled
        // srcWidth and srcHeight determine the bounds of the rectangle before scaling but after rotating
        public double getMinX() {
            return minX;
        }

        public double getMaxX() {
            return maxX;
        }

        public double getMinY() {
            return minY;
        }

        public double getMaxY() {
            return maxY;
        }

        public double getDisplayWidth() {
            return this.displayWidth;
        }

        public double getDisplayHeight() {
            return this.displayHeight;
        }
    }

    public FaceInHoleView(Context context) {
        // Each constructor chains to the three-argument one, which already does this setup, so the
        // steps that follow repeat it.
        this(context, null);
        this.context = context;
        setBackgroundColor(Color.BLACK);

        blackPaint.setColor(Color.rgb(0, 0, 0));
        blackPaint.setStyle(Paint.Style.FILL);
        blackPaint.setAntiAlias(false);
        blackPaint.setDither(true);
    }

    public FaceInHoleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
        setBackgroundColor(Color.BLACK);

        blackPaint.setColor(Color.rgb(0, 0, 0));
        blackPaint.setStyle(Paint.Style.FILL);
        blackPaint.setAntiAlias(false);
        blackPaint.setDither(true);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cake != null) {
            // Draw the cake with different parameters!
            // When blending, fade it by the brightness
            if (algBlend) {
                // Opacity follows brightness when blending: a brightness of 1.0 gives alpha 127.
                cake.draw(canvas, false, (int) (brightness * 127f));
            } else {
                cake.draw(canvas, false, 255);
            }
        }
        // Dump out the image!
        for (int i = 0, size = mImages.size(); i < size; i++) {
            // Draw the photo
            if (effect != null) {
                Rect effectRect = new Rect((int)effect.getMinX(), (int)effect.getMinY(),
                        (int)effect.getMaxX(), (int)effect.getMaxY());

                mImages.get(i).drawMultiply(canvas, effect.getDrawable(), effectRect);
            } else {
                if (algBlend) {
                    mImages.get(i).draw(canvas, false, 255);
                } else {
                    mImages.get(i).draw(canvas, true, 255);
                }
            }
        }

        if (faceInHole != null) {
            // Draw blocks at top and bottom so that we don't see the blending at the edge:
            canvas.drawRect(0, 0, getWidth(),
                    (int)faceInHole.getMinY(), blackPaint);
            canvas.drawRect(0, (int)faceInHole.getMaxY(),
                    getWidth(), getHeight(), blackPaint);

            // Set the opacity to be the brightness when blending
            // Otherwise, we want to preview without alpha-channel blending,
            // because we are just laying the faceInHole atop the mask image,
            int opacity = 255;
            if (algBlend) {
                opacity = (int)(127f * brightness);
            }
            faceInHole.draw(canvas, false, opacity);
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        return multiTouchController.onTouchEvent(event);
    }

    @Override
    public Img getDraggableObjectAtPoint(PointInfo touchPoint) {
        // Allow no one to pick up any objects
        if (algBlend || mImages.isEmpty()) {
            return null;
        }
        // Only allow the image to be picked up
        return mImages.get(0);
    }

    @Override
    public void selectObject(Img img, PointInfo touchPoint) {
        currTouchPoint.set(touchPoint);
        if (img != null) {
            // Moving the selected image to the end of the list makes it draw last, on top.
            mImages.remove(img);
            mImages.add(img);
        }
        invalidate();
    }

    @Override
    public void getPositionAndScale(Img img, PositionAndScale objPosAndScaleOut) {
        // The flags come from mUIMode. In rotate mode this asks for uniform scale, using the mean
        // of scaleX and scaleY, and for rotation. In anisotropic mode it asks for separate x and y
        // scales.
        objPosAndScaleOut.set((float)img.getCenterX(), (float)img.getCenterY(),
                (mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0, (float) ((img.getScaleX()
                        + img.getScaleY()) / 2.0), (mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0,
                (float) img.getScaleX(), (float) img.getScaleY(), (mUIMode & UI_MODE_ROTATE) != 0,
                (float) img.getAngle());
    }

    @Override
    public boolean setPositionAndScale(Img img,
                                       PositionAndScale newImgPosAndScale, PointInfo touchPoint) {
        currTouchPoint.set(touchPoint);
        // The screen is redrawn only when the new position is accepted. Returning false tells the
        // controller the move was refused.
        boolean ok = img.setPos(newImgPosAndScale);
        if (ok) {
            invalidate();
        }
        return ok;
    }
}
