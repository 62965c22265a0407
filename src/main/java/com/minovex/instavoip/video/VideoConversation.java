package com.minovex.instavoip.video;

import java.util.Collection;
import java.util.Iterator;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * VideoConversation is the object passed with a video session callback.  The purpose of this interface is to manage the
 * video channels going to and from a connection.
 */

@Name("IVideoConversation")
@Namespace("minovex::instavoip::video")
@Platform(include="ive_api_video_conversation.h")
public class VideoConversation extends Pointer {

    /**
     * Instances come from Factory.build.
     */
    protected VideoConversation(){}

    /**
     * Identifies the platform specific implementation for this instance.  This should be set by the platform specific
     * factory when this object is created.
     */

    private VideoConversationPlatform platformObject = null;

    /**
     * channels() copies this into each ChannelList it returns.
     */
    public void setPlatformObject(VideoConversationPlatform platformObj) {
        this.platformObject = platformObj;
    }

    public VideoConversationPlatform getPlatformObject() {
        return platformObject;
    }

    /**
     * Factory interface for creating new iconversation objects
     */
    public static class Factory extends Pointer {
        /**
         * This method is called by the implementation library at the appropriate time to create a new conversation
         * response object for interaction on a callback.
         * @return A new conversation response object.
         */
        public static VideoConversation build() {
            return _build();
        }

        /**
         * This method is called by the implementation library at the appropriate time to destroy a new conversation
         * response object for interaction on a callback.
         */
        public static native void destroy(VideoConversation conversation);

        /**
         * This method is called by the implementation library at the appropriate time to create a new conversation
         * response object for interaction on a callback.
         * @return A new conversation response object.
         */
        @Name("build")
        private static native VideoConversation _build();
    }

    /**
     * Access list of channels for the current conversation
     * @see com.minovex.instavoip.video.VideoChannel
     * @see com.minovex.instavoip.video.VideoChannelPlatform
     * @see com.minovex.instavoip.video.VideoConversationPlatform
     * @return ChannelList object.
     */
    public ChannelList channels() {
        // A fresh native reference is returned on each call, so the platform object is reattached
        // every time. If it was never set, add and remove skip the platform hooks.
        ChannelList c = _channels();
        c.setPlatformObject(platformObject);
        return c;
    }

    @ByRef @Name("channels")
    private native ChannelList _channels();

    ////////////////////////////////
    // -- ChannelList --
    ////////////////////////////////

    @Name("IChannelList")
    public class ChannelList extends Pointer implements Collection<VideoChannel> {
        /**
         * Not for external use
         */
        private VideoConversationPlatform platformObject = null;

        /**
         * Not for external use
         */
        private void setPlatformObject(VideoConversationPlatform platformObj) {
            this.platformObject = platformObj;
        }

        /**
         * The platform layer is told first. If it throws, the native list is left untouched and
         * false is returned. Dispatch matches the exact runtime class, so a subclass of
         * CameraChannel or RtpVideoChannel goes to the generic native add.
         */
        public boolean add(VideoChannel videoChannel) {
            boolean rtn = false;
            try {
                if (platformObject != null)
                    platformObject.addVideoChannel(videoChannel);
            }
            catch (final Exception e) {
                return false;
            }

            if (videoChannel.getClass().equals(CameraChannel.class))
                rtn = add((CameraChannel) videoChannel);
            else if (videoChannel.getClass().equals(RtpVideoChannel.class))
                rtn = add((RtpVideoChannel) videoChannel);
            else
                rtn = _add(videoChannel);

            return rtn;
        }

        public native boolean contains(CameraChannel channel);

        /**
         * Only the exact CameraChannel and RtpVideoChannel classes are asked of the native side.
         * Any other object, including subclasses, gives false.
         */
        public boolean contains(Object o) {
            boolean rtn = false;
            if (o.getClass().equals(CameraChannel.class))
                rtn = contains((CameraChannel)o);
            else if (o.getClass().equals(RtpVideoChannel.class))
                rtn = contains((RtpVideoChannel) o);

            return rtn;
        }

        public native boolean contains(RtpVideoChannel channel);

        @Override
        public native boolean isEmpty();

        @Override
        public Iterator<VideoChannel> iterator() {
            // The iterator is native and does not support remove.
            return _iterator();
        }

        public native int size();

        @Override
        public boolean remove(Object o) {
            // The platform layer is told before the native removal, whatever that returns, and its
            // exceptions propagate, unlike in add. o must be a VideoChannel because of the cast.
            if (platformObject != null)
                platformObject.removeVideoChannel((VideoChannel)o);
            boolean rtn = false;
            if (o.getClass().equals(CameraChannel.class))
                rtn = remove((CameraChannel)o);
            else if (o.getClass().equals(RtpVideoChannel.class))
                rtn = remove((RtpVideoChannel)o);
            else
                rtn = remove((VideoChannel)o);

            return rtn;
        }

        ////////////////////////////////
        // -- Unsupported operations --
        ////////////////////////////////

        @Override
        public boolean addAll(Collection<? extends VideoChannel> collection) {
            // Bulk operations and toArray are unsupported. Only single add, remove and contains,
            // size, isEmpty and iteration work.
            throw new UnsupportedOperationException();
        }

        @Override
        public void clear() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean containsAll(Collection<?> collection) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean removeAll(Collection<?> collection) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean retainAll(Collection<?> collection) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object[] toArray() {
            throw new UnsupportedOperationException();
        }

        @Override
        public <T> T[] toArray(T[] array) {
            throw new UnsupportedOperationException();
        }

        ////////////////////////////////
        // -- INTERNAL IMPL --
        ////////////////////////////////

        @Name("add")
        private native boolean _add(VideoChannel channel);

        private native boolean add(CameraChannel channel);

        private native boolean add(RtpVideoChannel channel);

        @Name("iterator")
        private native ChannelIterator _iterator();

        private native boolean remove(CameraChannel channel);

        private native boolean remove(RtpVideoChannel channel);

        private native boolean remove(VideoChannel channel);

        ////////////////////////////////
        // -- IChannelIterator --
        ////////////////////////////////

        @Name("IChannelIterator")
        public class ChannelIterator extends Pointer implements Iterator<VideoChannel> {
            @Override
            public native boolean hasNext();

            @Override
            @ByRef
            public native VideoChannel next();

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        }
    }
}
