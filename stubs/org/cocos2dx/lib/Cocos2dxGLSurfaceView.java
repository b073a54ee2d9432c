/*
 * Stand-in for the cocos2d-x engine's GL surface view: a GLSurfaceView whose pixel format the game
 * switches between translucent and opaque (static, on the one view that exists). Nothing is
 * rendered here.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	private static Cocos2dxGLSurfaceView sInstance;

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
		sInstance = this;
	}

	public static void setFormatTranslucent() {
		if (sInstance != null) {
			sInstance.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		}
	}

	public static void setFormatOpaque() {
		if (sInstance != null) {
			sInstance.getHolder().setFormat(PixelFormat.OPAQUE);
		}
	}
}
