/*
 * Every pointer in each touch event goes to the native mootorTouch with its id and coordinates,
 * and nothing else handles input in Java. The renderer is built once in the constructor. The
 * lifecycle overrides run GLSurfaceView's own handling before the renderer's, while window focus
 * only pauses or resumes the music.
 */
package jallavo.mootor.heliumdemo;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

/**
 * GL view that owns the RenderWrapper, passes the activity's pause, resume and focus changes on to
 * it, and hands every touch to the engine, which draws and reads the on-screen gamepad.
 */
public class TouchSurfaceView extends GLSurfaceView {
	
	private RenderWrapper mRenderWrapper;
	
	public TouchSurfaceView(Context context) {
		super(context);
		mRenderWrapper = new RenderWrapper(false, context);
		// setRenderer may be called only once per view and starts the GL thread, so the wrapper
		// has to exist before this call.
		setRenderer(mRenderWrapper);
	}
	@Override public void onPause() {
		super.onPause();
		mRenderWrapper.onPause();
	}
	@Override public void onResume() {
		super.onResume();
		mRenderWrapper.onResume();
	}
	public void changedFocus(boolean _hasFocus)
	{
		if (_hasFocus)
			mRenderWrapper.unpauseMusic();
		else
			mRenderWrapper.pauseMusic();
	}
	@Override
	public boolean onTouchEvent(MotionEvent _event) {
		// The pointer the event is about gets the event's action, every other pointer a move.
		int action = _event.getAction() & MotionEvent.ACTION_MASK;
		// When a second finger goes down, the index is 1, so pointer 1 is sent as
		// ACTION_POINTER_DOWN and pointer 0 as ACTION_MOVE.
		int index = _event.getActionIndex();
		for (int i=0; i<_event.getPointerCount(); i++)
			mootorTouch(i == index ? action : MotionEvent.ACTION_MOVE, _event.getPointerId(i), _event.getX(i), _event.getY(i));
		return true;
	}
	
	// calls into native utility methods
	native void mootorTouch(int _action, int _id, float _x, float _y);
}
