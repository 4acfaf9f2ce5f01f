package net.dorrilin.common.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * A view to display incoming audio volume
 * 
 */
public class AmplitudeDisplay extends SurfaceView {

	/**
	 * This constant is not read by any code in this class.
	 */
	private static final int LAYOUT_WIDTH = android.R.attr.layout_width;

	/** The filter for volume update broadcasts */
	private static IntentFilter VOLUME_UPDATE_FILTER = new IntentFilter("PL_VOLUME_UPDATE");

	/** The current volume */
	private float volume = 2;

	/** The base circle to draw our volume amplitude mask over */
	private Paint redCircle;
	/** The mask used to display volume amplitude */
	private Paint mask;
	/** The {@link BroadcastReceiver} we use to receive volume updates */
	private BroadcastReceiver volumeUpdateReceiver = new VolumeUpdateReceiver();

	// ----- Constructors --- ----- ----- ----- ----- ----- ----- ----- ----- ----- ----- ----- ----- ----- ----- ----- ----- ----- ----- ----- ----- ----- ----- ----- ----- //
	public AmplitudeDisplay(Context context) {
		this(context, null);
	}

	public AmplitudeDisplay(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AmplitudeDisplay(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		redCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
		redCircle.setColor(Color.RED);
		
		mask = new Paint(Paint.ANTI_ALIAS_FLAG);
		mask.setColor(context.getResources().getColor(android.R.color.background_light));

		// A SurfaceView skips onDraw unless told it draws.
		setWillNotDraw(false);
	}

	// -----Android methods --- ----- ----- ----- ----- ----- ----- ----- ----- ----- ----- ----- ----- ----- ----- ----- ----- ----- ----- ----- ----- ----- ----- ----- ----- //

	/**
	 * Handler method for when this view is attached to a window
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// The receiver is registered on attach and unregistered on detach, so each add or removal
		// of the view pairs one registration with one unregistration.
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(volumeUpdateReceiver, VOLUME_UPDATE_FILTER);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(volumeUpdateReceiver);
	}

	/**
	 * Handler method for when this view is being drawn
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (getWidth() > 0) {

			int x = getWidth() / 2;
			int y = getHeight() / 2;
			// The mask circle is smaller than the red circle by the current volume
			int size = (int) (x - volume);

			canvas.drawCircle(x, y, x, redCircle);
			canvas.drawCircle(x, y, size, mask);
		}
	}

	private class VolumeUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			volume = intent.getFloatExtra("volume", 2);
			invalidate();
		}

	}
}
