package com.bratevo.peacesnap;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Toast;

import com.bratevo.peacesnap.ServicePeaceFind.PeaceFindServiceBinder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ActivityPeaceSnap extends Activity {
    private static final String TAG = "PeaceSnapActivity";
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    public static final String TAG_MESSENGER_SET_RECT = "TAG_MESSENGER_SET_RECT";
    public static final String TAG_DATA_RECT = "TAG_DATA_RECT";
    public static final String TAG_MESSENGER_INIT_COMPLETE = "TAG_MESSENGER_INIT_COMPLETE";
    public static final String TAG_MESSENGER_INIT_FAILURE = "TAG_MESSENGER_INIT_FAILURE";
    public static final String TAG_MESSENGER_SNAP_PHOTO = "TAG_MESSENGER_SNAP_PHOTO";
    /**
     * Null until postInit opens the camera, and null again after onPause releases it.
     */
    Camera _cam;
	/**
	 * Assigned in onServiceConnected and never cleared here; _bound, not this field, gates the
	 * per-frame calls.
	 */
	ServicePeaceFind _photoService;	
	
    CameraSurfaceView _camView;
    DrawingLayerView _drawView;
    Uri _lastUri;
    /**
     * Milliseconds the captured image stays on screen before the preview restarts.
     */
    long _showPicTime = 4000;
	
	/**
	 * True from onServiceConnected until onServiceDisconnected or the unbind in onPause; onResume
	 * binds only while it is false.
	 */
	boolean _bound = false;
	/**
	 * True from the takePicture request until _showPicDone runs; while set, frames are not
	 * forwarded, the back key is ignored and no other photo is taken.
	 */
	boolean _takingPhoto = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume()");

        // A capture cut short by onPause may never reach the picture callback's reset, so the flag
        // is cleared here.
        _takingPhoto = false;
        
        // Views are reused across resumes; onPause nulls _camView only when it released a camera,
        // so a fresh surface is built for the next preview.
        if (_drawView == null) {
        	_drawView = new DrawingLayerView(this);
        }

        // Create our Preview view and set it as the content of our activity.
        if (_camView == null) {
        	_camView = new CameraSurfaceView(this);
        }
        // This replaces the main layout set in onCreate; the overlay is then stacked above the
        // camera surface so rectangles and the tip text draw over the preview.
        setContentView(_camView);
        addContentView(_drawView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
        if (_bound == false) {
			// bind photo service
			Intent intent = new Intent(this, ServicePeaceFind.class);
			
	         // The service reads these Messengers from the intent and uses them to send rects,
	         // init results and snap requests back to the handlers below.
	         intent.putExtra(TAG_MESSENGER_SET_RECT, new Messenger(_setRectHandler));
	         intent.putExtra(TAG_MESSENGER_INIT_COMPLETE, new Messenger(_initCompleteHandler));
	         intent.putExtra(TAG_MESSENGER_INIT_FAILURE, new Messenger(_initFailureHandler));
	         intent.putExtra(TAG_MESSENGER_SNAP_PHOTO, new Messenger(_takePhotoHandler));
	         
		    // Binding is asynchronous, and nothing camera-related starts here; the camera opens
		    // only when the service sends the init-complete message.
		    bindService(intent, _photoServiceConnection, Context.BIND_AUTO_CREATE);        
        }
    }
    @Override
    protected void onPause() {
    	super.onPause();
        // Because the Camera object is a shared resource, it's very
        // important to release it when the activity is paused.
    	try {
            if (_cam != null) {
            	// The frame callback is cleared before stopping so that no further frame is handed
            	// to the service once the camera is released.
            	_cam.setPreviewCallback(null);
            	_cam.stopPreview();
                _cam.release();
                _cam = null;
                // Dropping the surface view makes onResume create a new one with a fresh holder.
                _camView = null;
            }
    	}
        catch (Exception ex) {
        	Log.e(TAG, "Exception releasing camera", ex);
        }

        if (_bound == true) {
        	// Because every pause unbinds, the service connection and its init handshake are
        	// repeated on each resume.
        	unbindService(_photoServiceConnection);
        	_bound = false;
        }        
    }

    /**
     * Called from the init-complete handler, after the service is ready. The order matters: the
     * service gets the preview size before any frame arrives, the preview is attached to the
     * surface and started, the frame callback is installed next, and finally the overlay learns
     * the preview dimensions it scales rects by.
     */
    private void postInit() {
    	Log.i(TAG, "postInit()");
    	_cam = getCameraInstance();
    	if (_cam == null) {
    		Log.e(TAG, "cam is null!");
    		Toast.makeText(this, "Failure to get camera.", Toast.LENGTH_LONG).show();
    	}
    	else {
            if (_photoService != null) {
            	_photoService.setCamSize(_cam.getParameters().getPreviewSize());
            }
            try {
	            // getCamHolder also clears the splash background so the preview becomes visible.
	            _cam.setPreviewDisplay(_camView.getCamHolder());
	            _cam.startPreview();
            }
            catch (Exception ex) {
            	Log.e(TAG, "Exception starting preview", ex);
            }
        	_cam.setPreviewCallback(_cameraPreviewCallback);
        	_drawView.setMessage(getResources().getString(R.string.tip_instruction_text));
        	_drawView.setCamHeight(_cam.getParameters().getPreviewSize().height);
        	_drawView.setCamWidth(_cam.getParameters().getPreviewSize().width);
    	}
    }
    
    /**
     * Runs when the JPEG is ready; data holds the compressed image bytes delivered by the camera.
     */
    private PictureCallback _pictureCallback = new PictureCallback() {
	    @Override
		public void onPictureTaken(byte[] data, Camera camera) {
	    	Log.i(TAG, "onPictureTaken");

	    	try {
		        // A null file ends the handler early, but the finally block still has _showPicDone
		        // reset state and notify the service.
		        File pictureFile = getOutputMediaFile();
		        if (pictureFile == null){
		            Log.e(TAG, "Error creating media file, check storage permissions: ");
		            return;
		        } 
	
		        Log.i(TAG, "Image path:" + pictureFile.getAbsolutePath());
		        // A write failure is logged and ends the handler early: the path is neither
		        // scanned nor recorded as _lastUri.
		        FileOutputStream fos = null;
		        try {
		            fos = new FileOutputStream(pictureFile);
		            fos.write(data);
		        } catch (FileNotFoundException e) {
		            Log.e(TAG, "File not found: " + e.getMessage());
		            return;
		        } catch (IOException e) {
		            Log.e(TAG, "Error accessing file: " + e.getMessage());
		            return;
		        } finally {
		            if (fos != null) {
		                fos.close();
		            }
		        }
		        try {
		        	tellMediaScanner(pictureFile);
		        }
		        catch (Exception ex) {
		        	Log.e(TAG, "Exception trying to tell the media scanner about our new file.");
		        }
	            // Kept for the gallery menu item, which opens the most recent shot.
	            _lastUri = Uri.parse("file://" + pictureFile.getAbsolutePath());
		        Log.i(TAG, "_lastUri set:" + _lastUri.toString());
	    	}
	        catch (Exception ex) {
	        	Log.e(TAG, "Exception taking photo", ex);
	        }
	        finally {
	            // The camera stops its preview after takePicture, so the frozen frame stays
	            // visible for _showPicTime (4000 ms) until _showPicDone resumes it; the main
	            // thread is not held meanwhile.
	            _takePhotoHandler.postDelayed(_showPicDone, _showPicTime);
	        }
	    }
    };

    /**
     * Ends a capture once the captured image has been shown: restarts the preview, detection and
     * the overlay.
     */
    private Runnable _showPicDone = new Runnable() {
	    @Override
	    public void run() {
	    	try {
	            // onPause may have released the camera during the wait.
	            if (_cam != null) {
	            	_cam.startPreview();
	            }
	    	}
	        catch (Exception ex) {
	        	Log.e(TAG, "Exception restarting preview", ex);
	        }
	        finally {
	            _takingPhoto = false;
	            if (_photoService != null) {
	            	_photoService.imageViewComplete();
	            }
	            if (_drawView != null) {
	            	_drawView.setVisibility(View.VISIBLE);
	            }
	        }
	    }
    };
    
    /**
     * Forwards each raw preview frame to the service while bound and not capturing; frames that
     * arrive during a capture are dropped.
     */
    private PreviewCallback _cameraPreviewCallback = new PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			if (_bound == true && !_takingPhoto) {
				_photoService.procCameraImage(data);
			}
		}
    };    

    private ServiceConnection _photoServiceConnection = new ServiceConnection() {
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        // The cast works only because the binder is the service's own local binder class,
	        // which means the service must run in the same process.
	        PeaceFindServiceBinder binder = (PeaceFindServiceBinder) service;
	        _photoService = binder.getService();
	        _bound = true;
	    }
	    @Override
	    public void onServiceDisconnected(ComponentName className) {
	        _bound = false;
	    }
	};

	/**
	 * Expects a Bundle that carries an ArrayList<Rect> under TAG_DATA_RECT and ignores messages
	 * without it; the list replaces the overlay's current rects.
	 */
	private Handler _setRectHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle extras = msg.getData();
            if (extras != null) {
            	if (extras.containsKey(TAG_DATA_RECT)) {
            		ArrayList<Rect> rects = extras.getParcelableArrayList(TAG_DATA_RECT);
            		_drawView.setRects(rects);
            	}
            }
        }
    };

    /**
     * A failed service init shows a long toast and ends the screen.
     */
    private Handler _initFailureHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
    		Toast.makeText(ActivityPeaceSnap.this, getResources().getString(R.string.toast_init_failure), Toast.LENGTH_LONG).show();
    		ActivityPeaceSnap.this.finish();
        }
    };

    private Handler _initCompleteHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
    		ActivityPeaceSnap.this.postInit();
        }
    };

    /**
     * Shared by the service's snap request and the Take Photo menu item. It does nothing when no
     * camera is open, the service is unbound or a photo is being taken; otherwise it hides and
     * clears the overlay so boxes do not sit over the captured image.
     */
    private Handler _takePhotoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	if (_cam != null && _bound == true && !_takingPhoto) {
        		if (_drawView != null) {
        			_drawView.setVisibility(View.INVISIBLE);
        			_drawView.setRects(new ArrayList<Rect>());
        		}
        		_takingPhoto = true;
        		_cam.takePicture(null, null, _pictureCallback);
        	}
        }
    };

    // used to create pictures
    private static File getOutputMediaFile() {
    	Log.i(TAG, "getOutputMediaFile");
    	File mediaStorageDir = null;
        String imageFileName = null;
        File imageFile = null;
        
        try {
	        mediaStorageDir = getStorageDir();
	        if (mediaStorageDir == null){
	            Log.e(TAG, "Error getting pics directory.");
	            return null;
	        } 
	    
	        // Create a media file name
	        mediaStorageDir.mkdirs();
	        // Files are named PS_ plus a timestamp to the second, then .jpg, so two captures
	        // within one second get the same name and the later write replaces the earlier file.
	        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	        imageFileName = "PS_" + timeStamp + ".jpg";
	        imageFile = new File(mediaStorageDir, imageFileName);
        }
        catch (Exception ex) {
        	Log.e(TAG, "Exception getting out put file...", ex);
        }
        
        // Null if the directory was unavailable or if any step threw before the file was built.
        return imageFile;
    }
    
    /**
     * Returns null instead of throwing when the public Pictures directory cannot be obtained.
     */
    private static File getStorageDir() {
        File ret = null;
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.
        
        try {
        	// Obtain the directory for the pictures.
            ret = Environment.getExternalStoragePublicDirectory(
                      Environment.DIRECTORY_PICTURES);      	
        }
        catch (Exception ex) {
        	ret = null;
        }      

        return ret;
    }
    /**
     * Registers the saved file with the media scanner so that gallery apps list it; the listener
     * only logs the resulting content URI.
     */
    private void tellMediaScanner(File imageFile) {
     // Tell the media scanner about the new file so that it is
     // immediately available to the user.
	    MediaScannerConnection.scanFile(this,
	            new String[] { imageFile.toString() }, null,
	            new MediaScannerConnection.OnScanCompletedListener() {
	        public void onScanCompleted(String path, Uri uri) {
	            Log.i("ExternalStorage", "Scanned " + path + ":");
	            Log.i("ExternalStorage", "-> uri=" + uri);
	        }
	    });   
    }
    
    /**
     * Camera.open() takes the first back-facing camera; any exception, such as the camera being in
     * use, becomes null, which postInit reports with a toast.
     */
    public static Camera getCameraInstance(){
        Camera c = null;
        try {
            c = Camera.open(); // attempt to get a Camera instance
        }
        catch (Exception ex){
        	Log.e(TAG, "Exception in getCameraInstance", ex);
        }
        return c; // returns null if camera is unavailable
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.menu, menu);
      return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      // Handle item selection
      switch (item.getItemId()) {
      case R.id.menu_gallery:
    	  // _lastUri is set only after a capture in this activity instance; before that, a toast
    	  // is shown instead.
    	  if (_lastUri != null) {
    		  Intent intent = new Intent();
    		  intent.setAction(Intent.ACTION_VIEW);
    		  intent.setDataAndType(_lastUri, "image/*");
    		  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		  startActivity(intent);
    	  }
    	  else {
    		  Toast.makeText(this, getResources().getString(R.string.toast_no_images), Toast.LENGTH_SHORT).show();
    	  }
        return true;
      case R.id.menu_photo:
	    	// This goes through the same handler as service-triggered snaps, so the same guards
	    	// apply.
	    	_takePhotoHandler.sendEmptyMessage(0);
        return true;
      case R.id.menu_help:
    	  Intent helpIntent = new Intent(this, ActivityHelp.class);
    	  startActivity(helpIntent);
    	  return true;
      case R.id.menu_info:
    	  Intent aboutIntent = new Intent(this, ActivityAbout.class);
    	  startActivity(aboutIntent);
    	  return true;
      default:
        return super.onOptionsItemSelected(item);
      }
    }

	@Override
	public void onBackPressed() {
		// Back is ignored while a capture is in progress, so the activity is not finished in the
		// middle of a save.
		if (_takingPhoto == false) {
			super.onBackPressed();
		}
	}
}
