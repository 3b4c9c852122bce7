/*
 * Checks how SourceCompositorFilter links to a player's MediaExtractorCompositor through its
 * parameter while passing each sample on untouched. The parameter, stored under key 0 of the
 * filter info, supplies video paths, the current path, the source's Handler or ready-made time
 * ranges, and processMediaSample reads it. With a handler, the filter and source exchange messages
 * on the main looper, so tests idle that looper before reading mConnected and mTimeRanges. Time
 * ranges end up laid end to end in insertion order.
 */
package com.zalsaza.gpuimagefilter.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import com.zalsaza.gpuimagefilter.param.SourceCompositorFilterParameter;
import com.zalsaza.svplayer.MediaCodecWrapperCompositor;
import com.zalsaza.svplayer.MediaDecoder;
import com.zalsaza.svplayer.MediaExtractorCompositor;
import com.zalsaza.svplayer.TimeRange;
import com.zalsaza.ymrmodel.YYMediaSample;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SourceCompositorFilterTest {
    private final SourceCompositorFilter filter = new SourceCompositorFilter();
    private final SourceCompositorFilterParameter parameter = new SourceCompositorFilterParameter();
    private final List<YYMediaSample> delivered = new ArrayList<>();

    @Before
    public void setUp() {
        filter.init(RuntimeEnvironment.getApplication(), 720, 1280, true, 0);
        BaseFilter.FilterInfo filterInfo = new BaseFilter.FilterInfo();
        filterInfo.mFilterConfigs.put(0, parameter);
        filter.setFilterInfo(filterInfo);
        // Downstream collects each sample it is handed, so tests can check identity and order.
        filter.setDownStream(new BaseFilter() {
            @Override
            public boolean processMediaSample(YYMediaSample mediaSample, Object key) {
                delivered.add(mediaSample);
                return true;
            }
        });
    }

    /**
     * The map keeps insertion order and each TimeRange prints as start-end, so the string shows
     * both order and values.
     */
    private static String ranges(LinkedHashMap<String, TimeRange> ranges) {
        return ranges == null ? null : ranges.toString();
    }

    /** Links the filter to a player's source of two clips, a (2 s) and b (3 s). */
    private void linkToSource() throws Exception {
        MediaExtractorCompositor source = new MediaExtractorCompositor(
                new MediaCodecWrapperCompositor(MediaFormat.MIMETYPE_VIDEO_AVC, MediaDecoder.CodecType.MEDIACODEC));
        for (String path : new String[]{"/clips/a.mp4", "/clips/b.mp4"}) {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);
            // Clip durations of 2 s for a and 3 s for b are what the expected ranges 0-2 s and 2-5
            // s follow from.
            format.setLong(MediaFormat.KEY_DURATION, path.contains("a") ? 2_000_000 : 3_000_000);
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, new byte[4]);
            source.addVideo(path);
        }
        // The third path was never added to the source, and the expected ranges leave it out.
        parameter.mVideoPaths = new ArrayList<>(List.of("/clips/a.mp4", "/clips/b.mp4", "/clips/unknown.mp4"));
        parameter.setHandler(source.getHandler());
        // The sample makes the filter pick up the handler from the parameter; idling the main
        // looper then runs the exchanged messages.
        filter.processMediaSample(new YYMediaSample(), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void samplesPassDownstreamUnchanged() throws Exception {
        YYMediaSample unlinked = new YYMediaSample();
        filter.processMediaSample(unlinked, null);
        linkToSource();
        YYMediaSample linked = new YYMediaSample();
        filter.processMediaSample(linked, null);
        assertSame(unlinked, delivered.get(0));
        // The handshake in linkToSource delivers its own sample at index 1, so the linked sample
        // is at index 2.
        assertSame(linked, delivered.get(2));
    }

    @Test
    public void parametersGiveVideoIndexByFileNameAndHandlerOnce() {
        Handler source = new Handler(Looper.getMainLooper());
        // Two paths share the file name x.mp4 and one is xx.mp4; matching goes by file name, not
        // directory.
        parameter.mVideoPaths = new ArrayList<>(List.of("/a/x.mp4", "/b/y.mp4", "/c/x.mp4", "/d/xx.mp4"));
        parameter.setCurVideoPath("/elsewhere/x.mp4");
        parameter.setHandler(source);
        filter.processMediaSample(new YYMediaSample(), null);
        // The expected index is 2, the later x.mp4, not xx.mp4 at 3.
        assertEquals(2, filter.mCurVideoIndex);
        assertSame(source, filter.getSourceHandler());
        // The handler is taken out of the parameter once read, so it is not applied again.
        assertNull(parameter.getHandler());

        parameter.setCurVideoPath("/elsewhere/y.mp4");
        filter.processMediaSample(new YYMediaSample(), null);
        // With no new handler, a new current path still updates the index and the source handler
        // stays.
        assertEquals(1, filter.mCurVideoIndex);
        assertSame(source, filter.getSourceHandler());
    }

    @Test
    public void handshakeWithSourceEndsInContinuousRanges() throws Exception {
        linkToSource();
        assertTrue(filter.mConnected);
        assertEquals("{/clips/a.mp4=0-2000000, /clips/b.mp4=2000000-5000000}", ranges(filter.mTimeRanges));
    }

    @Test
    public void handshakeWithoutVideoPathsConnectsAndAsksNothing() {
        // A source built with no codec and no videos still answers; with no paths the filter is
        // connected but has no ranges.
        parameter.setHandler(new MediaExtractorCompositor(null).getHandler());
        filter.processMediaSample(new YYMediaSample(), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(filter.mConnected);
        assertNull(filter.mTimeRanges);
    }

    @Test
    public void rangesInParameterBecomeContinuousAndMarkLink() {
        // a lasts 3 s and b 4 s; laid end to end from 0, they become 0-3 s and 3-7 s.
        LinkedHashMap<String, TimeRange> given = new LinkedHashMap<>();
        given.put("a", new TimeRange(2_000_000, 5_000_000));
        given.put("b", new TimeRange(0, 4_000_000));
        parameter.mTimeRanges = given;
        filter.processMediaSample(new YYMediaSample(), null);
        assertTrue(filter.mConnected);
        assertEquals("{a=0-3000000, b=3000000-7000000}", ranges(filter.mTimeRanges));
        // Ranges given directly mark the link without any message exchange, so no receive handler
        // is made.
        assertNull(filter.mReceiveHandler);
    }

    @Test
    public void destroyClearsLink() throws Exception {
        linkToSource();
        // Destroy resets the index to -1 and drops the handlers, paths and ranges.
        filter.destroy();
        assertNull(filter.getSourceHandler());
        assertNull(filter.mReceiveHandler);
        assertNull(filter.mVideoPaths);
        assertNull(filter.mTimeRanges);
        assertEquals(-1, filter.mCurVideoIndex);
    }
}
