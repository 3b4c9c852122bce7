// Stand-in for the live-streaming host SDK's protocol interface (the host is not part of this
// project): what the host hears from the custom camera.
package tv.athena.live.vsprotocol;

public interface IATHCustomVideoListener {
    void onPreviewFirstFrame(int width, int height);
}
