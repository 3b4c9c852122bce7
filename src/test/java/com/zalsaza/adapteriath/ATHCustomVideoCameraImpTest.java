/*
 * Drives ATHCustomVideoCameraImp against Robolectric's shadow cameras and checks what a host sees:
 * the view added to the container, the camera held by CameraManagerX, NV21 frames reaching the
 * frame consumer, and first-frame calls to the listener. Frames are fed by calling onPreviewFrame
 * on the NewVideoRecord that getNewVideoRecord returns. Each test builds a fresh activity with two
 * cameras, id 0 back and id 1 front. Frames reach the consumer only after onInitialize and
 * onVideoFrameStart, which is the order most tests follow.
 */
package com.zalsaza.adapteriath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.zalsaza.api.videorecord.NewVideoRecord;
import com.zalsaza.api.videorecord.VideoSurfaceView;
import com.zalsaza.toolbox.camera.CameraManagerX;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tv.athena.live.vsprotocol.IATHCustomVideoEffectHandler;
import tv.athena.live.vsprotocol.IATHCustomVideoFrameConsumer;
import tv.athena.live.vsprotocol.IATHCustomVideoListener;

@RunWith(RobolectricTestRunner.class)
public class ATHCustomVideoCameraImpTest {
    /**
     * Gives the snapshot test a directory that is removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FrameLayout container;
    private ATHCustomVideoCameraImp camera;
    // each frame the host's consumer got: "WIDTHxHEIGHT FIRST-LUMA"
    private final List<String> consumed = new ArrayList<>();
    private final List<String> heard = new ArrayList<>();
    /**
     * Checks that each delivered buffer is a full NV21 frame of the given size, then records its
     * size and first luma byte; a first luma of 200 instead of 10 shows the frame was mirrored
     * left to right.
     */
    private final IATHCustomVideoFrameConsumer consumer = new IATHCustomVideoFrameConsumer() {
        @Override
        public void onFrame(byte[] nv21, int width, int height, int rotation, long timestampNs) {
            assertEquals(width * height * 3 / 2, nv21.length);
            consumed.add(width + "x" + height + " " + (nv21[0] & 0xff));
        }
    };
    /**
     * Records the size of each first-frame call and whether it arrived on the main looper's
     * thread.
     */
    private final IATHCustomVideoListener listener = new IATHCustomVideoListener() {
        @Override
        public void onPreviewFirstFrame(int width, int height) {
            boolean onMain = Thread.currentThread() == Looper.getMainLooper().getThread();
            heard.add(width + "x" + height + (onMain ? " main" : " other"));
        }
    };

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
        // Registers a back camera at id 0 and a front camera at id 1 with the shadow camera before
        // the camera object is built.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        camera = new ATHCustomVideoCameraImp(activity);
    }

    static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * Reads CameraManagerX's static sCamera by reflection, which the tests treat as the open
     * camera; null means no camera is open.
     */
    private static Camera openCamera() {
        return ReflectionHelpers.getStaticField(CameraManagerX.class, "sCamera");
    }

    /**
     * Formats the open camera's preview size and frame rate as WIDTHxHEIGHT@RATE, e.g.
     * 720x1280@24; it throws if no camera is open.
     */
    private static String preview() {
        Camera.Parameters parameters = openCamera().getParameters();
        return parameters.getPreviewSize().width + "x" + parameters.getPreviewSize().height + "@" + parameters.getPreviewFrameRate();
    }

    /** An NV21 frame whose left half has luma 10 and right half luma 200. */
    static byte[] frame(int width, int height) {
        // NV21 holds a full-size luma plane followed by a half-size interleaved chroma plane, so
        // 720x1280 takes 1382400 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        // Sets chroma to neutral 128; the loop below then overwrites only the luma plane.
        java.util.Arrays.fill(nv21, (byte) 128);
        for (int i = 0; i < width * height; i++) {
            // The column is i modulo width, so for width 720, columns 0 to 359 get 10 and columns
            // 360 to 719 get 200.
            nv21[i] = (byte) (i % width < width / 2 ? 10 : 200);
        }
        return nv21;
    }

    /**
     * Measures and lays out the container at an exact size so the preview view gets its bounds,
     * then returns that view, the container's only child.
     */
    private VideoSurfaceView layOut(int width, int height) {
        container.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        container.layout(0, 0, width, height);
        return (VideoSurfaceView) container.getChildAt(0);
    }

    @Test
    public void startPreviewOpensCameraIntoViewAndStopReleasesIt() {
        // A second startPreview while previewing returns the same handler and adds no second view,
        // as the child count check below shows.
        IATHCustomVideoEffectHandler handler = camera.startPreview(container, 1, listener);
        assertSame(handler, camera.startPreview(container, 0, listener));

        assertEquals(1, container.getChildCount());
        Camera opened = openCamera();
        // Facing 1 opens shadow camera id 1, the front camera registered in setUp.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(opened).isPreviewing());
        // The preview draws into the holder of the SurfaceView added to the container.
        assertSame(((VideoSurfaceView) container.getChildAt(0)).getHolder(), shadowOf(opened).getPreviewDisplay());
        // With no encode size set, the camera is asked for 720x1280 at 24 frames per second.
        assertEquals("720x1280@24", preview());

        // Stopping removes the view, releases the camera, clears CameraManagerX's static camera
        // and drops the NewVideoRecord.
        camera.stopPreview();
        assertEquals(0, container.getChildCount());
        assertTrue(shadowOf(opened).isReleased());
        assertNull(openCamera());
        assertNull(camera.getNewVideoRecord());
    }

    @Test
    public void previewWithoutContainerStillSendsFrames() {
        camera.onInitialize(consumer);
        // A null container adds no view, but the camera still opens and frames still reach the
        // consumer.
        camera.startPreview(null, 1, listener);
        camera.onVideoFrameStart();
        camera.getNewVideoRecord().onPreviewFrame(frame(720, 1280), null);
        camera.stopPreview();
        assertEquals(List.of("720x1280 10"), consumed);
        assertNull(openCamera());
    }

    @Test
    public void framesReachConsumerOnlyBetweenFrameStartAndStop() {
        camera.onInitialize(consumer);
        camera.startPreview(container, 1, listener);
        NewVideoRecord record = camera.getNewVideoRecord();
        // Before onVideoFrameStart, frames are dropped.
        record.onPreviewFrame(frame(720, 1280), null);
        assertEquals(0, consumed.size());

        camera.onVideoFrameStart();
        record.onPreviewFrame(frame(720, 1280), null);
        // After onVideoFrameStop, frames are dropped again, so only the middle frame is recorded.
        camera.onVideoFrameStop();
        record.onPreviewFrame(frame(720, 1280), null);
        assertEquals(List.of("720x1280 10"), consumed);
    }

    @Test
    public void encodeSizeChangeSwitchesCaptureTierAndConsumerSize() {
        // Setting the encode size before preview picks the capture size: 360x640 gives the 480x640
        // capture checked below.
        camera.onVideoEncodeSizeChange(360, 640);
        camera.onInitialize(consumer);
        camera.startPreview(container, 1, listener);
        assertEquals("480x640@24", preview());
        camera.onVideoFrameStart();
        camera.getNewVideoRecord().onPreviewFrame(frame(480, 640), null);

        Camera before = openCamera();
        // Changing the encode size while previewing releases the open camera and opens one at
        // 720x1280.
        camera.onVideoEncodeSizeChange(540, 960);
        assertTrue(shadowOf(before).isReleased());
        assertEquals("720x1280@24", preview());
        camera.getNewVideoRecord().onPreviewFrame(frame(720, 1280), null);
        // Both expected consumer sizes are the capture size scaled to the encode width: 360/480
        // and 540/720 are both 0.75, giving 360x480 and 540x960; the first luma stays 10, so the
        // frames are not mirrored.
        assertEquals(List.of("360x480 10", "540x960 10"), consumed);
    }

    @Test
    public void mirrorModeMirrorsPreviewAndSentFrames() {
        // Before initialisation and preview, setting a mirror mode fails with -1.
        assertEquals(-1, camera.setLocalVideoMirrorMode(1));
        camera.onInitialize(consumer);
        camera.startPreview(container, 1, listener);
        camera.onVideoFrameStart();
        VideoSurfaceView view = (VideoSurfaceView) container.getChildAt(0);
        NewVideoRecord record = camera.getNewVideoRecord();

        // protocol 1: preview and sent frames mirrored
        assertEquals(0, camera.setLocalVideoMirrorMode(1));
        // Mode 1 mirrors the sent frame, so its first luma is 200, and flips the preview view with
        // scaleX -1.
        record.onPreviewFrame(frame(720, 1280), null);
        assertEquals(-1f, view.getScaleX(), 0);

        // protocol 3: sent frames only
        camera.setLocalVideoMirrorMode(3);
        // Mode 3 still mirrors the sent frame but leaves the preview unflipped.
        record.onPreviewFrame(frame(720, 1280), null);
        assertEquals(1f, view.getScaleX(), 0);

        // an unknown mode: no mirror
        assertEquals(0, camera.setLocalVideoMirrorMode(9));
        // Mode 9 is accepted with 0 but mirrors neither the frame nor the preview, so the last
        // first luma is 10.
        record.onPreviewFrame(frame(720, 1280), null);
        assertEquals(1f, view.getScaleX(), 0);
        assertEquals(List.of("720x1280 200", "720x1280 200", "720x1280 10"), consumed);
    }

    @Test
    public void scaleModeSizesAndCentresPreview() {
        // The frames are 720x1280 and the box is 720x720; in the default mode the view fills the
        // box.
        camera.startPreview(container, 1, listener);
        VideoSurfaceView view = layOut(720, 720);
        assertEquals(720, view.getWidth());
        assertEquals(720, view.getHeight());

        // Mode 1 expects fitting: width 720*720/1280 = 405, and left (720-405)/2 = 157 by integer
        // division.
        camera.setLocalVideoScaleMode(1);
        view = layOut(720, 720);
        assertEquals(157, view.getLeft());
        assertEquals(405, view.getWidth());
        assertEquals(720, view.getHeight());

        // Mode 2 expects filling: height 720*1280/720 = 1280, and top (720-1280)/2 = -280, so the
        // view overhangs the box at top and bottom.
        camera.setLocalVideoScaleMode(2);
        view = layOut(720, 720);
        assertEquals(-280, view.getTop());
        assertEquals(720, view.getWidth());
        assertEquals(1280, view.getHeight());
    }

    @Test
    public void switchCameraReopensAtOtherFacing() {
        camera.startPreview(container, 1, listener);
        Camera front = openCamera();
        // Switching releases the front camera and opens id 0, the back camera, straight into
        // preview.
        camera.switchCamera(0);
        assertTrue(shadowOf(front).isReleased());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(openCamera()).isPreviewing());
    }

    @Test
    public void snapshotWritesCentredSixteenByNineJpeg() throws Exception {
        // With encode size 360x640 the capture is 480x640, the size of the frame built below.
        camera.onVideoEncodeSizeChange(360, 640);
        camera.startPreview(container, 1, listener);
        final List<String> results = new ArrayList<>();
        String path = new File(folder.getRoot(), "snap.jpg").getPath();
        // No frame has arrived yet, so the result must not be 0.
        camera.takePreviewSnapshot(path, 90, 160, 90, (result, p) -> results.add(result + " " + p));
        assertNotEquals("0 " + path, results.get(0));

        // 480x640: 60 black columns on each side of a white middle that is 360 wide, i.e. 9:16
        byte[] nv21 = new byte[480 * 640 * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 128);
        for (int i = 0; i < 480 * 640; i++) {
            nv21[i] = (byte) (i % 480 < 60 || i % 480 >= 420 ? 0 : 255);
        }
        // Feeding one frame gives the snapshot something to crop.
        camera.getNewVideoRecord().onPreviewFrame(nv21, null);
        // Result 0 with the path means the JPEG was written; the decoded image must be 90x160.
        camera.takePreviewSnapshot(path, 90, 160, 90, (result, p) -> results.add(result + " " + p));
        assertEquals("0 " + path, results.get(1));
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        assertEquals(90, bitmap.getWidth());
        assertEquals(160, bitmap.getHeight());
        // Pixel (1, 80) is at the image's left edge; a blue byte above 200 shows that the black
        // side columns were cropped off and only the centred white 9:16 part was kept.
        assertTrue(Integer.toHexString(bitmap.getPixel(1, 80)), (bitmap.getPixel(1, 80) & 0xff) > 200);

        String unwritable = new File(folder.getRoot(), "missing/snap.jpg").getPath();
        // A path inside a folder that does not exist cannot be written, so the result is again not
        // 0.
        camera.takePreviewSnapshot(unwritable, 90, 160, 90, (result, p) -> results.add(result + " " + p));
        assertNotEquals("0 " + unwritable, results.get(2));
    }

    @Test
    public void cameraThatCannotOpenShowsLongToast() {
        // Facing 7 matches no registered camera, so opening fails.
        camera.startPreview(container, 7, listener);
        // The failure is shown as a long toast naming FacingUnknown.
        assertEquals("Camera FacingUnknown could not be opened.", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        assertNull(openCamera());
        boolean failLogged = false;
        // The failure is also logged under the MFCustomVideoCamera tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MFCustomVideoCamera")) {
            failLogged |= item.msg.contains("onCameraOpenFail cameraFacing FacingUnknown");
        }
        assertTrue(failLogged);
    }

    @Test
    public void hostListenerHearsFirstFrameAfterEachStartOnMainThread() throws Exception {
        camera.startPreview(container, 1, listener);
        // Feeds two frames from a thread other than the main one.
        Thread cameraThread = new Thread(() -> {
            camera.getNewVideoRecord().onPreviewFrame(frame(720, 1280), null);
            camera.getNewVideoRecord().onPreviewFrame(frame(720, 1280), null);
        });
        cameraThread.start();
        cameraThread.join();
        // The first-frame call is posted to the main looper, so nothing is heard until that looper
        // is idled.
        assertEquals(0, heard.size());
        shadowOf(Looper.getMainLooper()).idle();
        // Two frames gave a single call, made on the main thread.
        assertEquals(List.of("720x1280 main"), heard);

        // Switching camera starts the preview again, so its first frame yields a second call.
        camera.switchCamera(0);
        camera.getNewVideoRecord().onPreviewFrame(frame(720, 1280), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, heard.size());
    }
}
