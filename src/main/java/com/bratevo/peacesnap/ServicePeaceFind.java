/*
 * Runs an OpenCV cascade classifier over camera preview frames, beeps while the object stays in
 * view, and after a hold period tells the bound client to take a photo. Binding stores the
 * client's Messengers from the intent extras, prepares two beep players and loads the classifier
 * on a background task, which then reports success or failure. Each frame given to procCameraImage
 * goes from NV21 to JPEG, then to a Bitmap and a grayscale Mat, and is scanned on a background
 * task; the hits come back to the client as Android Rects. The tasks share _running, which limits
 * the service to one detection at a time, and _isMidSnap, which pauses detection from the start of
 * a snap until imageViewComplete. They also share _firstFind and _findCount, which track an
 * unbroken run of detections. setCamSize must be called before frames give results.
 */
package com.bratevo.peacesnap;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;

import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

public class ServicePeaceFind extends Service {
    private static final String TAG = "PeaceFindService";

    // Binder given to clients
    private final IBinder _binder = new PeaceFindServiceBinder();

    /**
     * Null until InitializeClassifierTask loads a non-empty cascade; procCameraImage ignores
     * frames while it is null.
     */
    private CascadeClassifier _classifier;

    /**
     * Client messengers taken from the bind intent; any of them may be null, and each send is
     * skipped when its messenger is null.
     */
    Messenger _updateRectMsg;
    Messenger _initFailureMsg;
    Messenger _initCompleteMsg;
    Messenger _snapPhotoMsg;

    /**
     * Width and height used to read the raw NV21 bytes, so they must match the preview frames;
     * while null, detection returns a null list.
     */
    private Camera.Size _camSize;

    private boolean _running = false;
    private boolean _isMidSnap = false;

    /**
     * Both are milliseconds. Detections must continue for more than _holdPeaceTime before a snap,
     * which is then delayed by _snapDelayTime. For example, a first find at t=1000 and a later
     * find at t=4001 gives 3001 > 3000, so a snap starts; a find at t=4000 does not, because the
     * test is strict. _firstFind is -1 when no run is in progress.
     */
    long _holdPeaceTime = 3000L;
    long _snapDelayTime = 1500L;
    long _firstFind = -1L;
    long _findCount = 0L;
    MediaPlayer _beepPlayer, _beepbeepPlayer;



	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "onBind");
		Bundle bund = intent.getExtras();
		if(bund != null){
			if(bund.containsKey(ActivityPeaceSnap.TAG_MESSENGER_INIT_COMPLETE)){
				_initCompleteMsg = (Messenger)bund.get(ActivityPeaceSnap.TAG_MESSENGER_INIT_COMPLETE);
			}
			if(bund.containsKey(ActivityPeaceSnap.TAG_MESSENGER_INIT_FAILURE)){
				_initFailureMsg = (Messenger)bund.get(ActivityPeaceSnap.TAG_MESSENGER_INIT_FAILURE);
			}
			if(bund.containsKey(ActivityPeaceSnap.TAG_MESSENGER_SET_RECT)){
				_updateRectMsg = (Messenger)bund.get(ActivityPeaceSnap.TAG_MESSENGER_SET_RECT);
			}
            if(bund.containsKey(ActivityPeaceSnap.TAG_MESSENGER_SNAP_PHOTO)){
                _snapPhotoMsg = (Messenger)bund.get(ActivityPeaceSnap.TAG_MESSENGER_SNAP_PHOTO);
            }
		}
        initBeepers();
		new InitializeClassifierTask().execute();
        _isMidSnap = false;
		return _binder;
	}

    /**
     * Creates each player only when it is null, so repeated binds and calls from doBeeps reuse the
     * existing players.
     */
    private void initBeepers() {
        if(_beepPlayer == null){
            _beepPlayer = MediaPlayer.create(this, R.raw.beep);
        }
        if(_beepbeepPlayer == null){
            _beepbeepPlayer = MediaPlayer.create(this, R.raw.beepbeep);
        }
    }

    @Override
    public void onDestroy() {
        if(_beepPlayer != null) _beepPlayer.release();
        if(_beepbeepPlayer != null) _beepbeepPlayer.release();
        super.onDestroy();
    }

    /**
     * Frames that arrive while a detection runs, before the classifier loads, or during a snap are
     * dropped, not queued.
     */
    public void procCameraImage(byte[] arr){
        if(!isProcessing() && _classifier != null && !_isMidSnap){
            DetectPeaceTask task = new DetectPeaceTask();
            task.execute(arr);
        }
    }

    /**
     * A null size is accepted and makes later detections return null. The detection task reads the
     * size under a lock on the same field.
     */
    public void setCamSize(Camera.Size size){
        Log.i(TAG, "setting cam size...");
        if(size != null){
            Log.i(TAG, "cam size: w" + size.width
                    + " h:" + size.height);
        } else {
            Log.i(TAG, "size was null..");
        }
        if(_camSize == null){
            _camSize = size;
        } else {
            synchronized (_camSize) {
                _camSize = size;
            }
        }
    }

    public boolean isProcessing(){
        return _running;
    }

    public boolean isMidSnap(){
        return _isMidSnap;
    }

    /**
     * The client calls this after the snapped photo has been handled. It re-enables detection and
     * starts a new detection run.
     */
    public void imageViewComplete(){
        _isMidSnap = false;
        resetCounts();
    }

    public void resetCounts(){
        _firstFind = -1L;
        _findCount = 0L;
    }

    /**
     * Sets _isMidSnap in the background, which makes procCameraImage drop frames and doBeeps stay
     * silent. It then sleeps for _snapDelayTime and, back on the main thread, sends an empty
     * message to the snap messenger.
     */
    private class SnapPhotoTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... voids) {
            _isMidSnap = true;
            try {
                Thread.sleep(_snapDelayTime);
            } catch (InterruptedException e) {
                Log.e(TAG, "Exception sleeping", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                if(_snapPhotoMsg != null)
                {
                    Message msg = Message.obtain();
                    _snapPhotoMsg.send(msg);
                }
            } catch (RemoteException ex) {
                Log.e(TAG, "post init messenger fail", ex);
            }
        }
    }

    /**
     * CascadeClassifier is built from a file path, so the raw resource is copied into an
     * app-private directory, loaded, and then deleted in finally whether or not the load worked.
     * Any exception gives false, which is reported through the failure messenger.
     */
    private class InitializeClassifierTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean ret = false;
            if (_classifier != null && !_classifier.empty()){
                ret = true;
            } else {
                File cascadeFile = null;
                File cascadeDir = null;
                try {
                    InputStream is = getResources().openRawResource(R.raw.cascade);
                    cascadeDir = getDir("cascade", Context.MODE_PRIVATE);
                    cascadeFile = new File(cascadeDir, "cascade.xml");
                    FileOutputStream os = new FileOutputStream(cascadeFile);

                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    // Copies in 4096-byte chunks until read returns -1 at end of stream.
                    while ((bytesRead = is.read(buffer)) != -1) {
                        os.write(buffer, 0, bytesRead);
                    }
                    is.close();
                    os.close();

                    _classifier = new CascadeClassifier(cascadeFile.getAbsolutePath());
                    // empty() means the file did not load as a cascade. Setting the field to null
                    // keeps procCameraImage ignoring frames.
                    if (_classifier.empty()) {
                        Log.e(TAG, "Failed to load cascade classifier");
                        _classifier = null;
                    } else
                        ret = true;

                } catch (Exception ex) {
                    Log.e(TAG, "Failed to load cascade classifier", ex);
                } finally {
                    if(cascadeFile != null) cascadeFile.delete();
                    // File.delete removes a directory only when it is empty, so this succeeds only
                    // after the file delete above.
                    if(cascadeDir != null) cascadeDir.delete();
                }
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Boolean ret) {
            try {
                // A client that did not pass the messenger for the result is not told.
                if(ret){
                    Message msg = Message.obtain();
                    if(_initCompleteMsg != null) _initCompleteMsg.send(msg);
                } else {
                    Message msg = Message.obtain();
                    if(_initFailureMsg != null) _initFailureMsg.send(msg);
                }
            } catch (RemoteException ex) {
                Log.e(TAG, "post init messenger fail", ex);
            }
        }
    }

    /**
     * Plays the one-beep or two-beep clip. It stays silent during a snap or while either clip is
     * still playing, so clips never overlap. Any other count is only logged, and any exception is
     * caught so a player error cannot stop detection.
     */
    private void doBeeps(int beepCount){
        try {
            if(!_isMidSnap){
                if(_beepPlayer == null || _beepbeepPlayer == null){
                    initBeepers();
                }

                if(_beepPlayer.isPlaying() || _beepbeepPlayer.isPlaying()){
                    return;
                }

                if(beepCount == 1){
                    _beepPlayer.start();
                } else if( beepCount == 2){
                    _beepbeepPlayer.start();
                } else {
                    Log.e(TAG, "doBeeps supports 1 or 2 beeps only");
                }
            }
        } catch (Exception ex){
            Log.e(TAG, "Error beeping", ex);
        }

    }

    private class DetectPeaceTask extends AsyncTask<byte[], Integer, ArrayList<Rect>> {

        protected ArrayList<Rect> doInBackground(byte[]... data) {
            byte[] arr = data[0];
            ArrayList<Rect> ret = null;
            // With no camera size there is no way to read the frame. The null result is then
            // treated by onPostExecute like a frame with no detection.
            if(_camSize != null){
                // get cam params..
                Camera.Size camSize = null;
                synchronized (_camSize)
                {
                    camSize = _camSize;
                }
                long startTime = System.currentTimeMillis();
                YuvImage yuvimage=new YuvImage(arr, ImageFormat.NV21, camSize.width, camSize.height, null);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The whole frame is compressed at JPEG quality 80 and decoded so that
                // BitmapFactory can produce a Bitmap from the YUV data.
                yuvimage.compressToJpeg(new Rect(0, 0, camSize.width, camSize.height), 80, baos);
                final byte[] jdata = baos.toByteArray();
                // Each timing is measured from startTime, so they add up across stages:
                // arrToBmpTime includes yuvToArrTime.
                long yuvToArrTime = System.currentTimeMillis() - startTime;
                Log.d(TAG, "Size; yuvimage h:" + yuvimage.getHeight() + " w:" + yuvimage.getWidth());
                Bitmap bmp = BitmapFactory.decodeByteArray(jdata, 0, jdata.length);
                long arrToBmpTime = System.currentTimeMillis() - startTime;
                Log.d(TAG, "Size; bmp h:" + bmp.getHeight() + " w:" + bmp.getWidth());

                // The ARGB_8888 copy gives an RGBA Mat, which matches the COLOR_RGBA2GRAY
                // conversion.
                Bitmap bmp32 = bmp.copy(Bitmap.Config.ARGB_8888, false);
                Mat peaceMat = org.opencv.android.Utils.bitmapToMat(bmp32);
                Mat gray = new Mat();
                Imgproc.cvtColor(peaceMat, gray, Imgproc.COLOR_RGBA2GRAY);
                long bmpToMatTime = System.currentTimeMillis() - startTime;
                Log.d(TAG, "Size; bmp32 h:" + bmp32.getHeight() + " w:" + bmp32.getWidth());
                Log.d(TAG, "Size; gray h:" + gray.height() + " w:" + gray.width());
                Log.d(TAG, "Size; gray rows:" + gray.rows() + " cols:" + gray.cols());
                // Only the gray Mat is needed from here on, so the RGBA Mat and the copied bitmap
                // are freed.
                peaceMat.release();
                bmp32.recycle();

                float searchingPeaceSize = 0.1F;
                if (_classifier != null) {
                    // The minimum search size is 10% of the frame height. For 480 rows that is
                    // round(48.0) = 48, so hits smaller than 48×48 are not reported.
                    int peaceSize = Math.round(gray.rows() * searchingPeaceSize);
                    LinkedList<org.opencv.core.Rect> peaceSigns = new LinkedList<org.opencv.core.Rect>();
                    Log.i(TAG, "findSize:" + peaceSize);
                    _classifier.detectMultiScale(gray, peaceSigns, 1.1, 2, 1, new Size(peaceSize, peaceSize));
                    Log.i(TAG,"peaceSigns.size():" + peaceSigns.size() );
                    long itemFindTime = System.currentTimeMillis() - startTime;
                    Log.i(TAG, "yuvToArrTime:" + yuvToArrTime
                            + " ArrToBmpTime:" + arrToBmpTime
                            + " bmpToMatTime:" + bmpToMatTime
                            + " itemFindTime:" + itemFindTime);

                    ret = new ArrayList<Rect>();
                    if(peaceSigns.size() > 0){
                        for (org.opencv.core.Rect fRect: peaceSigns) {
                            Log.i(TAG, "fRect l:" + fRect.tl().x
                                    + " t:" + fRect.tl().y
                                    + " r:" + fRect.br().x
                                    + " b:" + fRect.br().y);
                            Rect retRect = new Rect();
                            // The double corners are truncated to ints. The rectangles are in the
                            // gray image's pixels, which have the camera-size dimensions.
                            retRect.set((int)fRect.tl().x, (int)fRect.tl().y, (int)fRect.br().x,(int)fRect.br().y);
                            Log.i(TAG, "retRect l:" + retRect.left
                                    + " t:" + retRect.top
                                    + " r:" + retRect.right
                                    + " b:" + retRect.bottom);
                            ret.add(retRect);
                        }
                    }
                } else {
                    // Without a classifier the result is an empty list, which counts as not found
                    // and resets the run.
                    ret = new ArrayList<Rect>();
                }
                gray.release();
            } else {
                ret = null;
            }
            return ret;
        }

        @Override
        protected void onPreExecute(){
            _running = true;
        }

        @Override
        protected void onPostExecute(ArrayList<Rect> data){
            ArrayList<Rect> ret = data;
            if(ret != null && ret.size() != 0){
                // A peace sign was found! get the time to track so we can beep
                //  and imitate taking a photo after some delay.
                if(_findCount == 0){
                    // Don't modify this. Doing so affects the intervals we time from
                    //  to take the photo...
                    _firstFind = System.currentTimeMillis();
                    doBeeps(1);
                }
                _findCount++;

                // If there's been some amount of time of actively finding the
                //  peace sign, go ahead and do a doBeeps(2) and snap a photo.
                if((System.currentTimeMillis() - _firstFind) > _holdPeaceTime){
                    doBeeps(2);
                    SnapPhotoTask task = new SnapPhotoTask();
                    task.execute();
                    _firstFind = -1L;
                    _findCount = 0L;
                    // After a snap starts, an empty list is sent, so the client gets no rectangles
                    // for this frame.
                    ret = new ArrayList<Rect>();
                }
            } else {
                // wasn't found! Reset everything.
                resetCounts();
            }

            // After everything is done. Send this up to the screen..
            try {
                Bundle rectBund = new Bundle();
                // ret is null when no camera size was set.
                rectBund.putParcelableArrayList(ActivityPeaceSnap.TAG_DATA_RECT, ret);
                Message msg = Message.obtain();
                msg.setData(rectBund);
                // Nothing is sent if no rectangle messenger was passed at bind.
                if(_updateRectMsg != null) _updateRectMsg.send(msg);
            } catch (RemoteException ex) {
                Log.e(TAG, "post init messenger fail", ex);
            }

            // Cleared last, after the send, because RemoteException is caught, so a failed send
            // still lets the next frame be processed.
            _running = false;
        }
    }

    /**
     * A local binder: getService hands back the service object itself, so only clients in the same
     * process can call its public methods directly.
     */
    public class PeaceFindServiceBinder extends Binder {
        ServicePeaceFind getService() {
            // Return this instance so clients can call public methods
            return ServicePeaceFind.this;
        }
    }
}
