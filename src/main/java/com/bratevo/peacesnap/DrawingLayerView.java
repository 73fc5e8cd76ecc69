package com.bratevo.peacesnap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

public class DrawingLayerView extends View {
	private Paint _boxPaint;
	private Paint _txtPaint;
	private String _displayMessage = "";
	private static final String TAG = "DrawingLayerView";
	/**
	 * Rects arrive in preview pixel coordinates and are replaced as a whole list, never edited in
	 * place.
	 */
	private ArrayList<Rect> _rects;
	private double _camWidth = this.getWidth();
	private double _camHeight = this.getHeight();
	
	public DrawingLayerView(Context context) {
		super(context);
		_boxPaint = new Paint();
		_boxPaint.setStyle(Paint.Style.STROKE);
		_boxPaint.setStrokeWidth(3.0f);
		_boxPaint.setColor(Color.RED);
		_txtPaint = new Paint();
		_txtPaint.setColor(Color.YELLOW);
		_txtPaint.setTextSize(20); 
		_txtPaint.setAntiAlias(true);
		_txtPaint.setTextAlign(Paint.Align.CENTER);
		_rects = new ArrayList<Rect>();
	}

	public void setMessage(String msg) {
		if (_displayMessage == null) {
			_displayMessage = "";
		}
		
		synchronized (_displayMessage) {
			_displayMessage = msg;
		}
	}
	public void setRects(ArrayList<Rect> rects) {
		try {
			synchronized (_rects) {
				Log.i(TAG, "Setting rect");
				_rects = rects;
				invalidate();
			}
		}
		catch (Exception ex) {
			Log.e(TAG, "Exception setRect", ex);
		}
	}

    public void setCamWidth(int w) {
    	_camWidth = w;
    }
    public void setCamHeight(int h) {
    	_camHeight = h;
    }

	/**
	 * Scales each axis by canvas size over preview size; for example, a 640x480 preview on a
	 * 1280x720 canvas gives xscale 2.0 and yscale 1.5, which maps (100,100,200,200) to
	 * (200,150,400,300).
	 */
	protected Rect transformRect(Canvas can, Rect in) {
		Rect retRect = new Rect();
		double yscale = can.getHeight()/_camHeight;
		double xscale = can.getWidth()/_camWidth;
		retRect.set((int)(in.left * xscale), (int)(in.top * yscale), (int)(in.right * xscale), (int)(in.bottom * yscale));
		return retRect;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		try {
			synchronized (_rects) {
				for (Rect rect : _rects) {
					Log.i(TAG, "Canvas w:" + canvas.getWidth() + " h:" + canvas.getHeight());
					canvas.drawRect(transformRect(canvas, rect), _boxPaint);
				}
			}
			if (_displayMessage != null) {
				synchronized (_displayMessage) {
					int x = canvas.getWidth() / 2;
					// The baseline sits the text size plus 50 px above the bottom edge; with an
					// 800 px canvas and 20 px text, y = 730, and x is the horizontal center
					// because the paint is center-aligned.
					int y = (int) ((canvas.getHeight() - _txtPaint.getTextSize())) - 50;
					canvas.drawText(_displayMessage, x, y, _txtPaint);
				}
			}
		}
		catch (Exception ex) {
			Log.e(TAG, "Exception onDraw", ex);
		}
	}
}
