package com.minovex.instavoip.video;

/**
 * The platform side of a VideoConversation. It is told about every channel added to or removed
 * from the conversation before the native list changes.
 */
public interface VideoConversationPlatform {
    /**
     * Throwing refuses the channel: VideoConversation.ChannelList.add then returns false.
     */
    void addVideoChannel(VideoChannel videoChannel) throws Exception;

    void removeVideoChannel(VideoChannel videoChannel);
}
