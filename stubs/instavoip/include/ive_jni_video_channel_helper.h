/* STAND-IN for the InstaVoIP engine header ive_jni_video_channel_helper.h: everything is in ive_standin.h (see stubs/instavoip/README.md). */
#include "ive_standin.h"
