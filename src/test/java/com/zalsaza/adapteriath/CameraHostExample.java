/*
 * Runs one session the way a hosting live SDK would and prints each step: consumer set, preview on
 * the front camera, frames started, encode size changed, mirroring on, a snapshot, a camera
 * switch, then frames and preview stopped. Frames are NV21 buffers from
 * ATHCustomVideoCameraImpTest.frame pushed into the NewVideoRecord, and the main looper is idled
 * after each so that posted listener calls run and print. It asserts nothing; the printed lines
 * are its result.
 */
package com.zalsaza.adapteriath;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;

/** Does the live SDK's part as host of the custom camera: mvn -B test -Dtest=CameraHostExample */
@RunWith(RobolectricTestRunner.class)
public class CameraHostExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        // Registers the same two shadow cameras as the tests, back at id 0 and front at id 1.
        ATHCustomVideoCameraImpTest.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        ATHCustomVideoCameraImpTest.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);

        ATHCustomVideoCameraImp camera = new ATHCustomVideoCameraImp(activity);
        camera.onInitialize((nv21, width, height, rotation, timestampNs) ->
                System.out.println("consumer: frame " + width + "x" + height + ", first luma " + (nv21[0] & 0xff)));
        camera.startPreview(container, 1, (width, height) -> System.out.println("listener: first frame " + width + "x" + height));
        System.out.println("preview: camera " + ShadowCamera.getLastOpenedCameraId() + " open, views in container " + container.getChildCount());
        camera.onVideoFrameStart();
        feed(camera, 720, 1280);

        // After the encode size changes to 360x640 the camera is reopened with a 480x640 capture,
        // so later frames are fed at that size.
        camera.onVideoEncodeSizeChange(360, 640);
        System.out.println("encode size 360x640: camera reopened");
        feed(camera, 480, 640);

        camera.setLocalVideoMirrorMode(1);
        System.out.println("mirror on: preview scaleX " + container.getChildAt(0).getScaleX());
        feed(camera, 480, 640);

        // Writes the snapshot into the system temp directory; frames were fed before this, so
        // there is one to save.
        String path = new File(System.getProperty("java.io.tmpdir"), "camera-host-example.jpg").getPath();
        camera.takePreviewSnapshot(path, 180, 320, 90, (result, p) ->
                System.out.println("snapshot: result " + result + ", " + new File(p).length() + " bytes at " + p));

        camera.switchCamera(0);
        System.out.println("switched: camera " + ShadowCamera.getLastOpenedCameraId() + " open");
        feed(camera, 480, 640);

        camera.onVideoFrameStop();
        camera.stopPreview();
        System.out.println("stopped: views in container " + container.getChildCount());
    }

    /**
     * Idling the main looper after each frame lets the first-frame listener, which is posted
     * there, print.
     */
    private static void feed(ATHCustomVideoCameraImp camera, int width, int height) {
        camera.getNewVideoRecord().onPreviewFrame(ATHCustomVideoCameraImpTest.frame(width, height), null);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
