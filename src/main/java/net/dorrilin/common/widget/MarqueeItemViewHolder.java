/*
 * Caches one marquee item's switcher, image and title, stored as the view's tag.
 */
package net.dorrilin.common.widget;

import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

public class MarqueeItemViewHolder {
    public ViewSwitcher toggle;
    public ImageView background;
    public TextView title;
}
