// Stand-in for the live-streaming host SDK's protocol interface (the host is not part of this
// project): the custom camera that the host loads and drives. Only the members the plug-in uses.
package tv.athena.live.vsprotocol;

import android.view.ViewGroup;

public interface IATHCustomVideoCamera {
    interface PreviewSnapshotListener {
        void onScreenSnapshot(int result, String path);
    }

    void onInitialize(IATHCustomVideoFrameConsumer consumer);

    void onVideoFrameStart();

    void onVideoFrameStop();

    void onDispose();

    IATHCustomVideoEffectHandler startPreview(ViewGroup viewGroup, int cameraFacing, IATHCustomVideoListener listener);

    void stopPreview();

    int setLocalVideoMirrorMode(int mode);

    void switchCamera(int cameraFacing);

    void onVideoEncodeSizeChange(int width, int height);

    void setLocalVideoScaleMode(int mode);

    void takePreviewSnapshot(String path, int width, int height, int quality, PreviewSnapshotListener listener);
}
