// Stand-in for the live-streaming host SDK's protocol interface (the host is not part of this
// project): where the custom camera hands its frames to the host.
package tv.athena.live.vsprotocol;

public interface IATHCustomVideoFrameConsumer {
    void onFrame(byte[] nv21, int width, int height, int rotation, long timestampNs);
}
