/*
 * Stand-in for the Cocos2d-x engine's GL view: a plain view with no renderer.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.view.View;

public class Cocos2dxGLSurfaceView extends View {

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    public static void closeIMEKeyboard() {
    }
}
