package com.minovex.instavoip.info;

import com.minovex.instavoip.ve.AudioCodecInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * The ordered audio codecs of a PreferredList, first preferred first. A Collection view of the
 * native list: add, clear, contains, size, isEmpty and iteration reach native code; the bulk
 * mutators and remove are not supported.
 */
@Namespace("minovex::instavoip")
@Name("IAudioCodecList")
@Platform(include = "ive_api_info_codec_manager.h")
public class AudioCodecList extends Pointer implements Collection<AudioCodecInfo.Codec> {
    protected AudioCodecList() {}

    public native boolean isEmpty();

    public native int size();

    public native void clear();

    /**
     * Appends the codec at the lowest preference. A codec already in the list is not added again
     * and false is returned.
     */
    public boolean add(AudioCodecInfo.Codec codec) {
        return add(codec.toCpp());
    }
    private native boolean add(@ByRef AudioCodecInfo._Codec codec);

    @Name("contains")
    private native boolean containsCodec(@ByRef AudioCodecInfo._Codec codec);
    /**
     * A null argument throws NullPointerException. An argument that is not an
     * AudioCodecInfo.Codec throws ClassCastException.
     */
    public boolean contains(Object codec) {
        return containsCodec(((AudioCodecInfo.Codec) codec).toCpp());
    }

    @Name("at") private native @ByRef @Const AudioCodecInfo._Codec codecAt(int index);

    /**
     * Iterates over a copy taken when the iterator is made.
     */
    public Iterator<AudioCodecInfo.Codec> iterator() {
        ArrayList<AudioCodecInfo.Codec> codecs = new ArrayList<AudioCodecInfo.Codec>();
        for (int i = 0; i < size(); i++) {
            codecs.add(AudioCodecInfo.Codec.valueOf(codecAt(i)));
        }
        return codecs.iterator();
    }

    public boolean addAll(Collection<? extends AudioCodecInfo.Codec> codecList) {
        throw new UnsupportedOperationException();
    }

    public boolean containsAll(Collection<?> arg0) {
        throw new UnsupportedOperationException();
    }

    public boolean remove(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public boolean removeAll(Collection<?> codecList) {
        throw new UnsupportedOperationException();
    }

    public boolean retainAll(Collection<?> arg0) {
        throw new UnsupportedOperationException();
    }

    public Object[] toArray() {
        throw new UnsupportedOperationException();
    }

    public <T> T[] toArray(T[] array) {
        throw new UnsupportedOperationException();
    }
}
