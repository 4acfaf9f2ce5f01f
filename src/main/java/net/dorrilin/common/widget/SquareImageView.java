/*
 * Shows a NetworkImageView in a square box with centre-crop scaling, and can also show a local
 * image file decoded to a given pixel size. The square side comes from the measured height unless
 * setUseWidth(true) switches it to the width.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;

import java.io.File;

import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;

public class SquareImageView extends NetworkImageView {

    private boolean useWidth = false;

    public SquareImageView(Context context) {
        this(context, null, 0);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    public void setUseWidth(boolean useWidth) {
        this.useWidth = useWidth;
    }

    /**
     * Example: a natural measure of 300x200 becomes 200x200 by default, or 300x300 when useWidth
     * is set.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(useWidth ? getMeasuredWidth() : getMeasuredHeight(),
                useWidth ? getMeasuredWidth() : getMeasuredHeight());
    }

    public void setSquareImage(File file) {
        // The default size is the one-line row height dimension, converted to whole pixels.
        int size = (int) getContext().getResources().getDimension(R.dimen.one_line_row_height);
        setSquareImage(file, size);
    }

    public void setSquareImage(File file, int imageSize) {
        // PLUtil decodes the file using imageSize, and the drawable's bounds are then set to a
        // square of that size.
        Bitmap bitmap = PLUtil.decodeFile(file, imageSize);

        Drawable drawable = new BitmapDrawable(getResources(), bitmap);
        if (drawable != null) {
            drawable.setBounds(0, 0, imageSize, imageSize);
            setImageDrawable(drawable);
            setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }
}
