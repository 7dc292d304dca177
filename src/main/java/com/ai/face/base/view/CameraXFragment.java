/*
 * Hosts a CameraX preview and frame analyzer inside a fragment, configured from arguments that
 * newInstance packs and onCreate reads back. Once the view exists, onViewCreated records the
 * screen brightness and startCamera asynchronously obtains the camera provider, builds preview and
 * analysis use cases at the chosen resolution, and binds them to the view lifecycle. Frames arrive
 * on a single-thread executor: while either scale factor is still zero a frame only computes the
 * preview-to-image scale, and after that frames go to the registered onAnalyzeData listener at
 * most about once per 100 ms. releaseCamera undoes the binding and runs from onDestroyView and
 * from switchCamera before it restarts; onResume forces full brightness and onStop restores the
 * recorded value.
 */
package com.ai.face.base.view;

import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ai.face.base.utils.BrightnessUtil;
import com.ai.face.base.view.camera.CameraXBuilder;
import com.ai.face.lib.R;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Deprecated
public class CameraXFragment extends Fragment {
    /**
     * Read by startCamera to build the selector, and overwritten from the arguments in onCreate
     * and by switchCamera.
     */
    public int lensFacing = CameraSelector.LENS_FACING_FRONT;
    public int rotation = Surface.ROTATION_0;
    /**
     * Applied through setLinearZoom right after binding, where CameraX takes a value from 0 to 1.
     */
    public float linearZoom = 0.01f;
    public SIZE sizeMode = SIZE.DEFAULT;
    public PreviewView previewView;
    public ExecutorService cameraExecutor;
    public float originalBrightness;

    /**
     * Ratio of preview view pixels to analysis image pixels; zero means not computed yet, and the
     * analyzer uses that to choose between updateScale and delivering the frame.
     */
    public float scaleX = 0f;
    public float scaleY = 0f;
    /**
     * Time of the last delivered frame, used to throttle the listener; startCamera first sets it
     * into the future to delay the first delivery.
     */
    public long lastAnalyzeTime = 0L;

    public onAnalyzeData analyzer;

    public View rootView;

    public CameraSelector cameraSelector;
    public ProcessCameraProvider cameraProvider;
    public ImageAnalysis imageAnalysis;
    public Preview preview;
    public Camera camera;

    public CameraXFragment() {
    }

    /**
     * The bundle keys written here must match the ones onCreate reads, or the defaults are used
     * instead.
     */
    public static CameraXFragment newInstance(CameraXBuilder builder) {
        CameraXFragment fragment = new CameraXFragment();
        Bundle args = new Bundle();
        args.putInt("CAMERA_LENS_FACING", builder.getCameraLensFacing());
        args.putFloat("CAMERA_LINEAR_ZOOM", builder.getLinearZoom());
        args.putInt("CAMERA_ROTATION", builder.getRotation());
        args.putSerializable("CAMERA_SIZE", builder.getSize());
        fragment.setArguments(args);
        return fragment;

    }

    public void setOnAnalyzerListener(onAnalyzeData analyzer) {
        this.analyzer = analyzer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the field defaults remain: front lens, zoom 0.01, rotation 0 and
        // DEFAULT size.
        if (getArguments() != null) {
            lensFacing = getArguments().getInt("CAMERA_LENS_FACING", CameraSelector.LENS_FACING_FRONT);
            linearZoom = getArguments().getFloat("CAMERA_LINEAR_ZOOM", 0.01f);
            rotation = getArguments().getInt("CAMERA_ROTATION", Surface.ROTATION_0);
            sizeMode = (SIZE) getArguments().getSerializable("CAMERA_SIZE");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_verify, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Captured before onResume raises brightness to 1.0, so onStop can put back the value the
        // screen had when the view was created.
        originalBrightness = BrightnessUtil.getBrightness(requireActivity());
        startCamera();

    }

    @Deprecated
    public void switchCamera() {
        // The direction is taken from the selector startCamera last built, not from the lensFacing
        // field.
        if (cameraSelector.getLensFacing() == CameraSelector.LENS_FACING_FRONT) {
            cameraSelector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build();
        } else {
            cameraSelector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_FRONT).build();
        }
        // The running camera is released and started again with the other lens.
        lensFacing = cameraSelector.getLensFacing();
        releaseCamera();
        startCamera();
    }

    /**
     * 摄像头前后镜头
     */
    public int getCameraLensFacing() {
        return lensFacing;
    }

    @Override
    public void onResume() {
        super.onResume();
        BrightnessUtil.setBrightness(requireActivity(), 1.0f);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        releaseCamera();
    }

    /**
     * Shutting the executor down interrupts any running analysis; dropping cameraProvider makes
     * the next startCamera fetch it again, and unbindAll stops both preview and analysis.
     */
    public void releaseCamera() {
        if (null != cameraExecutor && !cameraExecutor.isTerminated()) {
            cameraExecutor.shutdownNow();
        }

        if (cameraProvider != null) {
            cameraProvider.unbindAll();
            cameraProvider = null;
        }

        if (imageAnalysis != null) {
            imageAnalysis.clearAnalyzer();
        }

        if (previewView != null) {
            preview.setSurfaceProvider(null);
        }
        camera = null;
        Log.e("FaceAISDK", getString(R.string.release_camera_tips));
    }

    @Override
    public void onStop() {
        super.onStop();
        BrightnessUtil.setBrightness(requireActivity(), originalBrightness);//界面退出，恢复系统原来亮度
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }


    /**
     * A new executor is created on every call because releaseCamera shuts the previous one down.
     * The provider listener runs on the main thread, so use case creation and binding happen
     * there.
     */
    public final void startCamera() {
        cameraExecutor = Executors.newSingleThreadExecutor();

        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext());
        cameraProviderFuture.addListener(() -> {
            try {
                cameraProvider = cameraProviderFuture.get();
            } catch (ExecutionException | InterruptedException e) {
                Log.e("SelmeVan SDK", "\n" + "cameraProviderFuture.get() 发生错误！" + "\n" + e.toString());
            }

            // MIDDLE targets 960x720 and HIGH_DEP targets 1920x1080; any other mode lets CameraX
            // choose. Preview and analysis get the same target so analysis frames match what is
            // shown, and KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy.
            switch (sizeMode) {
                case MIDDLE:
                    preview = new Preview.Builder()
                            .setTargetRotation(rotation)
                            .setTargetResolution(new Size(960, 720))
                            .build();

                    imageAnalysis = new ImageAnalysis.Builder()
                            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
                            .setTargetRotation(rotation)
                            .setTargetResolution(new Size(960, 720))
                            .build();
                    break;
                case HIGH_DEP:
                    preview = new Preview.Builder()
                            .setTargetRotation(rotation)
                            .setTargetResolution(new Size(1920, 1080))
                            .build();


                    imageAnalysis = new ImageAnalysis.Builder()
                            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
                            .setTargetRotation(rotation)
                            .setTargetResolution(new Size(1920, 1080))
                            .build();
                    break;

                default:
                    preview = new Preview.Builder()
                            .setTargetRotation(rotation)
                            .build();

                    imageAnalysis = new ImageAnalysis.Builder()
                            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
                            .setTargetRotation(rotation)
                            .build();
                    break;
            }


            // Any value other than the front constant selects the back lens.
            if (lensFacing == CameraSelector.LENS_FACING_FRONT) {
                cameraSelector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_FRONT).build();
            } else {
                cameraSelector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build();
            }


            // The view comes from rootView, so startCamera needs onCreateView to have run first.
            previewView = rootView.findViewById(R.id.previewView);
            previewView.setImplementationMode(PreviewView.ImplementationMode.PERFORMANCE);
            preview.setSurfaceProvider(previewView.getSurfaceProvider());

            // Example: set at 1000 ms it becomes 1500; a frame at 1550 gives 50, not above 100,
            // and is skipped, while a frame at 1601 is the first one delivered, about 600 ms after
            // setup.
            lastAnalyzeTime = System.currentTimeMillis() + 500;

            // This lambda runs on cameraExecutor, not on the main thread.
            imageAnalysis.setAnalyzer(cameraExecutor, image -> {
                if (scaleX != 0 && scaleY != 0) {
                    try {
                        // The timestamp is refreshed after analyze returns, so the 100 ms gap is
                        // counted from the end of the previous analysis; if analyze throws, the
                        // timestamp stays unchanged.
                        if (System.currentTimeMillis() - lastAnalyzeTime > 100) {
                            analyzer.analyze(image);
                            lastAnalyzeTime = System.currentTimeMillis();
                        }
                    } catch (Exception e) {
                        Log.e("CameraX error", "SelmeVan SDK:" + e.getMessage());
                    }
                } else {
                    updateScale(image);
                }

                image.close();//调用 image.close() 释放图像资源，这一步不能缺少，否则回调方法不会再次被调用
            });
            try {
                // Clearing earlier bindings first means only these two use cases are bound; tying
                // them to the view lifecycle stops the camera when the view is destroyed. Failures
                // are only logged, leaving camera null.
                cameraProvider.unbindAll();
                camera = cameraProvider.bindToLifecycle(getViewLifecycleOwner(), cameraSelector, preview, imageAnalysis);
                camera.getCameraControl().setLinearZoom(linearZoom);//范围 0~1

            } catch (Exception e) {
                Log.e("CameraX error", "SelmeVan SDK:" + e.getMessage());
            }
        }, ContextCompat.getMainExecutor(requireContext()));//主线程

    }

    /**
     * The image is normalised so imageWidth is the short edge. Example: a 640x480 image gives 480
     * and 640; a portrait 1080x1920 preview gives scaleX 1080/480 = 2.25 and scaleY 1920/640 = 3,
     * while a landscape 1920x1080 preview gives 1920/640 = 3 and 1080/480 = 2.25. Equal preview
     * sides take the portrait branch.
     */
    public final void updateScale(ImageProxy image) {
        float imageWidth = image.getWidth();
        float imageHeight = image.getHeight();
        // imageWidth 取较短边，imageHeight 取较长边
        if (!(imageWidth < imageHeight)) {
            float temp = imageWidth;
            imageWidth = imageHeight;
            imageHeight = temp;
        }
        if (previewView.getWidth() > previewView.getHeight()) {
            scaleX = previewView.getWidth() / imageHeight;
            scaleY = previewView.getHeight() / imageWidth;
        } else {
            scaleX = previewView.getWidth() / imageWidth;
            scaleY = previewView.getHeight() / imageHeight;
        }
    }

    /**
     * Selects the target resolution in startCamera; it is passed through the arguments bundle as a
     * Serializable.
     */
    public enum SIZE {
        /**
         * 默认分辨率
         */
        DEFAULT,
        /**
         * 分辨率 960*720
         */
        MIDDLE,
        /**
         * 分辨率 1920*1080
         */
        HIGH_DEP
    }

    /**
     * The fragment closes each image right after analyze returns, so an implementation must finish
     * using the image before returning.
     */
    public interface onAnalyzeData {

        void analyze(@NonNull ImageProxy image);
    }

}
