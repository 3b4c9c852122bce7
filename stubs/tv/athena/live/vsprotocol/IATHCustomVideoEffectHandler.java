// Stand-in for the live-streaming host SDK's protocol interface (the host is not part of this
// project): the effect handler that startPreview returns; the plug-in calls none of its members.
package tv.athena.live.vsprotocol;

public interface IATHCustomVideoEffectHandler {
}
