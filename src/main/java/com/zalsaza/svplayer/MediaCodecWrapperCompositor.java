/*
 * Plays a sequence of clips whose video MIME types can differ, using one decoder per MIME type and
 * presenting them to the caller as a single ICodec. Input-side calls go to the decoder under
 * mCurrInputCodecKey and output-side calls to the one under mCurrOutputCodecKey, so the old
 * decoder can drain while input already targets the new one. MediaExtractorCompositor reports clip
 * changes through onExtractorChanged, which records a pending switch. queueInputBuffer,
 * dequeueOutputBuffer and releaseOutputBuffer then carry out that switch once end of stream has
 * passed through the old decoder. A decoder for the next clip's type may be configured and started
 * on a background thread beforehand and swapped in by switchCachedCodec. Each type has its own
 * InputSurface, and after a switch the renderer is pointed at the new one through
 * TextureSwitchListener or the owner surface.
 */
package com.zalsaza.svplayer;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import com.zalsaza.svplayer.surface.InputSurface;
import com.zalsaza.toolbox.log.YYLog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MediaCodecWrapperCompositor implements ICodec, MediaExtractorCompositorListener {
    /**
     * Keyed by MIME type; insertion order matters because isMediaCodecWrapper inspects the first
     * entry.
     */
    protected LinkedHashMap<String, ICodec> mCodecs = new LinkedHashMap<>();
    /**
     * Differs from mCurrOutputCodecKey only during a switch: after the end-of-stream buffer is
     * queued to the old decoder, input moves to the new type while output still drains the old
     * one.
     */
    protected String mCurrInputCodecKey = null;
    protected String mCurrOutputCodecKey = null;
    public static final boolean ENABLE_LOG = false;
    /**
     * One surface per MIME type, replaced whenever that type's decoder is configured with a fresh
     * surface through configureCodecWithNewInputSurface.
     */
    private LinkedHashMap<String, InputSurface> mInputSurfaces = new LinkedHashMap<>();
    /**
     * Surface handed in by the caller's configure; when no TextureSwitchListener is set, it is
     * reset from the current type's surface after each switch.
     */
    private InputSurface mOwnerInputSurface;

    public int codecCount() {
        return mCodecs.size();
    }

    /**
     * True from a switch or seek until dequeueOutputBuffer sees a real output buffer whose nonzero
     * timestamp differs from the last one.
     */
    public boolean isCodecSwitching() {
        return mCodecSwitching;
    }

    /**
     * When true, no decoder is prepared ahead, every switch rebuilds the decoder in place, and a
     * queued CODEC_CONFIG buffer is tracked for the later format change.
     */
    public void disableCacheCodec(boolean disable) {
        mDisableCacheCodec = disable;
    }

    private MediaExtractorCompositor mExtractorCompositor = null;

    public interface TextureSwitchListener {
        void onTextureSwitched(InputSurface surface);
    }

    private TextureSwitchListener mTextureSwitchListener;

    public void setTextureSwitchListener(TextureSwitchListener textureSwitchListener) {
        mTextureSwitchListener = textureSwitchListener;
    }

    public TextureSwitchListener getTextureSwitchListener() {
        return mTextureSwitchListener;
    }

    /**
     * Leaves the map empty with no current key, so the delegating calls return early or return
     * null until a key is made current and has a decoder.
     */
    public MediaCodecWrapperCompositor() throws IOException {}

    /**
     * The decoder is only created here; configure and start must follow before it decodes.
     */
    public MediaCodecWrapperCompositor(String keyMime, MediaDecoder.CodecType codecType) throws IOException {
        mCurrInputCodecKey = keyMime;
        mCurrOutputCodecKey = mCurrInputCodecKey;
        mCodecType = codecType;
        insertCodec(keyMime);
    }

    /**
     * The key is not checked; if no decoder is stored under it, isValidate fails and the
     * delegating calls do nothing.
     */
    public void makeCurrent(String keyMime) {
        mCurrInputCodecKey = keyMime;
        mCurrOutputCodecKey = mCurrInputCodecKey;
    }

    /**
     * A decoder already stored under the same MIME is replaced in the map, which is why
     * insertCodecWithInputSurface and onExtractorAdd check for the key first.
     */
    public ICodec insertCodec(String keyMime) throws IOException {
        ICodec codec = DecoderFactory.createDecoderByType(keyMime, mCodecType);
        mCodecs.put(keyMime, codec);
        YYLog.info("MediaCodecWrapperCompositor",
                "MediaCodecWrapperCompositor insertCodec mCurrInputCodecKey:" + mCurrInputCodecKey + " keyMime "
                        + keyMime);
        return codec;
    }

    @Override
    public void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        if (!isValidate()) {
            return;
        }
        mCodecs.get(mCurrInputCodecKey).configure(format, surface, crypto, flags);
    }

    /**
     * Guards the delegating calls: a current input key must be set and must have a decoder in the
     * map.
     */
    protected boolean isValidate() {
        if (mCurrInputCodecKey != null && mCodecs.containsKey(mCurrInputCodecKey)) {
            return true;
        }
        return false;
    }

    @Override
    public void start() {
        if (!isValidate()) {
            return;
        }
        mCodecs.get(mCurrInputCodecKey).start();
    }

    @Override
    public void stop() {
        if (!isValidate()) {
            return;
        }
        mCodecs.get(mCurrInputCodecKey).stop();
        YYLog.info("MediaCodecWrapperCompositor", "MediaCodecWrapperCompositor stop mCurrInputCodecKey:" + mCurrInputCodecKey);
    }

    /**
     * Releases every decoder, not only the current one, then handles any decoder still being
     * prepared, and drops the references so the instance is not used again.
     */
    @Override
    public void release() {
        if (!isValidate()) {
            return;
        }
        for (ICodec codec : mCodecs.values()) {
            codec.release();
            YYLog.info("MediaCodecWrapperCompositor",
                    "MediaCodecWrapperCompositor release mCurrInputCodecKey:" + mCurrInputCodecKey);
        }
        mCodecs = null;
        if (mCachedCodecRunnable != null) {
            mCachedCodecRunnable.mFormat = null;
            if (mCachedCodecRunnable.mCodec != null) {
                // stopAndRelease joins the preparation thread first, so the cached decoder is not
                // stopped while the worker is still configuring it.
                mCachedCodecRunnable.stopAndRelease();
            }
            mCachedCodecRunnable = null;
        }

        mOwnerInputSurface = null;
        mInputSurfaces = null;
        mFormatToSwitch = null;
        mFormatNext = null;
        mExtractorCompositor = null;
        mTextureSwitchListener = null;
    }

    @Override
    public ByteBuffer[] getInputBuffers() {
        if (!isValidate()) {
            return null;
        }
        return mCodecs.get(mCurrInputCodecKey).getInputBuffers();
    }

    @Override
    public ByteBuffer[] getOutputBuffers() {
        if (!isValidate()) {
            return null;
        }
        return mCodecs.get(mCurrOutputCodecKey).getOutputBuffers();
    }

    private boolean mCodecSwitching = false;

    @Override
    public int dequeueInputBuffer(long timeoutUs) {
        if (!isValidate()) {
            return -1;
        }
        // -1 equals MediaCodec.INFO_TRY_AGAIN_LATER, so the caller simply retries later and no new
        // data reaches the old decoder.
        if (mFormatToSwitch != null) {// 暂时不解码，等切换解码器以后才解码
            return -1;
        }
        return mCodecs.get(mCurrInputCodecKey).dequeueInputBuffer(timeoutUs);
    }

    @Override
    public void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        if (mFormatToSwitch != null) {// 暂时不队列
            // 最后一帧队列时，切换mCurrInputCodecKey保证下次发送数据到新的解码器（需要mFormatToSwitch存在）
            if (mFormatToSwitch != null && flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                // The key is the MIME of the clip that the extractor compositor reports as
                // current; the end-of-stream buffer still goes to the old decoder so that it
                // drains.
                String curKey = mExtractorCompositor.getFormat(mExtractorCompositor.getCurrentKey()).getString(MediaFormat.KEY_MIME);
                mCodecs.get(mCurrInputCodecKey).queueInputBuffer(index, offset, size, presentationTimeUs, flags);
                mCurrInputCodecKey = curKey;
            }

            // Any other buffer index handed in while a switch is pending is returned without being
            // queued to a decoder.
            return;
        }

        // 不做缓存解码器处理时记录CODEC_CONFIG，输出格式改变时据此处理
        if (flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG && mDisableCacheCodec) {
            mFlagBufferCodecConfig = true;
        }

        mCodecs.get(mCurrInputCodecKey).queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }

    /**
     * Timestamp of the previous output, used to detect the first new frame after a switch and to
     * fill in a zero timestamp on a rewritten end-of-stream buffer.
     */
    private long mLastPresentTimeUs = -1;
    /**
     * Set when the old decoder's end of stream has been hidden from the caller;
     * releaseOutputBuffer consumes it to force the switch.
     */
    private boolean mNeedSwitchOutputCodec = false;
    private boolean mDisableCacheCodec = false; // 不做缓存解码器处理
    private boolean mFlagBufferCodecConfig = false; // 已队列CODEC_CONFIG数据

    @Override
    public int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        if (!isValidate()) {
            return -1;
        }
        int index = mCodecs.get(mCurrOutputCodecKey).dequeueOutputBuffer(info, timeoutUs);

        // 有数据返回，说明已经切换成功（CODEC_CONFIG除外）
        if (info.presentationTimeUs == mLastPresentTimeUs) {
            mNeedSwitchOutputCodec = false;
        } else if (info.presentationTimeUs != 0 && index >= 0) {
            mCodecSwitching = false;
        }

        // Two cases lead here. In one, the old decoder reports end of stream while another type is
        // pending or coming next. In the other, with a CODEC_CONFIG buffer recorded, a decoder
        // reports a format change while several types are loaded.
        if (((mFormatToSwitch != null || mFormatNext != null) && (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                || (mFlagBufferCodecConfig && index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED && mCodecs.size() > 1)) {
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                // The bit is cleared so the caller keeps playing, and the switch happens when this
                // buffer is released. Example: the last timestamp is 5000000 and an end-of-stream
                // buffer with timestamp 0 arrives while mFormatToSwitch is set; the flags lose the
                // bit, the timestamp becomes 5000000 and mLastPresentTimeUs stays unchanged.
                info.flags &= ~MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                mNeedSwitchOutputCodec = true;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED && mCodecs.size() > 1) {
                if (!mDisableCacheCodec) {// 不做缓存解码器处理，不需要重写切换
                    mNeedSwitchOutputCodec = true;
                }
                mFlagBufferCodecConfig = false;// 无论是否disable都需要设置成false
            }

            // presentationTimeUs为0时，更新为上一次的presentationTimeUs
            if (info.presentationTimeUs == 0) {
                info.presentationTimeUs = mLastPresentTimeUs;
            }
        }
        if (mLastPresentTimeUs != info.presentationTimeUs) {
            mLastPresentTimeUs = info.presentationTimeUs;
        }

        return index;
    }

    @Override
    public MediaFormat getOutputFormat() {
        if (!isValidate()) {
            return null;
        }
        return mCodecs.get(mCurrOutputCodecKey).getOutputFormat();
    }

    @Override
    public void releaseOutputBuffer(int index, boolean render) {
        if (!isValidate()) {
            return;
        }
        mCodecs.get(mCurrOutputCodecKey).releaseOutputBuffer(index, render);

        //等(InputBuffer)队列后
        switchCodecIfNeed(mNeedSwitchOutputCodec);
        mNeedSwitchOutputCodec = false;
    }

    @Override
    public void flush() {
        if (!isValidate()) {
            return;
        }
        // Only the decoder under the input key is flushed, which is the same one as the output
        // decoder except during a switch.
        mCodecs.get(mCurrInputCodecKey).flush();

    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ByteBuffer getInputBuffer(int index) {
        if (!isValidate()) {
            return null;
        }
        return mCodecs.get(mCurrInputCodecKey).getInputBuffer(index);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ByteBuffer getOutputBuffer(int index) {
        if (!isValidate()) {
            return null;
        }
        return mCodecs.get(mCurrOutputCodecKey).getOutputBuffer(index);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MediaCodecInfo getCodecInfo() {
        if (!isValidate()) {
            return null;
        }
        return mCodecs.get(mCurrInputCodecKey).getCodecInfo();
    }


    /**
     * The current decoder gets a new surface of its own and is configured but not started. The
     * owner surface is reset from that stored surface only after configuration, once it is present
     * in mInputSurfaces.
     */
    public void configure(MediaFormat format, InputSurface inputSurface, MediaCrypto crypto, int flags) {
        if (!isValidate()) {
            return;
        }
        mOwnerInputSurface = inputSurface;
        configureCodecWithNewInputSurface(mCodecs.get(mCurrInputCodecKey), format, crypto, flags);
        mOwnerInputSurface.reset(mInputSurfaces.get(mCurrInputCodecKey));
    }


    /**
     * Format of a clip whose type differs from the running decoder; while set, input is blocked
     * except for the end-of-stream buffer.
     */
    private MediaFormat mFormatToSwitch = null;
    /**
     * Format of the next clip, cleared when it matches the new current type; while set, an
     * end-of-stream output is hidden and triggers a switch.
     */
    private MediaFormat mFormatNext = null;
    private MediaDecoder.CodecType mCodecType;

    /**
     * The surface's buffer size is set from the format before the decoder is configured to render
     * into that surface.
     */
    private static void configureCodec(ICodec codec, MediaFormat format, InputSurface inputSurface,
                                       MediaCrypto crypto, int flags) {
        configureInputSurface(format, inputSurface);
        codec.configure(format, inputSurface.getSurface(), crypto, flags);
    }

    private static void configureInputSurface(MediaFormat format, InputSurface inputSurface) {
        // Width is derived from the height and the "mpx-dar" value; for example, a height of 720
        // and a value of 1.5 give 1080x720, and a rotation of 90 or 270 swaps this to 720x1080.
        int width = (int) (format.getInteger("height") * format.getFloat("mpx-dar"));
        int height = format.getInteger("height");
        int rotation = 0;
        if (format.containsKey("rotation-degrees")) {
            rotation = format.getInteger("rotation-degrees");
        }
        if (rotation == 90 || rotation == 270) {
            int tmp = width;
            width = height;
            height = tmp;
        }
        inputSurface.getSurfaceTexture().setDefaultBufferSize(width, height);
    }


    @Override
    public void onExtractorAdd(String url, MediaExtractor extractor, MediaFormat format) {
        if (format == null || extractor == null) {
            return;
        }

        String codecKey = format.getString(MediaFormat.KEY_MIME);
        if (mCodecs.containsKey(codecKey)) {
            return;
        }

        insertCodecWithInputSurface(format);
    }

    /**
     * If IOException is thrown during creation, null is returned. If IllegalArgumentException is
     * thrown after creation, the decoder stays in the map in whatever state it reached.
     */
    public ICodec insertCodecWithInputSurface(MediaFormat format) {
        if (format == null) {
            return null;
        }
        ICodec codec = null;
        String codecKey = format.getString(MediaFormat.KEY_MIME);
        if (mCodecs.containsKey(codecKey)) {
            return mCodecs.get(codecKey);
        }

        try {
            codec = insertCodec(codecKey);
            configureCodecWithNewInputSurface(codec, format, null, 0);
            mCodecs.get(codecKey).start();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return codec;
    }

    // codec.start after
    public InputSurface configureCodecWithNewInputSurface(ICodec codec, MediaFormat format, MediaCrypto crypto, int flags) {
        String codecKey = format.getString(MediaFormat.KEY_MIME);
        InputSurface inputSurface = new InputSurface();
        inputSurface.setup();
        inputSurface.getSurfaceTexture().setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surface) {
            }
        });
        mInputSurfaces.put(codecKey, inputSurface);
        configureCodec(codec, format, inputSurface, crypto, flags);
        return inputSurface;
    }


    @Override
    public void onExtractorChanged(MediaFormat formatOld, MediaFormat formatCur, MediaFormat formatNext, MediaExtractor extractorNext, boolean isSeek) {
        if (formatCur == null || formatOld == null) {
            return;
        }
        String curKey = formatCur.getString(MediaFormat.KEY_MIME);
        String oldKey = formatOld.getString(MediaFormat.KEY_MIME);

        mFormatNext = formatNext;
        String nextKey = null;
        if (extractorNext != null) { // 下一个没有extractor的课程不需要解码
            // formatNext is read only when extractorNext exists; otherwise nextKey stays null and
            // so differs from curKey.
            nextKey = formatNext.getString(MediaFormat.KEY_MIME);
        }

        if (isSeek) {
            // After a seek, any decoder being prepared may be for the wrong clip, so it is waited
            // for, stopped and released, and a new one may be started below.
            if (mCachedCodecRunnable != null && mCachedCodecRunnable.mCodec != null) {
                mCachedCodecRunnable.stopAndRelease();
                mCachedCodecRunnable.mInputSurface.release();
            }
            mCachedCodecRunnable = null;

            // Unlike a normal switch there is no draining: both keys jump to the new type and its
            // decoder is rebuilt in place.
            if (!curKey.equals(oldKey)) {
                mCurrInputCodecKey = curKey;
                mCurrOutputCodecKey = curKey;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    reInitCodec(null, null, formatCur, true);
                } else {
                    restartCurCodec(formatCur);
                }
                // The renderer is moved to the new type's surface, as at a switch.
                if (getTextureSwitchListener() != null) {
                    mTextureSwitchListener.onTextureSwitched(mInputSurfaces.get(curKey));
                } else if (mOwnerInputSurface != null) {
                    mOwnerInputSurface.reset(mInputSurfaces.get(curKey));
                }
            }

            // A decoder is prepared ahead only when the next clip's type differs from the current
            // one.
            if (!curKey.equals(nextKey) && mFormatNext != null) {
                initCachedCodecAsync();
            }

            // Clearing mFormatToSwitch cancels any deferred switch, since the seek has already
            // settled the decoder, and input resumes at once.
            mCodecSwitching = true;
            mFormatToSwitch = null;
        } else if (curKey.equals(oldKey)) {
            if (!curKey.equals(nextKey) && mFormatNext != null) {
                initCachedCodecAsync();
            }
        } else {
            // When the clip after this one has the same new type, nothing needs preparing ahead,
            // so mFormatNext is cleared.
            if (curKey.equals(nextKey)) {
                mFormatNext = null;
            }
            mFormatToSwitch = formatCur; // 所有callback回调处理完以后再处理
        }
    }

    /**
     * Used below Lollipop: the same decoder is stopped, reconfigured with a fresh surface and
     * restarted instead of being released and recreated. The stored surface for the type is reset
     * from the new one before the decoder stops.
     */
    private void restartCurCodec(MediaFormat formatCur) {
        InputSurface inputSurface = new InputSurface();
        inputSurface.setup();
        inputSurface.getSurfaceTexture().setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surface) {
            }
        });


        mInputSurfaces.get(mCurrInputCodecKey).reset(inputSurface);
        mCodecs.get(mCurrInputCodecKey).stop();
        configureCodec(mCodecs.get(mCurrInputCodecKey), formatCur, inputSurface, null, 0);
        mCodecs.get(mCurrInputCodecKey).start();

        if (mOwnerInputSurface != null) {
            mOwnerInputSurface.reset(mInputSurfaces.get(mCurrInputCodecKey));
        }
    }

    /**
     * With force false, the call moves only the input key to the pending type. With force true,
     * which follows the old decoder's end of stream, it joins output to input and brings up the
     * new type's decoder.
     */
    public void switchCodecIfNeed(boolean force) {
        String oldOutputCodecKey = mCurrOutputCodecKey;
        if ((mFormatToSwitch != null || force) && mExtractorCompositor != null) {
            String newKey = "";
            if (mFormatToSwitch != null) {
                newKey = mFormatToSwitch.getString(MediaFormat.KEY_MIME);
            } else {
                if (mExtractorCompositor.getFormat(mExtractorCompositor.getCurrentKey()) == null) {
                    return;
                }

                newKey = mExtractorCompositor.getFormat(mExtractorCompositor.getCurrentKey()).getString(MediaFormat.KEY_MIME);
            }

            if (!force) {
                mCurrInputCodecKey = newKey;
                return;
            }

            mCurrOutputCodecKey = mCurrInputCodecKey;// 同步输入输出
            // 同类型或不做缓存解码器处理时重新初始化当前解码器，否则切换到缓存解码器
            if (oldOutputCodecKey.equals(newKey) || mDisableCacheCodec) {
                MediaFormat formatCur = mExtractorCompositor.getFormat(mExtractorCompositor.getCurrentKey());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    reInitCodec(null, null, formatCur, true);
                } else {
                    restartCurCodec(formatCur);
                }
            } else {
                // If no prepared decoder is ready, switchCachedCodec returns false and the decoder
                // already stored under newKey is kept as it is.
                switchCachedCodec(newKey);
                // Preparation for the following clip starts right away; reInitCodecAsync does
                // nothing while a prepared decoder still exists.
                if (mFormatToSwitch != null || mFormatNext != null) {
                    initCachedCodecAsync();
                }
            }

            // The listener takes precedence; the owner surface is reset only when no listener is
            // set.
            if (getTextureSwitchListener() != null && mInputSurfaces != null) {
                mTextureSwitchListener.onTextureSwitched(mInputSurfaces.get(newKey));
            } else {
                mOwnerInputSurface.reset(mInputSurfaces.get(newKey));
            }

            mFormatToSwitch = null;

            mCodecSwitching = true;
        }
    }

    /**
     * Swaps in the prepared decoder under newKey. The stored surface entry is reset from the
     * prepared one, and the old decoder is stopped (or reset if stop throws) and released. The
     * runnable's references are then cleared so that release() and seeks do not release the
     * decoder now in use.
     */
    private boolean switchCachedCodec(String newKey) {
        // 视频类型切换，需要释放老解码器，切换新的解码器
        if (mCachedCodecRunnable != null && mCachedCodecRunnable.mInputSurface != null && mCachedCodecRunnable.mCodec != null) {
            // The cached decoder may still be in preparation; it is waited for, since the fields
            // are cleared below and a preparation that ran after that would leave it unstarted.
            mCachedCodecRunnable.waitPrepared();
            mInputSurfaces.get(newKey).reset(mCachedCodecRunnable.mInputSurface);
            try {
                mCodecs.get(newKey).stop();
            } catch (Exception exp) {
                mCodecs.get(newKey).reset();
                YYLog.info("MediaCodecWrapperCompositor", "MediaCodecWrapperCompositor switchCachedCodec newKey " + newKey + " stop crash ");
            }
            mCodecs.get(newKey).release();
            mCodecs.put(newKey, mCachedCodecRunnable.mCodec);
            mCachedCodecRunnable.mInputSurface = null;
            mCachedCodecRunnable.mCodec = null;
            mCachedCodecRunnable.mFormat = null;
            mCachedCodecRunnable = null;
            return true;
        }
        return false;
    }

    /**
     * Prepares a decoder for the clip that the extractor compositor lists as next, unless caching
     * is disabled.
     */
    private void initCachedCodecAsync() {
        if (mDisableCacheCodec) { // 不做缓存解码器处理
            return;
        }
        String nextExtractorKey = mExtractorCompositor.getNextKey();
        MediaFormat format = mExtractorCompositor.getFormat(nextExtractorKey);
        reInitCodecAsync(format);
    }


    /**
     * Must run before any switch, since switching and preparing ahead read formats from the stored
     * compositor. One decoder is created, configured and started per distinct MIME type among the
     * formats, and a repeated type reuses the first.
     */
    public void initCodecs(MediaExtractorCompositor extractor)
            throws IllegalStateException, IOException {

        if (extractor == null) {
            return;
        }

        ArrayList<MediaFormat> formats = extractor.getFormats();

        mExtractorCompositor = extractor;

        for (MediaFormat format : formats) {
            insertCodecWithInputSurface(format);
        }
    }

    private ReInitCodecRunnable mCachedCodecRunnable;

    /**
     * Holds a decoder for the next clip's type while it is configured and started off the calling
     * thread. The surface is created in the constructor but set up inside reInitCodec on the
     * worker thread.
     */
    class ReInitCodecRunnable implements Runnable {
        MediaFormat mFormat;
        InputSurface mInputSurface;
        String mUrl;
        ICodec mCodec;
        Thread mThread;

        public ReInitCodecRunnable(MediaFormat format) {
            mFormat = format;
            mInputSurface = new InputSurface();
            String keyMime = format.getString(MediaFormat.KEY_MIME);
            mUrl = mExtractorCompositor.getNextKey();
            try {
                // If creation fails, mCodec stays null; run then does nothing, and
                // reInitCodecAsync may replace this runnable on its next call.
                mCodec = DecoderFactory.createDecoderByType(keyMime, mCodecType);
            } catch (IOException e) {
                YYLog.e("MediaCodecWrapperCompositor",
                        "MediaCodecWrapperCompositor ReInitCodecRunnable error mCurrInputCodecKey: message "
                                + e.getMessage());
            }
        }

        /** Waits until the preparation thread has ended; an interrupt is kept for the caller. */
        void waitPrepared() {
            try {
                // mThread is assigned in reInitCodecAsync before the thread starts, so this join
                // works for runnables created there.
                mThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        /** Stops and releases the cached decoder once its preparation has ended. */
        void stopAndRelease() {
            waitPrepared();
            mCodec.stop();
            mCodec.release();
        }

        @Override
        public void run() {
            // With no decoder created there is nothing to prepare, and the switch keeps the held one.
            if (mCodec != null) {
                // With a non-null codec and forceInit false, reInitCodec touches neither mCodecs
                // nor mInputSurfaces; it only sets up this runnable's surface, configures the
                // decoder into it and starts it.
                reInitCodec(mCodec, mInputSurface, mFormat, false);
            }
        }
    }

    /**
     * At most one cached decoder is prepared at a time, and the check skips the work while one
     * exists. The codec is configured and started on a separate thread, which switchCachedCodec
     * joins before it takes the codec.
     */
    private void reInitCodecAsync(MediaFormat format) {
        if (mCachedCodecRunnable != null && mCachedCodecRunnable.mCodec != null) {
            return;
        }

        if (format == null) {
            return;
        }

        mCachedCodecRunnable = new ReInitCodecRunnable(format);
        Thread initCachedCodecThread = new Thread(mCachedCodecRunnable);
        mCachedCodecRunnable.mThread = initCachedCodecThread;
        initCachedCodecThread.start();
    }

    /**
     * forceInit or a null codec means the decoder in mCodecs for this MIME type is stopped,
     * released and recreated. Otherwise the given codec, which is the cached one, is configured
     * with its own surface. If creation throws IOException, it is thrown on as an
     * IllegalStateException, as a decoder reports its own failures.
     */
    private void reInitCodec(ICodec newCodec, InputSurface inputSurface, MediaFormat format, boolean forceInit) {
        if (format == null) {
            return;
        }
        if (inputSurface == null || forceInit) {
            inputSurface = new InputSurface();
        }
        // Setup runs on whichever thread calls this method, which is the worker thread for a
        // prepared decoder.
        inputSurface.setup();
        inputSurface.getSurfaceTexture().setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surface) {
            }
        });

        String keyMime = format.getString(MediaFormat.KEY_MIME);

        if (newCodec == null || forceInit) {// 提前将Surface切换到新的解码器
            try {
                if (newCodec == null) {
                    // The entry in mInputSurfaces keeps its object and is reset from the fresh
                    // surface. The old decoder is then stopped, released and replaced under the
                    // same key.
                    mInputSurfaces.get(keyMime).reset(inputSurface);
                    mCodecs.get(keyMime).stop();
                    mCodecs.get(keyMime).release();
                    newCodec = DecoderFactory.createDecoderByType(keyMime, mCodecType);
                    mCodecs.put(keyMime, newCodec);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        configureCodec(newCodec, format, inputSurface, null, 0);
        newCodec.start();
    }


    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public String getName() {
        if (!isValidate()) {
            return null;
        }
        return mCodecs.get(mCurrInputCodecKey).getName();
    }

    @Override
    public void reset() {
        if (!isValidate()) {
            return;
        }
        mCodecs.get(mCurrInputCodecKey).reset();
    }

    public boolean isMediaCodecWrapper() {
        // isValidate requires the current entry to be in the map, so index 0 exists; the first
        // decoder inserted decides the answer.
        if (isValidate() && mCodecs != null && mCodecs.values().toArray()[0] != null) {
            return (mCodecs.values().toArray()[0] instanceof MediaCodecWrapper);
        }
        return false;
    }
}
