/*
 * Scans QR codes from the camera preview and shows the decoded text in a toast. The lifecycle and
 * surface callbacks open and configure the camera, attach the preview surface and start a
 * single-thread timer. Each timer tick either requests autofocus or directly arms the volatile
 * canDecode flag, and a touch on the finder view also requests autofocus. The preview callback
 * decodes at most one frame per arming: it crops the centre square, converts it to a Bitmap and
 * runs the ZXing QR reader. A successful decode stops the timer from arming further attempts, and
 * pausing or losing the surface cancels the timer before the camera is released.
 */
package com.talrerio.health.patient;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.view.QRCodeFinderView;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.List;

@Deprecated
public class AddExpertByQRCodeActivity extends LocalTopBarActivity implements SurfaceHolder.Callback {
    /** 请求标识 */
    private static final String REQUEST_TAG = AddExpertByQRCodeActivity.class.getName();
    /** 局部线程池ID */
    private static final String LOCAL_THREAD_POOL_ID = AddExpertByQRCodeActivity.class.getName();

    /**
     * Created in onCreate, started in onResume and stopped in onPause; onDestroy also cancels
     * every request tagged REQUEST_TAG before stopping it.
     */
    private VolleyTool volleyTool = null;

    /** 预览视图 */
    private SurfaceView previewSurface;
    /** 扫描框视图 */
    private QRCodeFinderView finderView;
    /** 预览Holder */
    private SurfaceHolder previewHolder;
    /** 相机 */
    private volatile Camera camera;
    /** 是否可以解码 */
    private volatile boolean canDecode = false;
    /** 自动对焦回调 */
    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        // Runs after each autofocus request from the timer or from a touch on the finder; a failed
        // focus leaves frames skipped until the next request.
        public void onAutoFocus(boolean success, Camera camera) {
            canDecode = success;
        } // end method onAutoFocus
    }; // end anonymous inner class
    /** 图片回调 */
    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        // Called for every preview frame but decodes only while canDecode is armed, so the decode
        // rate follows the timer and touch triggers rather than the frame rate.
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (canDecode) {
                Camera.Parameters cameraParas = camera.getParameters();
                try {
                    // Frame bytes are wrapped as NV21, the format requireCamera sets, at the
                    // preview size the camera reports.
                    YuvImage image = new YuvImage(data, ImageFormat.NV21, cameraParas.getPreviewSize().width,
                            cameraParas.getPreviewSize().height, null);
                    System.out.println(cameraParas.getPreviewSize().width + ", " + cameraParas.getPreviewSize().height);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // 裁剪数据
                    Rect targetRect2 = finderView.getTargetRect();
                    System.out.println(targetRect2.width() + ", " + targetRect2.height());
                    // 扫描框对应的裁剪区域
                    int side = Math.min(image.getWidth(), image.getHeight()) * 3 / 5;
                    // Example: for a 1280x720 preview, side = 720*3/5 = 432, left = (1280-432)/2 =
                    // 424 and top = (720-432)/2 = 144, giving the rect 424,144 to 856,576; a
                    // centred square stays the same region whatever the display rotation.
                    int left = (image.getWidth() - side) / 2;
                    int top = (image.getHeight() - side) / 2;
                    Rect targetRect = new Rect(left, top, left + side, top + side);
                    // Crops the finder's square in preview-frame pixels: centred, with a side of
                    // 3/5 of the frame's shorter side, as the finder view draws it. It is encoded
                    // as JPEG at quality 100 so BitmapFactory can read it.
                    if (image.compressToJpeg(targetRect, 100, baos)) {
                        byte[] rawImage = baos.toByteArray();
                        Bitmap mBitmap = BitmapFactory.decodeByteArray(rawImage, 0, baos.size());
                        // 解码二维码
                        Result result = decode(mBitmap);
                        // decode returns null when the reader finds no code, so most frames end
                        // here without a result.
                        if (result != null) {
                            String resultText = result.getText();
                            textDecoded(resultText);
                        }
                        // The Bitmap is recycled once its pixels have been copied into the
                        // reader's source.
                        mBitmap.recycle();
                    }
                } catch (Exception e) {
                    // A failure in cropping, conversion or decoding is reported and the frame
                    // dropped; canDecode is still cleared below.
                    toolbox.error(AddExpertByQRCodeActivity.this, "", e);
                }
                // Cleared after every attempt, successful or not, so each arming yields one decode
                // and later frames wait for the next trigger.
                canDecode = false;
            }
        } // end method onPreviewFrame
    }; // end anonymous inner class
    /** 是否支持闪光灯 */
    private boolean flashSupported = false;
    /** 是否自动对焦 */
    private volatile boolean autoFocusSupported = false;
    /** 是否可计量 */
    private boolean meteringAreaSupported = false;
    /** 定时解码 */
    private volatile boolean timerDecoding = true;
    /** 定时解码任务 */
    private Runnable timerDecodeTask = new Runnable() {
        // Runs on the local pool thread; it only arms decoding or requests focus and never touches
        // frame data.
        @Override
        public void run() {
            // Once a code is decoded this flag stays false, as nothing in this class sets it back,
            // so later attempts come only from touching the finder.
            if (timerDecoding) {
                if (autoFocusSupported) {
                    // Reads the volatile field once so the null check and the autoFocus call use
                    // the same reference even if another thread clears the field meanwhile.
                    Camera current = camera;
                    if (current != null) {
                        current.autoFocus(autoFocusCallback);
                    }//end if
                } else {
                    // Without autofocus, every tick arms the next frame directly.
                    canDecode = true;
                }//end if
            }//end if
        }//end method run
    };//end anonymous inner class

    /**
     * Only views and the surface callback are set up here; the camera is opened from onResume or
     * surfaceCreated.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_expert_by_qrcode);

        volleyTool = new VolleyTool(this);

        initTopBar();
        init();
    }//end method onCreate

    /**
     * stopCapture cancels the timer and releases the camera; onResume reopens both.
     */
    @Override
    protected void onPause() {
        super.onPause();
        volleyTool.stop();

        stopCapture();
    }//end method onPause

    /**
     * startCapture may run both here and in surfaceCreated; the second call reuses the open camera
     * and does not schedule a second timer.
     */
    @Override
    protected void onResume() {
        super.onResume();
        volleyTool.start();

        startCapture();
    }//end method onResume

    @Override
    protected void onDestroy() {
        super.onDestroy();
        volleyTool.cancelAll(REQUEST_TAG);
        volleyTool.stop();

        // The timer pool is created in previewNow and released on pause and here.
        toolbox.releaseAllLocalScheduledThreadPool();
    }//end method onDestroy

    /**
     * 初始化TopBar
     */
    private void initTopBar() {
        // Without a top bar, no title or back button is set.
        if (isTopBarAwared()) {
            TextView title = getTitleText();
            title.setText("扫一扫添加");
            title.setVisibility(View.VISIBLE);
            ImageButton leftBtn = getLeftBtn();
            leftBtn.setBackgroundResource(R.drawable.ic_arrow_backward);
            leftBtn.setVisibility(View.VISIBLE);
            leftBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finishing the activity leads through onPause, which releases the camera.
                    finish();
                }//end method onClick
            });//setOnClickListener
        }//end if
    }//end method initTopBar

    private void init() {
        previewSurface = (SurfaceView) findViewById(R.id.surface_preview);
        finderView = (QRCodeFinderView) findViewById(R.id.view_qr_code_finder);

        previewHolder = previewSurface.getHolder();
        // The callback lets surfaceCreated and surfaceDestroyed start and stop capture alongside
        // the lifecycle methods.
        previewHolder.addCallback(this);

        finderView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumed;
                switch (event.getAction()) {
                    // A tap requests focus regardless of timerDecoding, so the focus callback can
                    // still arm a decode after a code has been found.
                    case MotionEvent.ACTION_DOWN:
                        if (camera != null) {
                            camera.autoFocus(autoFocusCallback);
                        }//end if
                        consumed = true;
                        break;
                    // Other touch actions are not consumed and pass on to other handlers.
                    default:
                        consumed = false;
                        break;
                } // end switch
                return consumed;
            } // end method onTouch
        });
    }//end method init

    /**
     * 解码
     */
    private Result decode(Bitmap mBitmap) {
        // Builds a ZXing luminance source from the Bitmap's ARGB pixels, binarises it and runs the
        // QR reader, with UTF-8 as the character-set hint.
        Hashtable<DecodeHintType, String> hints = new Hashtable<DecodeHintType, String>();
        // 设置字符编码
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");

        QRCodeReader reader = new QRCodeReader();
        BinaryBitmap bitmap;
        Result result = null;

        // One int per pixel, read row by row with the Bitmap width as stride; a 432x432 crop needs
        // 186,624 entries.
        int[] pixels = new int[mBitmap.getHeight() * mBitmap.getWidth()];

        mBitmap.getPixels(pixels, 0, mBitmap.getWidth(), 0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(mBitmap.getWidth(), mBitmap.getHeight(),
                pixels);
        bitmap = new BinaryBitmap(new HybridBinarizer(source));

        try {
            // When no QR code is found the reader throws, which is caught and reported, so null
            // means no code rather than empty text.
            result = reader.decode(bitmap, hints);
        } catch (Exception e) {
            toolbox.error(this, "", e);
        }
        return result;
    }//end method decode

    /**
     * 解码结果
     */
    private void textDecoded(String resultText) {
        // Stops the timer from arming more attempts; the pool itself keeps running until pause or
        // destroy.
        timerDecoding = false;

        displayToast("解码结果是: " + resultText + "，待确定数据格式", Toast.LENGTH_SHORT);
    }//end method textDecoded

    /**
     * 打开照相机开始预览
     */
    private void startCapture() {
        // Preview starts only if a camera is open; if opening failed, requireCamera has already
        // reported it.
        Camera camera = requireCamera();
        if (camera != null) {
            previewNow();
        }//end if
    }//end method startCapture

    /**
     * 停止预览
     */
    private void stopCapture() {
        // The timer is released before the camera so no tick requests focus on a camera being
        // released.
        toolbox.releaseAllLocalScheduledThreadPool();
        releaseCamera();
    }//end method stopCapture

    /**
     * 获取相机实例
     */
    private Camera requireCamera() {
        // Reuses an open camera, so repeated startCapture calls open it only once.
        if (camera == null) {
            try {
                camera = Camera.open();
                // 设置预览方向
                DisplayMetrics metric = new DisplayMetrics();
                this.getWindowManager().getDefaultDisplay().getMetrics(metric);
                // 竖屏时旋转90度
                if (metric.widthPixels < metric.heightPixels) {
                    // 90 degrees when the window is narrower than it is tall, 0 otherwise; this
                    // rotates only the on-screen preview.
                    camera.setDisplayOrientation(90);
                } else {
                    camera.setDisplayOrientation(0);
                }
                Camera.Parameters cameraParas = camera.getParameters();
                // 设置预览分辨率
                List<Camera.Size> sizes = cameraParas.getSupportedPreviewSizes();
                if (sizes != null && sizes.size() > 0) {
                    // Takes the last entry of the supported list, whose order the device decides.
                    Camera.Size size = sizes.get(sizes.size() - 1);
                    cameraParas.setPreviewSize(size.width, size.height);
                }
                // 设置闪光灯
                List<String> flashModes = cameraParas.getSupportedFlashModes();
                // A null list means no flash; otherwise auto is preferred over torch, then on, and
                // no mode is set if none of these is listed.
                flashSupported = (flashModes != null);
                if (flashSupported) {
                    if (flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                        cameraParas.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                    } else if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                        cameraParas.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    } else if (flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                        cameraParas.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                    }//end if
                }//end if
                // 设置焦距模式
                List<String> focusModes = cameraParas.getSupportedFocusModes();
                // Preference is auto, then continuous picture, then macro; any of these makes the
                // timer request focus, and none makes it arm decoding directly.
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    cameraParas.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    autoFocusSupported = true;
                } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    cameraParas.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    autoFocusSupported = true;
                } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
                    cameraParas.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
                    autoFocusSupported = true;
                } else {
                    autoFocusSupported = false;
                }//end if
                // 设置fps
                List<int[]> fpsRate = cameraParas.getSupportedPreviewFpsRange();
                // Uses the first supported range, passing the two values of its array as minimum
                // and maximum.
                cameraParas.setPreviewFpsRange(fpsRate.get(0)[0], fpsRate.get(0)[1]);
                // 设置图像格式
                cameraParas.setPreviewFormat(ImageFormat.NV21);
                // 应用参数
                camera.setParameters(cameraParas);
            } catch (Exception e) {
                toolbox.error(this, "", e);
            }//end try-catch
        }//end if
        // If open succeeds but a later step throws, the camera is kept and returned with none of
        // these parameters applied, since setParameters is the last step; if open throws, null is
        // returned.
        return camera;
    }//end method requireCamera

    /**
     * 释放相机资源
     */
    private void releaseCamera() {
        if (camera != null) {
            try {
                // The preview callback is removed first so no frame is delivered for a camera that
                // is being stopped.
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                // Nulling the field lets requireCamera open a fresh camera on the next start; if a
                // step above throws, the field keeps the old reference.
                camera = null;
            } catch (Exception e) {
                toolbox.error(this, "", e);
            }//end try-catch
        }//end if
    }//end method releaseCamera

    /**
     * 开始预览
     */
    private void previewNow() {
        if (camera != null && previewHolder != null) {
            try {
                camera.setPreviewDisplay(previewHolder);
                camera.setPreviewCallback(previewCallback);
                camera.startPreview();
            } catch (Exception e) {
                toolbox.error(this, "", e);
            }//end try-catch
            // 用于触发相机自动对焦
            if(!toolbox.isLocalScheduledThreadPoolExist(LOCAL_THREAD_POOL_ID)) {
                // The existence check keeps a second startCapture from scheduling the task twice;
                // stopCapture releases the pool so the next start creates and schedules it again.
                toolbox.initialLocalScheduledThreadPool(LOCAL_THREAD_POOL_ID, 1);
                // timerDecodeTask is scheduled once, when the pool is created, with 2000 and
                // 2000 as its timing values.
                toolbox.executeRepeatedInThreadPool(LOCAL_THREAD_POOL_ID, timerDecodeTask, 2000,
                        2000);
            }//end if
        }//end if
    }//end method previewNow

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // If onResume already opened the camera, it is reused here and only the preview setup runs
        // again.
        startCapture();
    }//end method surfaceCreated

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Metering support can only be read from an open camera.
        if (camera == null) {
            return;
        }//end if
        Camera.Parameters p = camera.getParameters();
        if (p.getMaxNumMeteringAreas() > 0) {
            // Only ever set to true; a later surface change does not reset it.
            meteringAreaSupported = true;
        }//end if
    }//end method surfaceChanged

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is reopened through surfaceCreated or onResume once a surface is available
        // again.
        stopCapture();
    }//end method surfaceDestroyed
}//end class AddExpertByQRCodeActivity
