package com.bratevo.peacesnap;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/** A basic Camera preview class */
public class CameraSurfaceView extends SurfaceView {
    private SurfaceHolder _holder;
    private static final String TAG = "CameraSurfaceView";

    public CameraSurfaceView(Context context) {
        super(context);
        
        this.setBackgroundResource(R.drawable.centered_splash);
        
        _holder = this.getHolder();
        // Push buffers are the surface type that older Android versions need for camera preview.
        _holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
        this.setKeepScreenOn(true);
    }
    
    public SurfaceHolder getCamHolder() {
        if (_holder == null) {
        	_holder = this.getHolder();
            _holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        this.setBackgroundDrawable(null);
        return _holder;
    }
}
