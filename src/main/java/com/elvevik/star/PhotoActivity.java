/*
 * Finds look-alike stars for a photo. The user takes a picture or picks one from the gallery; the
 * bitmap is shown at half screen width with a loading animation while FaceDetecter.findFaces runs
 * on the "dt" HandlerThread. The result is posted back to the UI thread, and if there is at least
 * one face the bitmap is encoded by AppUtil.bitmaptoString and sent as a GetStarInfoRequest; a
 * successful reply opens FaceStarListActivity and finishes this screen. No face, no bitmap, a
 * failed request or an unsuccessful reply all show the error info view. onDestroy releases the
 * detector and stops the thread.
 */
package com.elvevik.star;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.faceplusplus.api.FaceDetecter;
import com.elvevik.fenvolin.request.GetStarInfoRequest;
import com.elvevik.fenvolin.request.ResponseError;
import com.elvevik.fenvolin.util.AppUtil;
import com.fenvolin.star.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PhotoActivity extends BaseActivity implements View.OnClickListener{
    /**
     * The what code given to the star request; onSuccess and onFail do not check it.
     */
    private static final int MESSAGE_REQUEST = 100;
    private static final int REQUEST_CODE_SELECT_PHOTO = 1000;
    private static final int REQUEST_CODE_CAPTURE_PHOTO = 1001;
    private FaceDetecter mFaceDetecter = null;
    /**
     * Background thread that runs detection off the UI thread; mDetectHandler posts to it, and
     * onDestroy quits it.
     */
    private HandlerThread mHandleThread = null;
    private Handler mDetectHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo);
        mHandleThread = new HandlerThread("dt");
        mHandleThread.start();
        mDetectHandler = new Handler(mHandleThread.getLooper());
        mFaceDetecter = new FaceDetecter();
        // A failed init is only logged; the buttons still work.
        boolean success = mFaceDetecter.init(this, "YOUR_FACEPP_API_KEY");
        if(!success){
            logger.e("can't init detecter");
        }
        findViewById(R.id.capture).setOnClickListener(this);
        findViewById(R.id.picwall).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(mBackListener);
        ImageView iv = (ImageView)findViewById(R.id.defaultiv);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)iv.getLayoutParams();
        // Half the screen width, with a height that keeps the drawable's aspect ratio: a 1080 px
        // screen gives 540, and a 400x300 bitmap gives 0.75 * 540 = 405.
        lp.width = (int)(AppUtil.getScreenWidth(this)*0.5);
        BitmapDrawable drawable = (BitmapDrawable)getResources().getDrawable(R.drawable.select_image_bg);
        Bitmap bitmap = drawable.getBitmap();
        lp.height = (int) (1.0f *bitmap.getHeight()/bitmap.getWidth() * lp.width);
        iv.setLayoutParams(lp);
    }
    
    private void onDetectSuccess(final Bitmap detectbitmap , final FaceDetecter.Face[] faces){
        // Runs on the UI thread; a null or empty face array goes straight to the error view and no
        // request is sent.
        if(faces != null && faces.length != 0){
            sendDetectFaceRequest(AppUtil.bitmaptoString(detectbitmap));
        }else{
            onFaceNotFound();
        }
    }

    private void sendDetectFaceRequest(String s){
        Map<String,String> headerMap = new HashMap<String,String>();
        headerMap.put("type", "st_coupleface");
        headerMap.put("encoding", "1");
        headerMap.put("appid", "YOUR_APP_ID");
        headerMap.put("version", "1.0.0");
        headerMap.put("from", "android");
        headerMap.put("clientip", AppUtil.getHostIp());
        // queryid is the host IP with its dots removed, followed by the current time in
        // milliseconds.
        headerMap.put("queryid", new StringBuilder().append(AppUtil.getHostIp().replace(".", "")).append(System.currentTimeMillis()).toString());
        headerMap.put("image", s);
        // The reply arrives through mRequestHandler as onSuccess or onFail with what set to
        // MESSAGE_REQUEST.
        Message message = mRequestHandler.obtainMessage(MESSAGE_REQUEST);
        GetStarInfoRequest request = new GetStarInfoRequest(this , headerMap, message);
        request.execute();
    }
    
    @Override
    protected void onSuccess(int what, Object response) {
        super.onSuccess(what, response);
        GetStarInfoRequest.StarResult starInfo = (GetStarInfoRequest.StarResult)response;
        // A reply with isSuccess false is handled the same way as a photo with no face.
        if(!starInfo.isSuccess){
            onFaceNotFound();
        }else{
            Intent intent = new Intent(this, FaceStarListActivity.class);
            intent.putExtra("starList", (ArrayList<GetStarInfoRequest.StarInfo>)starInfo.starList);
            startActivity(intent);
            // Finishing here means pressing back on the result list skips this screen.
            finish();
        }
    }

    @Override
    protected void onFail(int what, ResponseError error) {
        onFaceNotFound();
    }
    private void onFaceNotFound(){
        // Shows the info area in its error state and hides the scan view.
        findViewById(R.id.infoparent).setVisibility(View.VISIBLE);
        findViewById(R.id.scanparent).setVisibility(View.GONE);
        findViewById(R.id.infonormal).setVisibility(View.GONE);
        findViewById(R.id.infoerror).setVisibility(View.VISIBLE);
    }
    private void detectFace(final Bitmap bitmap){
        // findFaces runs on the HandlerThread; onDetectSuccess is posted back to the UI thread
        // because it changes views and starts the request.
        mDetectHandler.post(new Runnable(){
            @Override
            public void run() {
                final FaceDetecter.Face[] faces = mFaceDetecter.findFaces(bitmap);
                AppUtil.runInUIThread(new Runnable(){
                    @Override
                    public void run() {
                        onDetectSuccess(bitmap,faces);
                    }
                });
            }
        });
    }
    
    private void photoFromCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera returns its image as the "data" extra, which onCapturePhoto reads.
        intent.putExtra("return-data", true);
        startActivityForResult(intent, REQUEST_CODE_CAPTURE_PHOTO);
    }
    private void photoFromAlbum() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT, null);
        i.setType("image/*");
        startActivityForResult(i, REQUEST_CODE_SELECT_PHOTO);
    }
    private void onCapturePhoto(Intent data){
        Bundle extras = data.getExtras();
        Bitmap bmp = (Bitmap) extras.get("data");
        processPhoto(bmp);
    }
    private void onSelectPhoto(Intent data) {
        Uri uri = data.getData();
        ContentResolver resolver = getContentResolver();
        String[] projection = {MediaStore.Images.ImageColumns.DATA};
        // Looks up the file path of the chosen image; a null cursor ends here with no change to
        // the views.
        Cursor cursor = resolver.query(uri, projection, null, null, null);
        if (cursor != null) {
            Bitmap bmp = null;
            // Without a row bmp stays null, and processPhoto shows the not-found view.
            if (cursor.moveToFirst()) {
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                // Decodes to about half the screen width, the same width the photo is shown at.
                int dstWidth = (int) (AppUtil.getScreenWidth(this) * 0.5);
                bmp = getScaledBitmap(path, dstWidth);
            }
            cursor.close();
            processPhoto(bmp);
        }
    }
    private void processPhoto(Bitmap bmp){
        // A null bitmap shows the error view instead of starting detection.
        if (bmp == null) {
            onFaceNotFound();
            return;
        }
        findViewById(R.id.infoparent).setVisibility(View.GONE);
        findViewById(R.id.scanparent).setVisibility(View.VISIBLE);
        ImageView photoView = (ImageView)findViewById(R.id.photoview);
        photoView.setImageBitmap(bmp);
        RelativeLayout.LayoutParams  lp = (RelativeLayout.LayoutParams) photoView.getLayoutParams();
        lp.width = (int)(AppUtil.getScreenWidth(this)*0.5);
        // Same aspect rule as the placeholder image in onCreate.
        lp.height = (int) (1.0f *bmp.getHeight()/bmp.getWidth() * lp.width);
        photoView.setLayoutParams(lp);
        View loading = findViewById(R.id.loadingview);
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.loading_dialog_round);
        loading.startAnimation(anim);
        // The animation keeps running during detection; a match leaves the screen and any failure
        // swaps in the error view.
        detectFace(bmp);
    }

    /**
     * Decodes twice: first only the bounds, to pick a sample size, then the pixels at that reduced
     * size.
     */
    public static Bitmap getScaledBitmap(String filePath , int dstWidth){
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            int originWidth = options.outWidth;
            int originHeight = options.outHeight;
            // The longer side is divided by dstWidth with integer division, and the decoder rounds
            // this down to a power of two. E.g. 4000x3000 with dstWidth 540 gives 7, decoded with
            // factor 4 to 1000x750; a value of 1 or less decodes at full size.
            options.inSampleSize = originWidth > originHeight ?  originWidth / dstWidth : originHeight / dstWidth;
            options.inJustDecodeBounds = false;

            return BitmapFactory.decodeFile(filePath, options);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks, failed picks and results without data are ignored.
        if (data != null) {
            if(resultCode == RESULT_OK) {
                if(requestCode == REQUEST_CODE_SELECT_PHOTO) {
                    onSelectPhoto(data);
                }else if(requestCode == REQUEST_CODE_CAPTURE_PHOTO){
                    onCapturePhoto(data);
                }
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy; quitting the thread drops any detection jobs still queued.
        mFaceDetecter.release(this);
        mHandleThread.quit();
    }
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.capture){
            photoFromCamera();
        }else if(v.getId() == R.id.picwall){
            photoFromAlbum();
        }
    }
}
