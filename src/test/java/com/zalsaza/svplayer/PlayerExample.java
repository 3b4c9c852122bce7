/*
 * Decodes three clips, AVC then HEVC then AVC, through one compositor codec fed by a compositor
 * extractor, and passes each decoded frame's timestamp as a sample to a source compositor filter
 * with a printing downstream filter. The codec needs all clips added to the extractor before
 * initCodecs, then configure, then start. The filter learns the clip paths and the extractor's
 * handler through its parameter.
 */
package com.zalsaza.svplayer;

import android.media.MediaFormat;
import android.os.Looper;

import com.zalsaza.gpuimagefilter.filter.BaseFilter;
import com.zalsaza.gpuimagefilter.filter.SourceCompositorFilter;
import com.zalsaza.gpuimagefilter.param.SourceCompositorFilterParameter;
import com.zalsaza.svplayer.surface.InputSurface;
import com.zalsaza.ymrmodel.YYMediaSample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** Plays clips of two types through one decoder compositor and a linked filter: mvn -B test -Dtest=PlayerExample */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {
    @Test
    public void run() throws Exception {
        // Called first so the helper's setup is in place before any codec or extractor is built.
        MediaCodecWrapperCompositorTest.addDecoders();
        // The video type changes twice along the list, so decoding crosses from one type to the
        // other and back.
        List<String> clips = List.of(
                MediaCodecWrapperCompositorTest.clip(1, MediaFormat.MIMETYPE_VIDEO_AVC, 3),
                MediaCodecWrapperCompositorTest.clip(2, MediaFormat.MIMETYPE_VIDEO_HEVC, 2),
                MediaCodecWrapperCompositorTest.clip(3, MediaFormat.MIMETYPE_VIDEO_AVC, 3));

        // The mime given here matches the first clip's type.
        MediaCodecWrapperCompositor codec = new MediaCodecWrapperCompositor(MediaFormat.MIMETYPE_VIDEO_AVC, MediaDecoder.CodecType.MEDIACODEC);
        MediaExtractorCompositor extractor = new MediaExtractorCompositor(codec);
        for (String clip : clips) {
            extractor.addVideo(clip);
        }
        // Placed after the loop so that the extractor already holds every clip.
        codec.initCodecs(extractor);
        codec.setTextureSwitchListener(surface -> System.out.println("texture switched to " + surface.getSurface()));
        // Takes the format of whichever clip key the extractor currently reports.
        codec.configure(extractor.getFormat(extractor.getCurrentKey()), new InputSurface(), null, 0);
        codec.start();

        SourceCompositorFilter filter = new SourceCompositorFilter() {
            @Override
            protected void onRangesReceived(LinkedHashMap<String, TimeRange> tempRanges) {
                // The parent runs first, so the print after it shows the fields as updated by the
                // received ranges.
                super.onRangesReceived(tempRanges);
                System.out.println("filter: continuous ranges " + mTimeRanges + ", current video index " + mCurVideoIndex);
            }
        };
        filter.init(RuntimeEnvironment.getApplication(), 1280, 720, true, 0);
        SourceCompositorFilterParameter parameter = new SourceCompositorFilterParameter();
        parameter.mVideoPaths = new ArrayList<>(clips);
        parameter.setCurVideoPath(clips.get(0));
        // Shares the extractor's handler with the filter, the only link between them here.
        parameter.setHandler(extractor.getHandler());
        BaseFilter.FilterInfo filterInfo = new BaseFilter.FilterInfo();
        filterInfo.mFilterConfigs.put(0, parameter);
        filter.setFilterInfo(filterInfo);
        filter.setDownStream(new BaseFilter() {
            @Override
            public boolean processMediaSample(YYMediaSample mediaSample, Object key) {
                System.out.println("next filter: sample at " + mediaSample.mTimestampUs + " us");
                return true;
            }
        });

        MediaCodecWrapperCompositorTest.decode(codec, extractor, (clip, timeUs) -> {
            System.out.println("decoded: sample of clip " + clip + " by " + codec.mCurrOutputCodecKey);
            YYMediaSample sample = new YYMediaSample();
            sample.mTimestampUs = timeUs;
            filter.processMediaSample(sample, null);
            // Runs any messages waiting on the main looper before the next sample is decoded.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        });
        System.out.println("end of stream; decoders " + codec.codecCount());
        filter.destroy();
        codec.release();
    }
}
