package net.dorrilin.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.dorrilin.common.R;

/**
 * Text preference row setup. Two TextViews with a divider line and standard padding at the bottom.
 * The first line is the preference name, and the second is the value. The values of both
 * TextViews can be set with the PLSettingRow_settingName and PLSettingRow_settingValue attributes.
 * The initial divider display can be set with PLSettingRow_showDivider.  And if the widget is
 * disabled (setEnabled(false)), then the text color will be changed to a lighter shade.
 */
public class PLSettingRow extends LinearLayout {

    private TextView line1;
    private TextView line2;

    public PLSettingRow(Context context) {
        // The cast picks the AttributeSet constructor instead of the String one.
        this(context, (AttributeSet) null);
    }

    /**
     * Convenience method to pass in the default value.  Without a styleable, there's no mechanism
     * through which to pass this.
     * @param context
     * @param settingName
     */
    public PLSettingRow(Context context, String settingName) {
        this(context, (AttributeSet) null);
        setSettingName(settingName);
    }

    public PLSettingRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        // obtainStyledAttributes accepts a null AttributeSet, so the context-only constructors
        // still get the default settings, with the divider shown.
        init(getContext().obtainStyledAttributes(attrs, R.styleable.PLSettingRow));
    }

    public PLSettingRow(Context context, AttributeSet attrs, int i) {
        super(context, attrs, i);
        init(getContext().obtainStyledAttributes(attrs, R.styleable.PLSettingRow));
    }

    private void init(TypedArray attrs) {
        setOrientation(VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.setting_row, this, true);

        line1 = (TextView) findViewById(android.R.id.text1);
        line2 = (TextView) findViewById(android.R.id.text2);

        line1.setText(attrs.getText(R.styleable.PLSettingRow_settingName));
        line2.setText(attrs.getText(R.styleable.PLSettingRow_settingValue));
        // The divider is shown unless showDivider is set to false.
        if (!attrs.getBoolean(R.styleable.PLSettingRow_showDivider, true)) {
            findViewById(R.id.divider).setVisibility(GONE);
        }
        attrs.recycle();
    }

    public void setSettingName(String name) {
        line1.setText(name);
    }

    public void setValue(String value) {
        line2.setText(value);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Enables or disables the inflated children too, so their own state drawables follow the
        // row.
        for (int i = 0, max = getChildCount(); i < max; i++) {
            getChildAt(i).setEnabled(enabled);
        }
        //noinspection deprecation
        int color = isEnabled() ? getContext().getResources().getColor(android.R.color.primary_text_light) :
                getContext().getResources().getColor(android.R.color.tertiary_text_light);
        // The text is recolored on every call, so a color set earlier by other code is replaced.
        line1.setTextColor(color);
        line2.setTextColor(color);
    }
}
