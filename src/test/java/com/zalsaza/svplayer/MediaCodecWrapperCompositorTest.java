/*
 * Checks how MediaCodecWrapperCompositor decodes a sequence of clips from
 * MediaExtractorCompositor, keeping one decoder per mime type in mCodecs and switching between
 * them at clip borders. Shadow decoders copy each sample through, and each clip's samples are
 * filled with its own number, so the string of decoded first bytes spells out which clip each
 * frame came from, e.g. 11122333 for three, two and three samples. Each switch to another decoder
 * shows up through the texture switch listener, which receives the new InputSurface. Tests also
 * cover seeks across clip types, a decoder prepared ahead of a seek, and release.
 */
package com.zalsaza.svplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.zalsaza.svplayer.surface.InputSurface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

@RunWith(RobolectricTestRunner.class)
public class MediaCodecWrapperCompositorTest {
    private static final String AVC = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final String HEVC = MediaFormat.MIMETYPE_VIDEO_HEVC;
    private static final int SAMPLE_SIZE = 4;

    private MediaCodecWrapperCompositor codec;
    private MediaExtractorCompositor extractor;
    private final List<InputSurface> switchedTo = new ArrayList<>();

    @Before
    public void setUp() {
        addDecoders();
    }

    static void addDecoders() {
        // a decoder that outputs each sample as it came in
        ShadowMediaCodec.CodecConfig config = new ShadowMediaCodec.CodecConfig(SAMPLE_SIZE, SAMPLE_SIZE, (in, out) -> out.put(in));
        ShadowMediaCodec.addDecoder(AVC, config);
        ShadowMediaCodec.addDecoder(HEVC, config);
    }

    /** Clip n (from 1) of the mime, one second long, whose samples are filled with the byte n. */
    static String clip(int n, String mime, int samples) {
        String path = "/clips/" + n + ".mp4";
        MediaFormat format = MediaFormat.createVideoFormat(mime, 1280, 720);
        format.setLong(MediaFormat.KEY_DURATION, 1_000_000);
        // The sample count follows from the data length: 3 samples give 12 bytes, all set to n.
        byte[] data = new byte[SAMPLE_SIZE * samples];
        java.util.Arrays.fill(data, (byte) n);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, data);
        return path;
    }

    /** Sets the player up as it runs: a compositor of the clips feeding one MediaCodecWrapperCompositor. */
    private void play(String... clips) throws Exception {
        codec = new MediaCodecWrapperCompositor(AVC, MediaDecoder.CodecType.MEDIACODEC);
        // The extractor is built around the wrapper, and initCodecs below links the wrapper back
        // to the extractor.
        extractor = new MediaExtractorCompositor(codec);
        for (String clip : clips) {
            extractor.addVideo(clip);
        }
        codec.initCodecs(extractor);
        codec.setTextureSwitchListener(switchedTo::add);
        // Configures with the current clip's format and a fresh InputSurface; start follows
        // configure.
        codec.configure(extractor.getFormat(extractor.getCurrentKey()), new InputSurface(), null, 0);
        codec.start();
    }

    /** The player's decode loop to end-of-stream: each decoded sample's clip number and time go to output. */
    static void decode(MediaCodecWrapperCompositor codec, MediaExtractorCompositor extractor, BiConsumer<Byte, Long> output) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean inputDone = false;
        // The loop runs at most 1000 rounds, and reaching the end without an end-of-stream output
        // fails the test.
        for (int i = 0; i < 1000; i++) {
            int in = inputDone ? -1 : codec.dequeueInputBuffer(1000);
            if (in >= 0) {
                String key = extractor.getCurrentKey();
                int size = extractor.readSampleData(codec.getInputBuffer(in), 0);
                if (size < 0) {
                    codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    // An empty read at a clip border moves the extractor on to the next clip, so
                    // input ends only when the current key did not change.
                    inputDone = key.equals(extractor.getCurrentKey());
                } else {
                    // Samples are queued with the extractor's time, then the extractor advances.
                    codec.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                    extractor.advance();
                }
            }
            int out = codec.dequeueOutputBuffer(info, 1000);
            if (out >= 0) {
                if (info.size > 0) {
                    // The first output byte names the clip, since the decoders copy input to
                    // output.
                    output.accept(codec.getOutputBuffer(out).get(0), info.presentationTimeUs);
                }
                // Each output buffer is released with render true, including empty ones.
                codec.releaseOutputBuffer(out, true);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
        fail("no end of stream");
    }

    /** A decoder of the mime that notes its release in released. */
    private static ICodec noteRelease(String mime, List<ICodec> released) throws IOException {
        // Wraps a real decoder so that release calls are recorded before being passed on.
        return new MediaCodecWrapper(MediaCodec.createDecoderByType(mime)) {
            @Override
            public void release() {
                released.add(this);
                super.release();
            }
        };
    }

    private String decode() {
        StringBuilder decoded = new StringBuilder();
        // Only clip numbers are kept; times are ignored.
        decode(codec, extractor, (clip, timeUs) -> decoded.append(clip));
        return decoded.toString();
    }

    @Test
    public void sequenceOfTwoTypesDecodesToEndSwitchingDecoders() throws Exception {
        play(clip(1, AVC, 3), clip(2, HEVC, 2), clip(3, AVC, 3));
        ICodec hevc = codec.mCodecs.get(HEVC);
        // Three AVC, two HEVC and three AVC samples: decoding switches to HEVC and back, the two
        // switches go to distinct surfaces, and the HEVC decoder remains the same object.
        assertEquals("11122333", decode());
        assertEquals(2, codec.codecCount());
        assertEquals(2, switchedTo.size());
        assertNotSame(switchedTo.get(0).getSurface(), switchedTo.get(1).getSurface());
        assertSame(hevc, codec.mCodecs.get(HEVC));
    }

    @Test
    public void sameTypeClipsGoOnInOneDecoder() throws Exception {
        play(clip(1, AVC, 2), clip(2, AVC, 3));
        ICodec avc = codec.mCodecs.get(AVC);
        // Clips of the same mime continue in one decoder with no surface switch.
        assertEquals("11222", decode());
        assertEquals(1, codec.codecCount());
        assertEquals(0, switchedTo.size());
        assertSame(avc, codec.mCodecs.get(AVC));
    }

    @Test
    public void clipWithoutVideoTrackIsRefused() throws Exception {
        play(clip(1, AVC, 1));
        MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/clips/audio.m4a"), audio, new byte[SAMPLE_SIZE]);
        // An audio-only file has no video track, so adding it throws and neither the formats nor
        // the decoders grow.
        assertThrows(IOException.class, () -> extractor.addVideo("/clips/audio.m4a"));
        assertEquals(1, extractor.getFormats().size());
        assertEquals(1, codec.codecCount());
    }

    @Test
    public void seekIntoClipOfOtherTypeReinitialisesDecoder() throws Exception {
        play(clip(1, AVC, 2), clip(2, HEVC, 2));
        ICodec hevc = codec.mCodecs.get(HEVC);
        // Each clip lasts 1 s, so 1.5 s falls in clip 2, an HEVC clip; the seek makes a new HEVC
        // decoder current and switches surface once, and decoding yields only clip 2's two
        // samples.
        extractor.seekTo(1_500_000, android.media.MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        assertNotSame(hevc, codec.mCodecs.get(HEVC));
        assertEquals(HEVC, codec.mCurrInputCodecKey);
        assertEquals(1, switchedTo.size());
        assertEquals("22", decode());
    }

    @Test
    public void seekReleasesDecoderPreparedBeforeIt() throws Exception {
        play(clip(1, AVC, 3), clip(2, HEVC, 2), clip(3, AVC, 3));
        extractor.seekTo(0, android.media.MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        // The first seek leaves a prepared decoder in mCachedCodecRunnable; joining its thread
        // waits until it is ready, and then its codec is replaced by one that records release.
        Object prepared = ReflectionHelpers.getField(codec, "mCachedCodecRunnable");
        ((Thread) ReflectionHelpers.getField(prepared, "mThread")).join();
        List<ICodec> released = new ArrayList<>();
        ReflectionHelpers.setField(prepared, "mCodec", noteRelease(HEVC, released));
        // A second seek releases that prepared decoder once and invalidates its surface, yet
        // decoding from 0 still gives every sample.
        extractor.seekTo(0, android.media.MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        assertEquals(1, released.size());
        assertFalse(((InputSurface) ReflectionHelpers.getField(prepared, "mInputSurface")).getSurface().isValid());
        assertEquals("11122333", decode());
    }

    @Test
    public void disabledCacheReinitialisesDecoderAtSwitch() throws Exception {
        play(clip(1, AVC, 2), clip(2, HEVC, 2), clip(3, AVC, 1));
        // With caching off, each clip border rebuilds the decoder, so both the AVC and HEVC
        // instances differ after decoding.
        codec.disableCacheCodec(true);
        ICodec avc = codec.mCodecs.get(AVC);
        ICodec hevc = codec.mCodecs.get(HEVC);
        assertEquals("11223", decode());
        assertNotSame(hevc, codec.mCodecs.get(HEVC));
        assertNotSame(avc, codec.mCodecs.get(AVC));
        assertEquals(2, switchedTo.size());
    }

    @Test
    public void releaseReleasesEveryDecoder() throws Exception {
        play(clip(1, AVC, 1), clip(2, HEVC, 1));
        List<ICodec> released = new ArrayList<>();
        for (String mime : new String[]{AVC, HEVC}) {
            // Puts recording decoders in place of both entries before release.
            codec.mCodecs.put(mime, noteRelease(mime, released));
        }
        // Release releases each decoder once, then drops the map and the texture switch listener.
        codec.release();
        assertEquals(2, released.size());
        assertNull(codec.mCodecs);
        assertNull(codec.getTextureSwitchListener());
    }
}
