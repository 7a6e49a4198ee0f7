package com.belvebex.panorama.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.belvebex.panorama.PanoLog;
import com.belvebex.panorama.service.NativeInterface;

/**
 * Listens for touch events and handles them in panorama
 *
 */
public class TouchSurfaceView extends SurfaceView {
	
	/**
	 * Indexed by the masked action code, so the order must match the MotionEvent constants 0 to 6.
	 */
	private final String ACTION_NAME[] = { 
			"ACTION_DOWN",							//0
			"ACTION_UP", 							//1
			"ACTION_MOVE", 							//2
			"ACTION_CANCEL", 						//3
			"ACTION_OUTSIDE", 						//4
			"ACTION_POINTER_DOWN", 					//5
			"ACTION_POINTER_UP" 					//6
			};
	
	/**
	 * Offsets of x and y within each pointer's pair in the touch array.
	 */
	public static final int X = 0;
	public static final int Y = 1;
	private float[] allTouches;

	/**
	 * Constructor.
	 * @param context
	 */
	public TouchSurfaceView(Context context){
		super(context);
	}

	/**
	 * Constructor.
	 * @param context
	 * @param attrs
	 */
	public TouchSurfaceView(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	/**
	 * Notifies native interface of a touch event. Returns true to indicate that the event was
	 * handled. 
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e){
		// Get the android defined Action in the motion event
		int action = e.getAction();
		// Remove the 'pointer_id' (If any) from the action
		final int actionCode = action & MotionEvent.ACTION_MASK;
		PanoLog.v(this, "onTouchEvent", "Motion event: "+ACTION_NAME[actionCode]);

		// Add the events in a single array 
		allTouches = new float[e.getPointerCount()*2];
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < e.getPointerCount(); i++){
			// Builds a log line such as "#0(pid 3)=120,45;#1(pid 5)=300,210". Coordinates are
			// truncated to int only here.
			sb.append("#").append(i);
			sb.append("(pid ").append(e.getPointerId(i));
			sb.append(")=").append((int) e.getX(i));
			sb.append(",").append((int) e.getY(i));
			if(i+1 < e.getPointerCount()){
				sb.append(";"); // Add ;
			}
			// Pointer i fills slots 2i and 2i+1, so two pointers give [x0, y0, x1, y1] as full
			// floats.
			allTouches[(2*i)] = e.getX(i);
			allTouches[(2*i)+1] = e.getY(i);
		}
		PanoLog.v(this, "onTouchEvent", sb.toString());
		
		// Hand queue to the handling classes
		switch(actionCode){
			case MotionEvent.ACTION_DOWN:
				handleDown(e);
				break;
			case MotionEvent.ACTION_UP:
				handleUp(e);
				break;
			case MotionEvent.ACTION_MOVE:
				handleMove(e);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				handlePointerDown(e);
				break;
			case MotionEvent.ACTION_POINTER_UP:
				handlePointerUp(e);
				break;
			default:
				// ACTION_CANCEL and ACTION_OUTSIDE land here and are only logged. Nothing is sent
				// to the native side for them.
				PanoLog.e(this, "onTouchEvent", "Motion event not caught: "+ACTION_NAME[actionCode]);
		}
		
		// Returning true for every action keeps this view receiving the rest of the gesture after
		// ACTION_DOWN.
		return true;
	}

	/**
	 * Handles touch up events that are not 'ACTION_UP'
	 * @param e
	 */
	private void handlePointerUp(MotionEvent e) {
		// getX()/getY() report pointer index 0, which is not necessarily the pointer being lifted.
		PanoLog.v(this, "handleUp","Touch up event at "+e.getX()+", "+e.getY());
		NativeInterface.touch(allTouches, MotionEvent.ACTION_POINTER_UP); //6
	}

	/**
	 * handles touch down events that are not 'ACTION_DOWN'
	 * @param e
	 */
	private void handlePointerDown(MotionEvent e) {
		// The native side gets every current pointer's position but not which index went down or
		// up.
		NativeInterface.touch(allTouches, MotionEvent.ACTION_POINTER_DOWN); //5
	}
	
	/**
	 * handles ACTION_UP touch events
	 * @param e
	 */
	private void handleUp(MotionEvent e) {
		PanoLog.v(this, "handleUp","Touch up event at "+e.getX()+", "+e.getY());
		NativeInterface.touch(allTouches, MotionEvent.ACTION_UP); //1
	}

	/**
	 * handles ACTION_MOVE touch events
	 * @param e
	 */
	private void handleMove(MotionEvent e) {
		PanoLog.v(this, "handleMove", "Touch move event at "+e.getX()+", "+e.getY());
		NativeInterface.touch(allTouches, MotionEvent.ACTION_MOVE); //2
	}

	/**
	 * handles ACTION_DOWN touch events
	 * @param e
	 */
	private void handleDown(MotionEvent e) {
		PanoLog.v(this, "handleDown", "Touch down event at "+e.getX()+", "+e.getY());
		NativeInterface.touch(allTouches, MotionEvent.ACTION_DOWN); //0
	}

}
