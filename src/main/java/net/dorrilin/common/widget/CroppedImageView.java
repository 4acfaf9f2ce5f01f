/*
 * Scales a drawable uniformly so it covers the whole view, crops the overflow on one axis, and
 * places the image by a CropGravity. Construction switches to matrix scaling and reads the
 * gravity. Each later frame change or gravity change reruns updateCrop, which computes a scale and
 * a translation and installs them as the image matrix.
 */
package net.dorrilin.common.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;

public class CroppedImageView extends ImageView {
// ------------------------------ FIELDS ------------------------------

    private CropGravity cropGravity;

// --------------------------- CONSTRUCTORS ---------------------------

    public CroppedImageView (Context context) {
        this(context, null);
    }

    public CroppedImageView (Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CroppedImageView (Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The matrix built in updateCrop only takes effect under ScaleType.MATRIX, so both full
        // constructors set it before reading attributes.
        setScaleType(ScaleType.MATRIX);
        init(attrs, defStyleAttr, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CroppedImageView (Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        setScaleType(ScaleType.MATRIX);
        init(attrs, defStyleAttr, defStyleRes);
    }

// -------------------------- ENUMERATIONS --------------------------

    public enum CropGravity { TopCenter, Center, BottomCenter }

// -------------------------- OTHER METHODS --------------------------

    private void init (AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        final TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs,
            R.styleable.CroppedImageView, defStyleAttr, defStyleRes);
        try {
            // Center is passed as the default for when the cropGravity attribute is absent. The
            // TypedArray is recycled in finally even if reading throws.
            cropGravity = PLUtil.enumFromTypedArray(CropGravity.class, a,
                R.styleable.CroppedImageView_cropGravity,
                CropGravity.Center);
        } finally {
            a.recycle();
        }
    }

    public void setCropGravity (CropGravity cropGravity) {
        this.cropGravity = cropGravity;
        updateCrop();
    }

    @Override
    protected boolean setFrame (int l, int t, int r, int b) {
        // Layout calls setFrame to assign the view its bounds, so the crop is recomputed after
        // every size change from the new getWidth and getHeight.
        boolean changed = super.setFrame(l, t, r, b);
        updateCrop();
        return changed;
    }

    private void updateCrop () {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            float intrinsicWidth = drawable.getIntrinsicWidth();
            float intrinsicHeight = drawable.getIntrinsicHeight();

            // Get view dimensions.
            float measuredWidth = getWidth();
            float measuredHeight = getHeight();
            float intrinsicAspectRatio = intrinsicWidth / intrinsicHeight;
            float measuredAspectRatio = measuredWidth / measuredHeight;

            // Determine scale factor so the image fills the view.
            float scaleFactor;
            // Matches whichever axis makes the image cover the view, and the other axis overflows.
            // Example: a 100x200 image in a 100x100 view has ratio 0.5 <= 1, so the scale is
            // 100/100 = 1 and 100 pixels of height overflow.
            if (intrinsicAspectRatio <= measuredAspectRatio) {
                scaleFactor = measuredWidth / intrinsicWidth;
            } else  {
                scaleFactor = measuredHeight / intrinsicHeight;
            }

            // Initialize image matrix from the current one.
            Matrix imageMatrix = new Matrix(getImageMatrix());
            // setScale replaces the copied values with a pure scale about the origin, so the final
            // matrix is this scale followed by the gravity translation.
            imageMatrix.setScale(scaleFactor, scaleFactor, 0, 0);

            // Translate matrix according to gravity.
            float translateX = 0;
            float translateY = 0;
            float scaledWidth = intrinsicWidth * scaleFactor;
            float scaledHeight = intrinsicHeight * scaleFactor;
            // Negative offsets push the overflow out of view, and horizontal overflow is always
            // split evenly. In the 100x200 example, Center moves the image up 50 and BottomCenter
            // moves it up 100 to align the bottom edges. TopCenter leaves translateY at 0, so the
            // top edges align.
            switch (cropGravity) {
                case Center:
                    translateX = -(scaledWidth - measuredWidth) / 2.f;
                    translateY = -(scaledHeight - measuredHeight) / 2.f;
                    break;
                case BottomCenter:
                    translateX = -(scaledWidth - measuredWidth) / 2.f;
                    translateY = -(scaledHeight - measuredHeight);
                    break;
                case TopCenter:
                    translateX = -(scaledWidth - measuredWidth) / 2.f;
                    break;
            }
            imageMatrix.postTranslate(translateX, translateY);

            setImageMatrix(imageMatrix);
        }
    }
}
