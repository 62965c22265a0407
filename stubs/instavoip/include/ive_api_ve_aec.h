/* STAND-IN for the InstaVoIP engine header ive_api_ve_aec.h: everything is in ive_standin.h (see stubs/instavoip/README.md). */
#include "ive_standin.h"
