/*
 * STAND-IN for libFusionUtils.so, a native library the app loads (System.loadLibrary("FusionUtils"))
 * before libInstaVoIP.so. Its contents are not available and nothing in the app calls into it, so
 * the stand-in is an empty library: it only has to load. See stubs/instavoip/README.md.
 */
int fusionutils_standin(void) { return 0; }
