/*
 * Stand-in for the cocos2d-x engine's Cocos2dxActivity (the engine is not part of this project).
 * It hosts the GL view and runs the game's callbacks on its "GL thread", here the main thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
	protected FrameLayout mFrameLayout;
	protected Cocos2dxGLSurfaceView mGLSurfaceView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFrameLayout = new FrameLayout(this);
		mGLSurfaceView = new Cocos2dxGLSurfaceView(this);
		mFrameLayout.addView(mGLSurfaceView);
		setContentView(mFrameLayout);
	}

	public void runOnGLThread(Runnable runnable) {
		// Runs at once when already on the UI thread; cocos2d-x always queues it for the GL
		// thread.
		runOnUiThread(runnable);
	}
}
