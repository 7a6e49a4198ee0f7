/*
 * Forwards touch positions to native code, folding each masked MotionEvent action into a down,
 * move or up phase. First and extra-pointer downs both become ACTION_DOWN, both kinds of up become
 * ACTION_UP, and cancel and outside events are only logged.
 */
package com.belvebex.panorama.test;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.belvebex.panorama.PanoLog;
import com.belvebex.panorama.service.NativeInterface;

public class TouchSurfaceView extends SurfaceView {
	
	/**
	 * Entries follow the MotionEvent action codes 0 to 6, so the masked action indexes this array
	 * directly.
	 */
	private final String ACTION_NAME[] = {"ACTION_DOWN", "ACTION_UP", "ACTION_MOVE", "ACTION_CANCEL", "ACTION_OUTSIDE", "ACTION_POINTER_DOWN", "ACTION_POINTER_UP"};
	
	public TouchSurfaceView(Context context) {
		super(context);
	}
	
	public TouchSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public boolean onTouchEvent(MotionEvent e) {
		// Masking strips the pointer index bits carried by the pointer down and up actions.
		final int action = (e.getAction() & MotionEvent.ACTION_MASK);
		
		PanoLog.v(this, "onTouchEvent", "Motion event: " + ACTION_NAME[action]);
		
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			handleDown(e);
			break;
		case MotionEvent.ACTION_MOVE:
			handleMove(e);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			handleUp(e);
			break;
		default:
			PanoLog.e(this, "onTouchEvent", "Motion event not caught: " + ACTION_NAME[action]);
			break;
		}
		
		// Returning true for every event keeps the gesture's later events coming to this view.
		return true;
	}
	
	private void handleUp(MotionEvent e) {
		PanoLog.w(this, "handleUp", "Touch up event at " + e.getX() + ", " + e.getY());
		// The last argument gives the phase as a MotionEvent action. All three report pointer 0's
		// position.
		NativeInterface.touch(new float[] {e.getX(), e.getY()}, MotionEvent.ACTION_UP);
	}

	private void handleMove(MotionEvent e) {
		PanoLog.w(this, "handleMove", "Touch move event at " + e.getX() + ", " + e.getY());
		// Only pointer 0 is sent, even when several fingers move.
		NativeInterface.touch(new float[] {e.getX(0), e.getY(0)}, MotionEvent.ACTION_MOVE);
	}

	private void handleDown(MotionEvent e) {
		PanoLog.w(this, "handleDown", "Touch down event at " + e.getX() + ", " + e.getY());
		NativeInterface.touch(new float[] {e.getX(), e.getY()}, MotionEvent.ACTION_DOWN);
	}

}
