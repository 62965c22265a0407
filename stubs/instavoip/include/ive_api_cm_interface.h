/* STAND-IN for the InstaVoIP engine header ive_api_cm_interface.h: everything is in ive_standin.h (see stubs/instavoip/README.md). */
#include "ive_standin.h"
