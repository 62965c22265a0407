/*
 * STAND-IN for the InstaVoIP engine (the native C++ library behind the com.minovex.instavoip
 * JavaCPP bindings). The engine, its headers and its libraries are not available, so this
 * header-only stand-in gives every type the bindings name (see stubs/instavoip/README.md). It is
 * not a SIP or RTP stack: nothing goes on the network and no audio is played. It keeps the state a
 * phone would keep (accounts in the info tree, lines, calls, hold, mute, tones, DTMF, transfers)
 * and fires the PhoneLineHandler callbacks in the order the app expects.
 *
 * Timing:
 *  - Local actions (ILine::hangup, accept, reject, redirect, transferTo, mergeWithLine,
 *    goForeground, PhoneLineManager::sendCall) fire their callbacks synchronously, in the calling
 *    thread, before they return. sendCall fires callOutgoing inside sendCall.
 *  - Everything the network would deliver (registration replies, the far end's ringback and
 *    answer, incoming calls, far-end hangup and DTMF, chat results, transfer refusals) is delivered
 *    on the stand-in's engine thread, one event after the other, each after its delay:
 *      registrar replies and ringback: networkDelay (default 100 ms) each step;
 *      the far end answers answerDelay (default 500 ms) after its ringback; -1 = only when
 *      standin::answer() (FarEnd.answer in Java) says so.
 *    The engine thread exists only while events are queued, and catches every exception a callback
 *    throws (it prints it to stderr), so nothing escapes a native thread.
 *  - The far-end control (ive_standin_farend.h, Java com.minovex.instavoip.standin.FarEnd) can
 *    pause/resume the engine thread and wait until it is idle.
 *
 * Everything is inline: the only translation unit is the one JavaCPP generates (InstaVoIP.cpp),
 * which includes the ive_api_*.h headers after <jni.h>.
 */
#ifndef IVE_STANDIN_H
#define IVE_STANDIN_H

#include <jni.h>

#include <algorithm>
#include <atomic>
#include <chrono>
#include <climits>
#include <condition_variable>
#include <cstdio>
#include <cstdlib>
#include <cstring>
#include <deque>
#include <exception>
#include <functional>
#include <map>
#include <memory>
#include <mutex>
#include <set>
#include <sstream>
#include <stdexcept>
#include <string>
#include <thread>
#include <utility>
#include <vector>

/*
 * JavaCPP keeps FunctionPointer callbacks (JniPhoneLineHandlerHelper's listeners) through weak
 * global references except on Android, where its generated code maps them to strong ones. The
 * project keeps no Java reference to those listeners, so on a desktop JVM a GC would break every
 * callback. Do here what JavaCPP does on Android. This header comes after <jni.h>, so only the
 * generated code's calls are affected.
 */
#if !defined(__ANDROID__)
#undef NewWeakGlobalRef
#undef DeleteWeakGlobalRef
#define NewWeakGlobalRef(obj) NewGlobalRef(obj)
#define DeleteWeakGlobalRef(obj) DeleteGlobalRef(obj)
#endif

/* Accepts and ignores any arguments: members the app's jobs never reach. */
#define IVE_STANDIN_IGNORE(name) template<class... A> void name(A&&...) {}

namespace minovex {
namespace instavoip {

namespace detail {

inline std::string str(const char* s) { return s == NULL ? std::string() : std::string(s); }

struct EnumName { int value; const char* name; };

inline const char* lookupName(const EnumName* names, size_t n, int v) {
    for (size_t i = 1; i < n; i++) if (names[i].value == v) return names[i].name;
    return "UNKNOWN";
}

inline int lookupValue(const EnumName* names, size_t n, const char* name, int fallback) {
    for (size_t i = 1; i < n; i++) if (name != NULL && strcmp(names[i].name, name) == 0) return names[i].value;
    return fallback;
}

/*
 * The enum peers: valueOf hands back a reference to storage that lives as long as the process
 * (a node-based map), the same address for the same value every time.
 */
template<class X> class EnumValue {
public:
    static const X& valueOf(int v) {
        static std::mutex* m = new std::mutex();
        static std::map<int, X>* table = new std::map<int, X>();
        std::lock_guard<std::mutex> g(*m);
        typename std::map<int, X>::iterator it = table->find(v);
        if (it == table->end()) it = table->insert(std::make_pair(v, X(v))).first;
        return it->second;
    }
    int value() const { return v_; }
    const char* name() const { return X::nameOf(v_); }
    const char* toString() const { return X::nameOf(v_); }
    const char* token() const { return X::nameOf(v_); }
    bool operator==(const X& o) const { return v_ == o.v_; }
    bool operator!=(const X& o) const { return v_ != o.v_; }
protected:
    explicit EnumValue(int v) : v_(v) {}
    int v_;
};

} // namespace detail

#define IVE_STANDIN_ENUM(X, ...) \
    struct X : ::minovex::instavoip::detail::EnumValue<X> { \
        explicit X(int v) : ::minovex::instavoip::detail::EnumValue<X>(v) {} \
        static const ::minovex::instavoip::detail::EnumName* names(size_t* n) { \
            static const ::minovex::instavoip::detail::EnumName table[] = { {INT_MIN, ""}, __VA_ARGS__ }; \
            *n = sizeof(table) / sizeof(table[0]); return table; } \
        static const char* nameOf(int v) { size_t n; const ::minovex::instavoip::detail::EnumName* t = names(&n); \
            return ::minovex::instavoip::detail::lookupName(t, n, v); } \
        static const X& valueOf(int v) { return ::minovex::instavoip::detail::EnumValue<X>::valueOf(v); } \
        static const X& valueOf(const char* name) { size_t n; const ::minovex::instavoip::detail::EnumName* t = names(&n); \
            return ::minovex::instavoip::detail::EnumValue<X>::valueOf(::minovex::instavoip::detail::lookupValue(t, n, name, 0)); } \
    };

class ILine;
class IPlmCall;
class IAccount;
class ICall;
class IChatSession;
class IContact;
class IVoipRequest;
class IConversation;
class IPresenceMessage;
class ISipAccountConfig;
class IPreferredList;
class IInstaVoIP;
namespace detail { class Core; inline Core& core(); }

//--------------------------------------------------------------------------------------------------
// ve::IAudioCodecInfo
namespace ve {

class IAudioCodecInfo {
public:
    IVE_STANDIN_ENUM(Codec,
        {0, "INVALID"}, {1, "G711U"}, {2, "G711A"}, {3, "G722"}, {4, "G723_1"}, {6, "G726_16"},
        {7, "G726_24"}, {8, "G726_32"}, {9, "G726_40"}, {10, "G729"}, {11, "DVI4"}, {12, "DVI4_WB"},
        {13, "TDVC"}, {14, "T38"}, {15, "GSM"}, {16, "SPEEX"}, {17, "SPEEX_FEC"}, {18, "SPEEX_WB"},
        {19, "SPEEX_WB_FEC"}, {20, "ILBC30"}, {21, "TEL_EVENT"}, {22, "G722_1"}, {23, "G722_2"},
        {24, "BV_32"}, {25, "BV_32_FEC"}, {26, "L16_PCM"}, {27, "L16_PCM_WB"}, {28, "L16_PCM_UWB"},
        {29, "SPEEX_UWB"}, {34, "DVI4_UWB"}, {35, "G728"}, {36, "ILBC20"}, {37, "L16_PCM_CD"},
        {38, "L16_PCM_LE"}, {39, "L16_PCM_LE_WB"}, {40, "L16_PCM_LE_UWB"}, {41, "L16_PCM_LE_CD"},
        {42, "AAC_TCC"}, {43, "SILK_NB"}, {44, "SILK_WB"}, {45, "OPUS"})

    explicit IAudioCodecInfo(int codec) : type_(codec), packetRate_(20) {}

    /* One info object per codec, for the life of the process. */
    static IAudioCodecInfo& find(const Codec& codec) {
        static std::mutex* m = new std::mutex();
        static std::map<int, IAudioCodecInfo>* table = new std::map<int, IAudioCodecInfo>();
        std::lock_guard<std::mutex> g(*m);
        std::map<int, IAudioCodecInfo>::iterator it = table->find(codec.value());
        if (it == table->end()) it = table->insert(std::make_pair(codec.value(), IAudioCodecInfo(codec.value()))).first;
        return it->second;
    }
    const Codec& type() const { return Codec::valueOf(type_); }
    const char* algorithm() const { return Codec::nameOf(type_); }
    const char* name() const { return Codec::nameOf(type_); }
    int packetRate() const { return packetRate_; }
    void setPacketRate(int rate) { packetRate_ = rate; }
    bool operator==(const IAudioCodecInfo* o) const { return o != NULL && o->type_ == type_; }
    bool operator==(const Codec& c) const { return c.value() == type_; }
private:
    int type_;
    int packetRate_;
};

} // namespace ve

//--------------------------------------------------------------------------------------------------
// license managers: no license is ever accepted
class ILicenseManager {
public:
    bool loadLicenseFromMemory(const char*) { return false; }
};

class JavaLicenseManager {
public:
    JavaLicenseManager() {}
    bool loadLicenseFromMemory(const char*) { return false; }
};

//--------------------------------------------------------------------------------------------------
// IVoiceEngine
class IVoiceEngine {
public:
    IVE_STANDIN_ENUM(SamplingRate, {80, "NARROWBAND_8_KHZ"}, {160, "WIDEBAND_16_KHZ"}, {320, "ULTRA_WIDEBAND_32_KHZ"}, {480, "CD_AUDIO_48_KHZ"})
    IVE_STANDIN_ENUM(Tone, {0, "NONE"}, {1, "DIALTONE"}, {2, "STUTTER_DIALTONE"}, {3, "RINGTONE"}, {4, "RINGBACK"},
        {5, "BUSY"}, {6, "FAST_BUSY"}, {7, "OFF_HOOK_ALERT"}, {8, "OFF_HOOK_ALERT_ALT"}, {9, "CALL_WAITING"},
        {10, "INVALID_NUMBER"}, {11, "INVALID_NUMBER_ALT"})

    /* The codecs the engine offers: the built-in ones plus what the installers add. */
    class ISystemCodecList {
    public:
        class ICodecIterator {
        public:
            explicit ICodecIterator(const std::vector<int>& codecs) : codecs_(codecs), pos_(0) {}
            bool hasNext() const { return pos_ < codecs_.size(); }
            const ve::IAudioCodecInfo::Codec& next() {
                if (pos_ >= codecs_.size()) throw std::out_of_range("no more codecs");
                return ve::IAudioCodecInfo::Codec::valueOf(codecs_[pos_++]);
            }
            void destroy() { delete this; }
        private:
            std::vector<int> codecs_;
            size_t pos_;
        };
        bool isEmpty() const { std::lock_guard<std::mutex> g(m_); return codecs_.empty(); }
        int size() const { std::lock_guard<std::mutex> g(m_); return (int)codecs_.size(); }
        bool contains(const ve::IAudioCodecInfo::Codec& c) const {
            std::lock_guard<std::mutex> g(m_);
            return std::find(codecs_.begin(), codecs_.end(), c.value()) != codecs_.end();
        }
        ICodecIterator* iterator() const { std::lock_guard<std::mutex> g(m_); return new ICodecIterator(codecs_); }
        void add(int codec) {
            std::lock_guard<std::mutex> g(m_);
            if (std::find(codecs_.begin(), codecs_.end(), codec) == codecs_.end()) codecs_.push_back(codec);
        }
        void reset() {
            std::lock_guard<std::mutex> g(m_);
            static const int builtIn[] = {1, 2, 3, 10, 15, 21, 26, 27};   // G711U G711A G722 G729 GSM TEL_EVENT L16
            codecs_.assign(builtIn, builtIn + sizeof(builtIn) / sizeof(builtIn[0]));
        }
    private:
        mutable std::mutex m_;
        std::vector<int> codecs_;
    };

    IVoiceEngine() : initialized_(false), rate_(160) { codecs_.reset(); }
    static IVoiceEngine& instance() { static IVoiceEngine* e = new IVoiceEngine(); return *e; }

    ILicenseManager& licenseManager() { return license_; }
    void init(const SamplingRate& rate, unsigned int poolSize = 0) { (void)poolSize; rate_ = rate.value(); initialized_ = true; }
    void cleanUp() { initialized_ = false; codecs_.reset(); }
    bool isInitialized() const { return initialized_; }
    int samplingRate() const { return rate_; }
    const ISystemCodecList& systemCodecList() const { return codecs_; }
    ISystemCodecList& codecs() { return codecs_; }

    void sendWakeTick() {}
    void logJitterBufferStats() {}
    int getVoiceEngineTaskThreadId() { return 0; }
    IVE_STANDIN_IGNORE(loadToneSheetsFromMemory)
    IVE_STANDIN_IGNORE(replaceToneSheetsFromMemory)
    IVE_STANDIN_IGNORE(loadToneSheetsFromFile)
    IVE_STANDIN_IGNORE(replaceToneSheetsFromFile)
    IVE_STANDIN_IGNORE(removeEqualizer)
    int addEqualizer(const char*, const SamplingRate&, int, const short*) { return ++equalizers_; }
private:
    ILicenseManager license_;
    ISystemCodecList codecs_;
    bool initialized_;
    int rate_;
    int equalizers_ = 0;
};

//--------------------------------------------------------------------------------------------------
// ISyslog: prints to stderr once a printf sink is set up
class ISyslog {
public:
    IVE_STANDIN_ENUM(Severity, {0, "EMERGENCY"}, {1, "ALERT"}, {2, "CRITICAL"}, {3, "ERROR"}, {4, "WARNING"},
        {5, "NOTICE"}, {6, "INFO"}, {7, "DEBUGGING"}, {15, "TRACE"}, {255, "OFF"})

    static ISyslog& instance() { static ISyslog* s = new ISyslog(); return *s; }
    bool init() { return true; }
    void cleanUp() { printf_ = false; }
    void setRawPrintfEnable(bool) {}
    bool sinkInitPrintf() { printf_ = true; return true; }
    bool sinkInitFprintf(const char*) { return true; }
    bool sinkInitUdp() { return true; }
    const char* sinkFprintfRotateFile() { return ""; }
    int udpStart(const char*, int) { return 0x01; }   // DISABLED: no UDP sink here
    int udpStatus() { return 0x01; }
    void udpStop() {}
    void setSeverity(const Severity& s) { severity_ = s.value(); }
    bool wouldLog(int, const Severity& s) { return s.value() <= severity_; }
    bool wouldLog(const char*, const Severity& s) { return s.value() <= severity_; }
    bool setMsgIdSeverity(int, const Severity&) { return true; }
    const Severity& msgIdSeverity(int) { return Severity::valueOf(severity_); }
    int write(int msgId, const Severity& s, const char* message) {
        if (printf_ && s.value() <= severity_) fprintf(stderr, "[instavoip-standin %d %s] %s\n", msgId, s.name(), detail::str(message).c_str());
        return 0;
    }
    const char* msgIdToString(int) { return ""; }
    int lookupMsgId(const char*) { return 0; }
    int registerMsgId(const char*) { return 0; }
private:
    bool printf_ = false;
    int severity_ = 6;
};

//--------------------------------------------------------------------------------------------------
// ve: audio channels
namespace ve {

class IAudioChannel;
typedef void (*VadChangeFn)(IAudioChannel*, bool);

class IAudioChannel {
public:
    IVE_STANDIN_ENUM(EchoCanceller, {1, "NONE"}, {2, "AEC"}, {3, "LEC"})
    IVE_STANDIN_ENUM(Mode, {0, "NONE"}, {1, "RX"}, {2, "TX"}, {3, "BOTH"})
    IVE_STANDIN_ENUM(Flag, {0, "NONE"})
    IVE_STANDIN_ENUM(NamedEventSource, {0, "NONE"}, {0x10000, "ANALOG"}, {0x20000, "DIGITAL"})
    IVE_STANDIN_ENUM(NamedEventType, {0, "NONE"}, {0x1000000, "DTMF"})
    IVE_STANDIN_ENUM(PlaybackEvent, {-1, "ERROR_ABORT"}, {1, "CLIP_COMPLETE"}, {2, "SESSION_COMPLETE"}, {3, "SESSION_DESTROYED"})

    typedef void (*NamedEventFn)(IAudioChannel*, const NamedEventType&, const NamedEventSource&, char);
    typedef void (*PlaybackEventFn)(IAudioChannel*, const PlaybackEvent&);

    struct Factory {
        static void destroy(IAudioChannel* channel) { (void)channel; }   // channels are owned by the engine
    };

    virtual ~IAudioChannel() {}
    virtual const char* type() const = 0;

    static IAudioChannel& findInNameServer(const char* name) {
        std::lock_guard<std::mutex> g(nameServerMutex());
        std::map<std::string, IAudioChannel*>::iterator it = nameServer().find(detail::str(name));
        if (it == nameServer().end()) throw std::runtime_error("no channel with that name");
        return *it->second;
    }
    void addToNameServer(const char* name) { std::lock_guard<std::mutex> g(nameServerMutex()); nameServer()[detail::str(name)] = this; }
    void removeFromNameServer() {
        std::lock_guard<std::mutex> g(nameServerMutex());
        for (std::map<std::string, IAudioChannel*>::iterator it = nameServer().begin(); it != nameServer().end(); )
            if (it->second == this) nameServer().erase(it++); else ++it;
    }

    // state every channel keeps
    bool isRunning() const { return running_; }
    bool isRxMuted() const { return rxMuted_; }
    void muteRx(bool mute) { rxMuted_ = mute; }
    bool isTxMuted() const { return txMuted_; }
    void muteTx(bool mute) { txMuted_ = mute; }
    int getVolumeRx() const { return volumeRx_; }
    void setVolumeRx(int db) { volumeRx_ = db; }
    int getVolumeTx() const { return volumeTx_; }
    void setVolumeTx(int db) { volumeTx_ = db; }
    void setRunning(bool running) { running_ = running; }
protected:
    static std::map<std::string, IAudioChannel*>& nameServer() { static std::map<std::string, IAudioChannel*>* m = new std::map<std::string, IAudioChannel*>(); return *m; }
    static std::mutex& nameServerMutex() { static std::mutex* m = new std::mutex(); return *m; }
    bool running_ = false;
    bool rxMuted_ = false;
    bool txMuted_ = false;
    int volumeRx_ = 0;
    int volumeTx_ = 0;
};

/* The channel of the device's microphone and speaker. */
class IAnalogChannel : public IAudioChannel {
public:
    IAnalogChannel() {}
    explicit IAnalogChannel(unsigned char id) : id_(id) {}
    const char* type() const { return "analog"; }
    void setEchoCancellerMode(const EchoCanceller& mode) { echoCanceller_ = mode.value(); }
    int echoCancellerMode() const { return echoCanceller_; }
    void enableAudioReduceLatencyMode(bool enable) { reduceLatency_ = enable; }
    bool audioReduceLatencyMode() const { return reduceLatency_; }
    unsigned char id() const { return id_; }
private:
    unsigned char id_ = 0;
    int echoCanceller_ = 1;
    bool reduceLatency_ = false;
};

class IDigitalChannel : public IAudioChannel {
public:
    const char* type() const { return "digital"; }
};

class ISrtpNamedKey {
public:
    IVE_STANDIN_ENUM(CryptoSuite, {0, "AES_CM_128_HMAC_SHA1_80"}, {1, "AES_CM_128_HMAC_SHA1_32"})
    struct Factory {
        static ISrtpNamedKey* build(const CryptoSuite& suite, const char* password) { return new ISrtpNamedKey(suite.value(), detail::str(password)); }
        static ISrtpNamedKey* build(const CryptoSuite& suite, const signed char* bytes, int length) {
            return new ISrtpNamedKey(suite.value(), bytes == NULL ? std::string() : std::string((const char*)bytes, (size_t)std::max(length, 0)));
        }
        static void destroy(ISrtpNamedKey* key) { delete key; }
    };
    ISrtpNamedKey(int suite, const std::string& key) : suite_(suite), key_(key) {}
    int length() const { return (int)key_.size(); }
    void* key() { return key_.empty() ? NULL : &key_[0]; }
    const CryptoSuite& cryptoSuite() const { return CryptoSuite::valueOf(suite_); }
private:
    int suite_;
    std::string key_;
};

/* An RTP channel: it keeps its settings; no packet is ever sent. */
class IRtpAudioChannel : public IAudioChannel {
public:
    IVE_STANDIN_ENUM(TelEventMode, {0, "NONE"}, {1, "IN_BAND"}, {2, "OUT_OF_BAND"}, {3, "BOTH"})
    struct Factory {
        static IRtpAudioChannel* build(const Mode&, const char* address, int rtpPort) { return new IRtpAudioChannel(detail::str(address), rtpPort); }
        static IRtpAudioChannel* build(const Mode&, const char* address, int rtpPort, int) { return new IRtpAudioChannel(detail::str(address), rtpPort); }
        static void destroy(IRtpAudioChannel* channel) { delete channel; }
    };
    IRtpAudioChannel() {}
    IRtpAudioChannel(const std::string& address, int port) : localAddress_(address), localPort_(port) {}
    const char* type() const { return "rtpAudio"; }
    virtual bool isMulticast() const { return false; }
    bool operator==(const IAudioChannel* o) const { return o == this; }

    void connect(const char* address, int rtpPort) { peerAddress_ = detail::str(address); peerRtpPort_ = rtpPort; peerRtcpPort_ = rtpPort + 1; running_ = true; }
    void connect(const char* address, int rtpPort, int rtcpPort) { peerAddress_ = detail::str(address); peerRtpPort_ = rtpPort; peerRtcpPort_ = rtcpPort; running_ = true; }
    const char* getPeerAddress() const { return peerAddress_.c_str(); }
    int getPeerRtpPort() const { return peerRtpPort_; }
    int getPeerRtcpPort() const { return peerRtcpPort_; }

    IAudioCodecInfo& rxCodec() { return IAudioCodecInfo::find(IAudioCodecInfo::Codec::valueOf(rxCodec_)); }
    IAudioCodecInfo& txCodec() { return IAudioCodecInfo::find(IAudioCodecInfo::Codec::valueOf(txCodec_)); }
    void setRxCodec(const IAudioCodecInfo::Codec& c) { rxCodec_ = c.value(); }
    void setRxCodec(const IAudioCodecInfo& c) { rxCodec_ = c.type().value(); }
    void setTxCodec(const IAudioCodecInfo::Codec& c) { txCodec_ = c.value(); }
    void setTxCodec(const IAudioCodecInfo& c) { txCodec_ = c.type().value(); }
    int packetRxSize() const { return 160; }
    int packetTxSize() const { return 160; }

    void setFlag(const Flag& f) { flags_ |= f.value(); }
    void clearFlag(const Flag& f) { flags_ &= ~f.value(); }
    bool isFlagSet(const Flag& f) const { return (flags_ & f.value()) != 0; }

    void setOnVadChangeListener(VadChangeFn fn) { vad_ = fn; }
    void setOnNamedEventListener(NamedEventFn fn) { namedEvent_ = fn; }
    void startPlayer(PlaybackEventFn fn) { playback_ = fn; }
    void stopPlayer() { playback_ = NULL; }

    int getTxToneGain() const { return txToneGain_; }
    void setTxToneGain(int db) { txToneGain_ = db; }
    int getRxSignalStrengthDb() const { return -100; }
    int getTxSignalStrengthDb() const { return -100; }
    int getTxKeepAlivePacketCount() const { return keepAliveCount_; }
    void setTxKeepAlivePacketCount(int n) { keepAliveCount_ = n; }
    int getTxKeepAlivePacketInterval() const { return keepAliveInterval_; }
    void setTxKeepAlivePacketInterval(int n) { keepAliveInterval_ = n; }
    int getTxVadVoiceThresholdDb() const { return txVad_; }
    void setTxVadVoiceThresholdDb(int db) { txVad_ = db; }
    int getRxVadVoiceThresholdDb() const { return rxVad_; }
    void setRxVadVoiceThresholdDb(int db) { rxVad_ = db; }

    IVE_STANDIN_IGNORE(changeStreamMode)
    IVE_STANDIN_IGNORE(setPriority)
    IVE_STANDIN_IGNORE(queueFile)
    IVE_STANDIN_IGNORE(queueRawFile)
    IVE_STANDIN_IGNORE(queueBuffer)
    IVE_STANDIN_IGNORE(queueRawBuffer)
    IVE_STANDIN_IGNORE(setTxDtmfLevel)
    IVE_STANDIN_IGNORE(toneGeneratorStart)
    IVE_STANDIN_IGNORE(toneGeneratorStop)
    IVE_STANDIN_IGNORE(playTone)
    IVE_STANDIN_IGNORE(setTelEventMode)
    IVE_STANDIN_IGNORE(setPacketPayloadMapping)
    IVE_STANDIN_IGNORE(configureJitterBuffer)
    IVE_STANDIN_IGNORE(configureSrtpEncryptionOptions)
    IVE_STANDIN_IGNORE(disableRtpPayloadCallbacks)
    IVE_STANDIN_IGNORE(disableSrtpReplayProtection)
    IVE_STANDIN_IGNORE(enableRtpPayloadCallbacks)
    IVE_STANDIN_IGNORE(enableSrtp)
    IVE_STANDIN_IGNORE(loadPacketPayloadDefaultMappings)
    IVE_STANDIN_IGNORE(setInitialParameters)
    IVE_STANDIN_IGNORE(setPacketPayload)
    IVE_STANDIN_IGNORE(setSrtpLocalKey)
    IVE_STANDIN_IGNORE(setSrtpPeerKey)
    IVE_STANDIN_IGNORE(setTelEventPayload)
    IVE_STANDIN_IGNORE(startTxDtmf)
    IVE_STANDIN_IGNORE(stopTxDtmf)
    IVE_STANDIN_IGNORE(setPacketRate)
private:
    std::string localAddress_;
    int localPort_ = 0;
    std::string peerAddress_;
    int peerRtpPort_ = 0;
    int peerRtcpPort_ = 0;
    int rxCodec_ = 1;
    int txCodec_ = 1;
    int flags_ = 0;
    int txToneGain_ = 0;
    int keepAliveCount_ = 0;
    int keepAliveInterval_ = 0;
    int txVad_ = 0;
    int rxVad_ = 0;
    VadChangeFn vad_ = NULL;
    NamedEventFn namedEvent_ = NULL;
    PlaybackEventFn playback_ = NULL;
};

class IMulticastRtpAudioChannel : public IRtpAudioChannel {
public:
    bool isMulticast() const { return true; }
};

/* Hooks on the RTP payloads; the stand-in sends none, so they are never called. */
class RtpAudioIntercept {
public:
    typedef void (*BufferFn)(int, signed char*, int);
    static RtpAudioIntercept& instance() { static RtpAudioIntercept* r = new RtpAudioIntercept(); return *r; }
    void setOnRtpSendEventListener(BufferFn fn) { send_ = fn; }
    void setOnRtpRecvEventListener(BufferFn fn) { recv_ = fn; }
    IVE_STANDIN_IGNORE(recvDecryptedBuffer)
    IVE_STANDIN_IGNORE(sendEncryptedBuffer)
    void registerCallbacks() {}
private:
    BufferFn send_ = NULL;
    BufferFn recv_ = NULL;
};

/* The audio driver and its channels. */
class ISystemChannelGroup {
public:
    virtual ~ISystemChannelGroup() {}
    void start() { started_ = true; main_.setRunning(true); }
    void stop() { started_ = false; main_.setRunning(false); }
    bool isStarted() const { return started_; }
    IAnalogChannel& getMainChannel() { return main_; }
protected:
    bool started_ = false;
    IAnalogChannel main_;
};

class IAndroidSystemChannelGroup : public ISystemChannelGroup {
public:
    struct Factory {
        static IAndroidSystemChannelGroup* build(int driver, const IVoiceEngine::SamplingRate& rate, const IAudioChannel::EchoCanceller& ec, int audioSource, int streamType) {
            IAndroidSystemChannelGroup* g = new IAndroidSystemChannelGroup();
            g->driver_ = driver; g->rate_ = rate.value(); g->audioSource_ = audioSource; g->streamType_ = streamType;
            g->main_.setEchoCancellerMode(ec);
            return g;
        }
        /* The group is only marked destroyed, never freed: the app may still hold its address. */
        static void destroy(ISystemChannelGroup* group) { if (group != NULL) group->stop(); }
    };
private:
    int driver_ = 0;
    int rate_ = 0;
    int audioSource_ = 0;
    int streamType_ = 0;
};

/* Codec installers: they add their codecs to the system codec list. */
struct CodecIlbc { static void install() { IVoiceEngine::instance().codecs().add(20); IVoiceEngine::instance().codecs().add(36); } };
struct CodecSpeex { static void install() { IVoiceEngine::instance().codecs().add(16); IVoiceEngine::instance().codecs().add(18); IVoiceEngine::instance().codecs().add(29); } };
struct CodecOpus { static void install() { IVoiceEngine::instance().codecs().add(45); } };
struct AcousticEchoCanceller { static void install() {} };

} // namespace ve

//--------------------------------------------------------------------------------------------------
// IVideoEngine and video: kept compilable, no video is ever produced
class IVideoEngine {
public:
    /* value = width << 16 | height */
    struct Resolution : detail::EnumValue<Resolution> {
        explicit Resolution(int v) : detail::EnumValue<Resolution>(v) {}
        static const char* nameOf(int) { return ""; }
        static const Resolution& valueOf(int v) { return detail::EnumValue<Resolution>::valueOf(v); }
        int width() const { return (v_ >> 16) & 0xffff; }
        int height() const { return v_ & 0xffff; }
    };
    IVE_STANDIN_ENUM(RenderMode, {0, "MAINTAIN_RATIO_FILL"}, {1, "MAINTAIN_2X_RATIO_FILL"}, {2, "STRETCH_TO_FILL"}, {3, "CENTER"})
    IVE_STANDIN_ENUM(RenderRotation, {0, "ROTATE_DEGREES_0"}, {1, "ROTATE_DEGREES_90"}, {2, "ROTATE_DEGREES_180"}, {3, "ROTATE_DEGREES_270"})

    static IVideoEngine& instance() { static IVideoEngine* e = new IVideoEngine(); return *e; }
    static const Resolution& getResolution(int width, int height) { return Resolution::valueOf(((width & 0xffff) << 16) | (height & 0xffff)); }
    ILicenseManager& licenseManager() { return license_; }
    void initVideoOnly() {}
    void initVideoAndVoice(const IVoiceEngine::SamplingRate& rate) { IVoiceEngine::instance().init(rate); }
    void cleanUp() {}
    bool isGlEnabled() { return false; }
    bool isVideoEnabled() { return false; }
    bool checkSystemQuirks(unsigned int q) { return (quirks_ & q) != 0; }
    void setSystemQuirks(unsigned int q) { quirks_ |= q; }
    void clearSystemQuirks() { quirks_ = 0; }
    IVE_STANDIN_IGNORE(setSystemInfo)
private:
    ILicenseManager license_;
    unsigned int quirks_ = 0;
};

namespace video {

class IVideoCodecInfo {
public:
    IVE_STANDIN_ENUM(Codec, {0, "INVALID"}, {1, "MPEG4"}, {2, "H263_1998"}, {3, "H263"}, {4, "H264"}, {5, "I420"})
    explicit IVideoCodecInfo(int type) : type_(type) {}
    static IVideoCodecInfo* create(const Codec& c) { return new IVideoCodecInfo(c.value()); }
    static void destroy(IVideoCodecInfo* info) { delete info; }
    bool operator==(const IVideoCodecInfo* o) const { return o != NULL && o->type_ == type_; }
    bool operator==(const Codec& c) const { return c.value() == type_; }
    const Codec& type() const { return Codec::valueOf(type_); }
    const char* algorithm() const { return Codec::nameOf(type_); }
    const char* name() const { return Codec::nameOf(type_); }
    unsigned int getCodecBitrate() const { return bitrate_; }
    unsigned int getCodecBitrateMax() const { return 2000000; }
    unsigned int getCodecBitrateMin() const { return 64000; }
    unsigned int getCodecFramerate() const { return framerate_; }
    int getCodecPayloadType() const { return payloadType_; }
    const IVideoEngine::Resolution& getCodecResolution() const { return IVideoEngine::Resolution::valueOf(resolution_); }
    void setCodecBitrate(unsigned int b) { bitrate_ = b; }
    void setCodecFramerate(int f) { framerate_ = (unsigned int)f; }
    void setCodecPayloadType(int pt) { payloadType_ = pt; }
    void setCodecResolution(const IVideoEngine::Resolution& r) { resolution_ = r.value(); }
private:
    int type_;
    unsigned int bitrate_ = 256000;
    unsigned int framerate_ = 15;
    int payloadType_ = 96;
    int resolution_ = 0;
};

class ISurface {
public:
    virtual ~ISurface() {}
};

class IAndroidSurface : public ISurface {
public:
    struct Factory {
        static IAndroidSurface* build(JNIEnv*, jclass, jobject, unsigned int width, unsigned int height) {
            IAndroidSurface* s = new IAndroidSurface(); s->width_ = (int)width; s->height_ = (int)height; return s;
        }
        static void destroy(IAndroidSurface* surface) { delete surface; }
    };
    void setSurfaceHeight(int h) { height_ = h; }
    void setSurfaceWidth(int w) { width_ = w; }
private:
    int width_ = 0;
    int height_ = 0;
};

class IVideoChannel {
public:
    virtual ~IVideoChannel() {}
    virtual const char* type() const = 0;
    bool isRunning() const { return false; }
};

class ICameraChannel : public IVideoChannel {
public:
    typedef void (*ConfigureFn)(int, int);
    typedef void (*PrivacyImageFn)(unsigned char*, int);
    struct Factory {
        static ICameraChannel* build(ISurface*, int cameraDevice, int frameRate, const IVideoEngine::Resolution& res) {
            ICameraChannel* c = new ICameraChannel(); c->device_ = cameraDevice; c->frameRate_ = frameRate; c->resolution_ = res.value(); return c;
        }
        static void destroy(ICameraChannel* channel) { delete channel; }
    };
    const char* type() const { return "camera"; }
    static void addRuntimeInformation(int, const char*) {}
    static bool usesJavaCapture() { return true; }
    static bool usesJavaEncoder() { return true; }
    static bool usesJavaPreview() { return true; }
    const IVideoEngine::Resolution& getResolution() const { return IVideoEngine::Resolution::valueOf(resolution_ != 0 ? resolution_ : ((640 << 16) | 480)); }
    void informResolutionChange(int width, int height) { resolution_ = ((width & 0xffff) << 16) | (height & 0xffff); }
    void setOnAndroidCameraConfigureListener(ConfigureFn fn) { configure_ = fn; }
    void setOnAndroidPrivacyImageListener(PrivacyImageFn fn) { privacy_ = fn; }
    void provideFrame(const unsigned char*, int) { frames_++; }
private:
    int device_ = 0;
    int frameRate_ = 0;
    int resolution_ = 0;
    long frames_ = 0;
    ConfigureFn configure_ = NULL;
    PrivacyImageFn privacy_ = NULL;
};

class IRtpVideoChannel : public IVideoChannel {
public:
    typedef void (*FrameFn)();
    typedef void (*DecoderRecvFn)(unsigned char*, int);
    struct Factory {
        static IRtpVideoChannel* build(const ve::IAudioChannel::Mode&, const char*, int, int, ISurface* surface) {
            IRtpVideoChannel* c = new IRtpVideoChannel(); c->surface_ = surface; return c;
        }
        static void destroy(IRtpVideoChannel* channel) { delete channel; }
    };
    const char* type() const { return "rtp"; }
    static bool usesJavaCapture() { return true; }
    static bool usesJavaPreview() { return true; }
    static bool usesJavaDecoder() { return true; }
    static bool usesJavaEncoder() { return true; }
    static bool usesOpenGLRenderer() { return false; }
    void setRxCodec(IVideoCodecInfo* codec) { if (codec != NULL) rxCodec_ = codec->type().value(); }
    const IVideoCodecInfo::Codec& rxCodec() const { return IVideoCodecInfo::Codec::valueOf(rxCodec_); }
    void setRenderMode(const IVideoEngine::RenderMode& mode) { renderMode_ = mode.value(); }
    void setSurface(ISurface* surface) { surface_ = surface; }
    void informPeerResolutionChange(int, int) {}
    void setAudioSyncBufferHint(int) {}
    void setGlFrameNotificationCallback(FrameFn fn) { frame_ = fn; }
    void setOnAndroidDecoderRecvListener(DecoderRecvFn fn) { decoderRecv_ = fn; }
private:
    int rxCodec_ = 4;
    int renderMode_ = 0;
    ISurface* surface_ = NULL;
    FrameFn frame_ = NULL;
    DecoderRecvFn decoderRecv_ = NULL;
};

class IVideoConversation {
public:
    class IChannelList {
    public:
        class IChannelIterator {
        public:
            explicit IChannelIterator(const std::vector<IVideoChannel*>& c) : channels_(c), pos_(0) {}
            bool hasNext() const { return pos_ < channels_.size(); }
            IVideoChannel& next() { if (pos_ >= channels_.size()) throw std::out_of_range("no more channels"); return *channels_[pos_++]; }
        private:
            std::vector<IVideoChannel*> channels_;
            size_t pos_;
        };
        bool add(IVideoChannel* c) { if (c == NULL || contains(c)) return false; channels_.push_back(c); return true; }
        bool remove(IVideoChannel* c) {
            std::vector<IVideoChannel*>::iterator it = std::find(channels_.begin(), channels_.end(), c);
            if (it == channels_.end()) return false;
            channels_.erase(it); return true;
        }
        bool contains(IVideoChannel* c) const { return std::find(channels_.begin(), channels_.end(), c) != channels_.end(); }
        bool isEmpty() const { return channels_.empty(); }
        int size() const { return (int)channels_.size(); }
        IChannelIterator* iterator() const { return new IChannelIterator(channels_); }
    private:
        std::vector<IVideoChannel*> channels_;
    };
    struct Factory {
        static IVideoConversation* build() { return new IVideoConversation(); }
        static void destroy(IVideoConversation* c) { delete c; }
    };
    IChannelList& channels() { return channels_; }
private:
    IChannelList channels_;
};

struct VideoFeedAndroid {
    static void ProvideCameraFrame(const unsigned char* frame, int length, ICameraChannel* channel) { if (channel != NULL) channel->provideFrame(frame, length); }
};

} // namespace video

namespace jni {
struct ChannelJniHelper {
    static ve::IAnalogChannel* getAsAnalog(ve::IAudioChannel* c) { return static_cast<ve::IAnalogChannel*>(c); }
    static ve::IDigitalChannel* getAsDigital(ve::IAudioChannel* c) { return static_cast<ve::IDigitalChannel*>(c); }
    static ve::IMulticastRtpAudioChannel* getAsMulticatRtpAudio(ve::IAudioChannel* c) { return static_cast<ve::IMulticastRtpAudioChannel*>(c); }
    static ve::IRtpAudioChannel* getAsRtpAudio(ve::IAudioChannel* c) { return static_cast<ve::IRtpAudioChannel*>(c); }
};
struct VideoChannelJniHelper {
    static video::ICameraChannel* getAsCamera(video::IVideoChannel* c) { return static_cast<video::ICameraChannel*>(c); }
    static video::IRtpVideoChannel* getAsRtpVideo(video::IVideoChannel* c) { return static_cast<video::IRtpVideoChannel*>(c); }
};
} // namespace jni

//--------------------------------------------------------------------------------------------------
// The info tree: a small JSON document. Paths use dots and [i], e.g. "voip.accounts[0].sip.domain".
namespace detail {

class Node {
public:
    enum Type { NUL, OBJECT, ARRAY, STRING, NUMBER, BOOL };
    Node() : type(NUL), num(0), b(false) {}
    Type type;
    std::string s;
    long long num;
    bool b;
    std::vector<std::pair<std::string, std::unique_ptr<Node> > > members;
    std::vector<std::unique_ptr<Node> > items;

    Node* member(const std::string& key, bool create) {
        for (size_t i = 0; i < members.size(); i++) if (members[i].first == key) return members[i].second.get();
        if (!create) return NULL;
        if (type != OBJECT) { type = OBJECT; items.clear(); }
        members.push_back(std::make_pair(key, std::unique_ptr<Node>(new Node())));
        return members.back().second.get();
    }
    Node* item(size_t index, bool create) {
        if (index < items.size()) return items[index].get();
        if (!create) return NULL;
        if (type != ARRAY) { type = ARRAY; members.clear(); }
        while (items.size() <= index) items.push_back(std::unique_ptr<Node>(new Node()));
        return items[index].get();
    }
    Node* appendItem() { if (type != ARRAY) { type = ARRAY; members.clear(); } items.push_back(std::unique_ptr<Node>(new Node())); return items.back().get(); }

    /* Resolves "a.b[2].c" below this node. */
    Node* path(const std::string& p, bool create) {
        Node* n = this;
        size_t i = 0;
        while (n != NULL && i < p.size()) {
            size_t end = p.find_first_of(".[", i);
            std::string key = p.substr(i, end == std::string::npos ? std::string::npos : end - i);
            if (!key.empty()) n = n->member(key, create);
            if (end == std::string::npos) break;
            i = end;
            while (n != NULL && i < p.size() && p[i] == '[') {
                size_t close = p.find(']', i);
                if (close == std::string::npos) return NULL;
                n = n->item((size_t)atol(p.substr(i + 1, close - i - 1).c_str()), create);
                i = close + 1;
            }
            if (i < p.size() && p[i] == '.') i++;
        }
        return n;
    }
    void setString(const std::string& v) { clear(); type = STRING; s = v; }
    void setNumber(long long v) { clear(); type = NUMBER; num = v; }
    void setBool(bool v) { clear(); type = BOOL; b = v; }
    void clear() { members.clear(); items.clear(); s.clear(); num = 0; b = false; type = NUL; }

    std::string asString() const {
        switch (type) {
            case STRING: return s;
            case NUMBER: { std::ostringstream o; o << num; return o.str(); }
            case BOOL: return b ? "true" : "false";
            default: return "";
        }
    }
    long long asNumber(long long fallback) const {
        if (type == NUMBER) return num;
        if (type == BOOL) return b ? 1 : 0;
        if (type == STRING && !s.empty()) { char* end = NULL; long long v = strtoll(s.c_str(), &end, 10); if (end != NULL && *end == 0) return v; }
        return fallback;
    }
    bool asBool(bool fallback) const {
        if (type == BOOL) return b;
        if (type == NUMBER) return num != 0;
        if (type == STRING) return s == "true";
        return fallback;
    }

    static void quote(std::ostringstream& o, const std::string& v) {
        o << '"';
        for (size_t i = 0; i < v.size(); i++) {
            unsigned char c = (unsigned char)v[i];
            switch (c) {
                case '"': o << "\\\""; break;
                case '\\': o << "\\\\"; break;
                case '\n': o << "\\n"; break;
                case '\r': o << "\\r"; break;
                case '\t': o << "\\t"; break;
                default:
                    if (c < 0x20) { char buf[8]; snprintf(buf, sizeof(buf), "\\u%04x", c); o << buf; }
                    else o << (char)c;
            }
        }
        o << '"';
    }
    /* Pretty printed, "key": value (one space after the colon). */
    void write(std::ostringstream& o, int indent) const {
        std::string pad((size_t)indent * 2, ' '), pad2((size_t)(indent + 1) * 2, ' ');
        switch (type) {
            case OBJECT:
                if (members.empty()) { o << "{}"; break; }
                o << "{\n";
                for (size_t i = 0; i < members.size(); i++) {
                    o << pad2; quote(o, members[i].first); o << ": ";
                    members[i].second->write(o, indent + 1);
                    o << (i + 1 < members.size() ? ",\n" : "\n");
                }
                o << pad << "}";
                break;
            case ARRAY:
                if (items.empty()) { o << "[]"; break; }
                o << "[\n";
                for (size_t i = 0; i < items.size(); i++) {
                    o << pad2; items[i]->write(o, indent + 1);
                    o << (i + 1 < items.size() ? ",\n" : "\n");
                }
                o << pad << "]";
                break;
            case STRING: quote(o, s); break;
            case NUMBER: o << num; break;
            case BOOL: o << (b ? "true" : "false"); break;
            default: o << "null";
        }
    }
    std::string json() const { std::ostringstream o; write(o, 0); return o.str(); }
};

} // namespace detail

//--------------------------------------------------------------------------------------------------
// info: account configuration, codec preference lists, the info subsystem
class IAccountConfig {
public:
    explicit IAccountConfig(int index) : index_(index) {}
    virtual ~IAccountConfig() {}
    int index() const { return index_; }
    inline void setLabel(const char* label);
    inline const char* label();
    inline void setEnabled(bool enabled);
    inline bool isEnabled();
    inline void setChild(const char* path, const char* value);
    inline void setChild(const char* path, int value);
    inline void setChild(const char* path, bool value);
    /* JNI passes a Java boolean as unsigned char, which would pick the int overload */
    void setChild(const char* path, unsigned char value) { setChild(path, value != 0); }
protected:
    int index_;
};

class ISipAccountConfig : public IAccountConfig {
public:
    IVE_STANDIN_ENUM(TransportType, {0, "AUTO"}, {1, "UDP"}, {2, "TCP"}, {3, "TLS"})
    IVE_STANDIN_ENUM(ProtectionOption, {0, "DISABLED"}, {1, "OPTIONAL"}, {2, "REQUIRE"})
    struct Factory {
        /* Appends a new account node to voip.accounts. */
        static inline ISipAccountConfig* build();
        /* Frees the handle only; the node stays in the tree. */
        static void destroy(ISipAccountConfig* config) { delete config; }
    };
    explicit ISipAccountConfig(int index) : IAccountConfig(index) {}
    inline void setDisplayName(const char* v);
    inline void setUser(const char* v);
    inline void setDomain(const char* v);
    inline void setAuthUsername(const char* v);
    inline void setAuthPassword(const char* v);
    inline void setProxyServer(const char* v);
    inline void setProxyPort(int v);
    inline void setRegistrationLifetime(int v);
    inline void setKeepAlive(bool v);
    inline void setRegistrarAddressCaching(bool v);
    inline void setStunEnable(bool v);
    inline void setLocalPort(int v);
    inline void setLocalInterfaceHint(const char* v);
    inline void setChatEnabled(bool v);
    inline void configureP2pUser(const char* user, const char* domain);
    inline void configureDomainUser(const char* user, const char* domain);
    inline void setTransport(const TransportType& t);
    inline void setRtpSecurityPreference(const ProtectionOption& o);
};

class IAudioCodecList {
public:
    bool isEmpty() const { return codecs_.empty(); }
    int size() const { return (int)codecs_.size(); }
    void clear() { codecs_.clear(); }
    bool add(const ve::IAudioCodecInfo::Codec& c) {
        if (std::find(codecs_.begin(), codecs_.end(), c.value()) != codecs_.end()) return false;
        codecs_.push_back(c.value());
        return true;
    }
    bool contains(const ve::IAudioCodecInfo::Codec& c) const { return std::find(codecs_.begin(), codecs_.end(), c.value()) != codecs_.end(); }
    const ve::IAudioCodecInfo::Codec& at(int index) const {
        if (index < 0 || index >= (int)codecs_.size()) throw std::out_of_range("codec index out of range");
        return ve::IAudioCodecInfo::Codec::valueOf(codecs_[(size_t)index]);
    }
    const std::vector<int>& codecs() const { return codecs_; }
    void reset() { static const int d[] = {1, 2, 3, 21}; codecs_.assign(d, d + 4); }
private:
    std::vector<int> codecs_;
};

class IPreferredList {
public:
    explicit IPreferredList(const std::string& name) : name_(name) { audio_.reset(); }
    const char* name() const { return name_.c_str(); }
    IAudioCodecList& audioCodecList() { return audio_; }
private:
    std::string name_;
    IAudioCodecList audio_;
};

class ICodecManager {
public:
    ICodecManager() { lists_["default"] = std::unique_ptr<IPreferredList>(new IPreferredList("default")); }
    IPreferredList* findPreferredList(const char* name) {
        std::map<std::string, std::unique_ptr<IPreferredList> >::iterator it = lists_.find(detail::str(name));
        return it == lists_.end() ? NULL : it->second.get();
    }
    void reset() { for (auto& l : lists_) l.second->audioCodecList().reset(); }
private:
    std::map<std::string, std::unique_ptr<IPreferredList> > lists_;
};

class IInfoSubsystem {
public:
    /* A persisted copy of (part of) the tree, as JSON text. */
    class InfoData {
    public:
        InfoData() {}
        explicit InfoData(const std::string& text) : text_(text) {}
        const char* buffer() const { return text_.c_str(); }
        int size() const { return (int)text_.size(); }
    private:
        std::string text_;
    };
    inline InfoData persistTreeToMemory(const char* rootName);
    inline void setChild(const char* path, const char* value);
    inline void setChild(const char* path, int value);
    inline void setChild(const char* path, bool value);
    /* JNI passes a Java boolean as unsigned char, which would pick the int overload */
    void setChild(const char* path, unsigned char value) { setChild(path, value != 0); }
    inline const char* getChildString(const char* path);
    inline int getChildNumber(const char* path, int defaultValue);
    ICodecManager& codecManager() { return codecs_; }
private:
    ICodecManager codecs_;
};

//--------------------------------------------------------------------------------------------------
// callmgr
class IPresenceMessage {};

class IVoipRequest {
public:
    void send() {}
    void destroy() { delete this; }
};

class IConversation {
public:
    int size() const { return 0; }
};

class ICertificateInfo {
public:
    explicit ICertificateInfo(const std::string& domain) : subject_("CN=" + domain), issuer_("CN=" + domain) {}
    const char* subject() const { return subject_.c_str(); }
    const char* issuer() const { return issuer_.c_str(); }
private:
    std::string subject_;
    std::string issuer_;
};

class ICallManager {
public:
    class ISipService {
    public:
        typedef bool (*CertificateValidationFn)(ICertificateInfo*);
        void start() { started_ = true; }
        void stop() { started_ = false; }
        bool isStarted() const { return started_; }
        void loadRootCertificateFromMemory(const unsigned char* cert, int length) { if (cert != NULL && length > 0) rootCertificates_++; }
        void setOnCertificateValidationListener(CertificateValidationFn fn) { validate_ = fn; }
        CertificateValidationFn certificateValidation() const { return validate_; }
        void reset() { started_ = false; validate_ = NULL; rootCertificates_ = 0; }
    private:
        bool started_ = false;
        int rootCertificates_ = 0;
        CertificateValidationFn validate_ = NULL;
    };
    ISipService& sipService() { return sip_; }
private:
    ISipService sip_;
};

class IChatSession {
public:
    IVE_STANDIN_ENUM(Error, {0, "NONE"}, {0x23f0, "MEMORY"}, {0x23f1, "NETWORK"}, {0x23f2, "PROTOCOL"}, {0x23f3, "AUTHENTICATION"},
        {0x23f4, "BAD_REQUEST"}, {0x23f5, "PEER_NOT_FOUND"}, {0x23f6, "TIMEOUT"}, {0x23f7, "PEER_REJECTED"},
        {0x23f8, "SERVER_FAILURE"}, {0x23f9, "NO_CHAT_CONTEXT"}, {0x23fa, "ALREADY_REJECTED"}, {0x23fb, "UNKNOWN"})
    IChatSession(IAccount* account, const std::string& uri) : account_(account), uri_(uri) {}
    bool operator==(const IChatSession* o) const { return o == this; }
    IAccount& account() { return *account_; }
    inline void sendMessage(const char* text);
    void sendMessage(const char* bytes, int length) { sendMessage(bytes == NULL ? "" : std::string(bytes, (size_t)std::max(length, 0)).c_str()); }
    const char* fullUri() const { return uri_.c_str(); }
    const char* domain() const { return ""; }
    const char* user() const { return ""; }
    const char* display() const { return ""; }
    const char* replyToFullUri() const { return replyTo_.c_str(); }
    const char* peerReplyToFullUri() const { return peerReplyTo_.c_str(); }
    void setUri(const char* uri) { uri_ = detail::str(uri); }
    void setReplyToUri(const char* uri) { replyTo_ = detail::str(uri); }
    void setPeerReplyToUri(const char* uri) { peerReplyTo_ = detail::str(uri); }
    void destroy() { delete this; }
    void accept() {}
    void reject() {}
    IVE_STANDIN_IGNORE(setContent)
    IVE_STANDIN_IGNORE(sipAddHeader)
    IVE_STANDIN_IGNORE(sipRemoveHeader)
    IVE_STANDIN_IGNORE(sipReplaceHeader)
private:
    IAccount* account_;
    std::string uri_;
    std::string replyTo_;
    std::string peerReplyTo_;
};

class IContact {
public:
    IVE_STANDIN_ENUM(Error, {0, "NONE"}, {0x2454, "PROTOCOL"}, {0x2455, "AUTHENTICATION"}, {0x2456, "PEER_REJECTED"},
        {0x2457, "PEER_TERMINATED"}, {0x2458, "TIMEOUT"})
    explicit IContact(IAccount* account) : account_(account) {}
    bool operator==(const IContact* o) const { return o == this; }
    IAccount& account() { return *account_; }
    void setPresenceContentAndDestroy(IPresenceMessage* m) { delete m; }
    void subscribe() {}
    void unsubscribe() {}
    void requestSingleUpdate() {}
    void accept() {}
    void reject() {}
    void destroy() { delete this; }
    IVE_STANDIN_IGNORE(addRequestParameters)
    IVE_STANDIN_IGNORE(addNotificationParameters)
    IVE_STANDIN_IGNORE(replaceRequestParameters)
    IVE_STANDIN_IGNORE(replaceNotificationParameters)
    IVE_STANDIN_IGNORE(setRequestContent)
    IVE_STANDIN_IGNORE(setNotificationContent)
private:
    IAccount* account_;
};

/* An account of the phone line manager: the account node at the same position in voip.accounts. */
class IAccount {
public:
    IVE_STANDIN_ENUM(Status, {0, "NOT_CONFIGURED"}, {1, "CONFIGURING"}, {2, "CONFIGURED"}, {3, "P2P_REGISTERED"},
        {4, "PROXY_REGISTERING"}, {5, "PROXY_REGISTERED"})
    IVE_STANDIN_ENUM(Error, {0, "NONE"}, {0x2328, "PROTOCOL_ERROR"}, {0x2329, "PROXY_ERROR"}, {0x232a, "PROXY_AUTH_FAILURE"},
        {0x232b, "PROXY_TIMEOUT"}, {0x232c, "CREATE_FAILURE"}, {0x232d, "DESTROY_FAILURE"}, {0x232e, "REGISTER_FAILURE"},
        {0x232f, "RESTART_FAILURE"}, {0x2330, "DEREGISTER_FAILURE"})

    explicit IAccount(int index) : index_(index), config_(index) {}
    int index() const { return index_; }
    bool operator==(const IAccount* o) const { return o == this; }
    inline const char* label();
    const char* type() const { return "sip"; }
    inline bool enabled();
    inline const Status& status();
    inline const Error& lastErr();
    ISipAccountConfig* configAsSipAccount() { return &config_; }
    inline void activate();
    inline void deactivate();
    inline void restart();
    inline void reconfigure();
    ICall* newCall() { return NULL; }   // calls are placed through IPhoneLineManager::sendCall
    IChatSession* newChatSession(const char* uri) { return new IChatSession(this, detail::str(uri)); }
    IContact* newContact(const char*, const char*) { return new IContact(this); }
    IVoipRequest* newSipOptionsRequest(const char*) { return new IVoipRequest(); }
    IVoipRequest* newVoipRequest(const char*, const char*) { return new IVoipRequest(); }
    void setPresenceContentAndDestroy(IPresenceMessage* m) { delete m; }
    void sipAddHeader(const char* key, const char* value) { headers_.push_back(std::make_pair(detail::str(key), detail::str(value))); }
    void sipReplaceHeader(const char* key, const char* value) { sipRemoveHeader(key); sipAddHeader(key, value); }
    void sipRemoveHeader(const char* key) {
        std::string k = detail::str(key);
        for (size_t i = headers_.size(); i-- > 0; ) if (headers_[i].first == k) headers_.erase(headers_.begin() + (long)i);
    }
    const std::vector<std::pair<std::string, std::string> >& headers() const { return headers_; }
    IVE_STANDIN_IGNORE(setNotificationContent)
private:
    int index_;
    ISipAccountConfig config_;
    std::vector<std::pair<std::string, std::string> > headers_;
    std::string labelBuffer_;
};

/* The call manager's side of a call. */
class ICall {
public:
    IVE_STANDIN_ENUM(State, {0, "NONE"}, {1, "INCOMING"}, {2, "OUTGOING"}, {3, "DIALING"}, {4, "RINGBACK"}, {5, "ACTIVE"},
        {6, "ON_HOLD"}, {7, "DISCONNECTED"}, {8, "ERR"}, {9, "COMPLETED"})
    IVE_STANDIN_ENUM(HoldState, {0, "NONE"}, {1, "LOCAL"}, {2, "PEER"}, {3, "MUTUAL"})
    IVE_STANDIN_ENUM(Error, {0, "NONE"}, {0x238c, "MEMORY"}, {0x238d, "SESSION_CREATE"}, {0x238e, "NETWORK"}, {0x238f, "PROTOCOL"},
        {0x2390, "AUTHENTICATION"}, {0x2391, "MEDIA_NEGOTIATION"}, {0x2392, "BAD_REQUEST"}, {0x2393, "PEER_NOT_FOUND"},
        {0x2394, "TIMEOUT"}, {0x2395, "PEER_REJECTED"}, {0x2396, "SERVER_FAILURE"}, {0x2397, "NO_ACCOUNT"}, {0x2398, "NO_CALL_CONTEXT"})
    IVE_STANDIN_ENUM(StreamMode, {0, "NONE"}, {0x10000000, "AUDIO"}, {0x20000000, "VIDEO"})
    IVE_STANDIN_ENUM(StreamDirection, {0, "NONE"}, {1, "TX"}, {2, "RX"}, {3, "BOTH"})
    IVE_STANDIN_ENUM(StreamModifiedFlag, {0, "NONE"})

    ICall() {}
    bool operator==(const ICall* o) const { return o == this; }

    // set by the engine
    int state_ = 0;
    int hold_ = 0;
    int error_ = 0;
    IPlmCall* plmCall_ = NULL;
    IAccount* account_ = NULL;
    std::string fullUri_, user_, domain_, display_;
    std::string dtmfSent_;

    const State& state() const { return State::valueOf(state_); }
    const HoldState& holdState() const { return HoldState::valueOf(hold_); }
    const Error& lastErr() const { return Error::valueOf(error_); }
    IAccount& account() { if (account_ == NULL) throw std::runtime_error("call has no account"); return *account_; }
    const char* fullUri() const { return fullUri_.c_str(); }
    const char* user() const { return user_.c_str(); }
    const char* domain() const { return domain_.c_str(); }
    const char* display() const { return display_.c_str(); }
    int displayLength() const { return (int)display_.size(); }

    /* Local hold of this call alone (the line keeps its own hold flag). */
    inline void onHold();
    inline void offHold();
    inline void sendDtmf(unsigned short digit);
    inline void sendDtmfString(const char* digits);
    void stopDtmf() {}

    ve::IAudioChannel& audioChannel() { return audio_; }
    video::IVideoChannel& videoChannel() { return video_; }
    IConversation& conversation() { return conversation_; }
    int getPriority() const { return priority_; }
    void setPriority(int p) { priority_ = p; }
    bool hasStream(const StreamMode& m) const { return m.value() == 0x10000000; }
    IVoipRequest* newSipInfoRequest() { return new IVoipRequest(); }
    void destroy() {}
    IVE_STANDIN_IGNORE(addToConversation)
    IVE_STANDIN_IGNORE(removeFromConversation)
    IVE_STANDIN_IGNORE(sendRinging)
    IVE_STANDIN_IGNORE(accept)
    IVE_STANDIN_IGNORE(reject)
    IVE_STANDIN_IGNORE(complete)
    IVE_STANDIN_IGNORE(abort)
    IVE_STANDIN_IGNORE(dial)
    IVE_STANDIN_IGNORE(disconnect)
    IVE_STANDIN_IGNORE(outgoing)
    IVE_STANDIN_IGNORE(enableStream)
    IVE_STANDIN_IGNORE(setStreamDirection)
    IVE_STANDIN_IGNORE(applyStreamChanges)
    IVE_STANDIN_IGNORE(setSipResponseCode)
    IVE_STANDIN_IGNORE(usePreferredList)
    IVE_STANDIN_IGNORE(transferToUri)
    IVE_STANDIN_IGNORE(transferToCall)
    IVE_STANDIN_IGNORE(transferAccept)
    IVE_STANDIN_IGNORE(transferReject)
    IVE_STANDIN_IGNORE(sipAddHeader)
    IVE_STANDIN_IGNORE(sipRemoveHeader)
    IVE_STANDIN_IGNORE(sipReplaceHeader)
    IVE_STANDIN_IGNORE(pruneCodecs)
    IVE_STANDIN_IGNORE(redirect)
private:
    ve::IRtpAudioChannel audio_;
    video::IRtpVideoChannel video_;
    IConversation conversation_;
    int priority_ = 0;
};

class ICallmgrInterface {
public:
    class IEvent {
    public:
        IVE_STANDIN_ENUM(Type, {0, "NONE"}, {1, "DIRECT_CHAT_SENT_OK"}, {2, "DIRECT_CHAT_ERROR"}, {3, "DIRECT_CHAT_SESSION_CLOSED"},
            {4, "DIRECT_CALL_TRANSFER_FAIL"})
        explicit IEvent(int type) : type_(type), next_(0) {}
        const Type& type() const { return Type::valueOf(type_); }
        /* "" once every header has been returned */
        const char* sipNextHeaderName() { return next_ < headers_.size() ? headers_[next_++].first.c_str() : ""; }
        const char* sipHeaderValue(const char* name) const {
            for (size_t i = 0; i < headers_.size(); i++) if (headers_[i].first == detail::str(name)) return headers_[i].second.c_str();
            return "";
        }
        void addHeader(const std::string& name, const std::string& value) { headers_.push_back(std::make_pair(name, value)); }
    private:
        int type_;
        size_t next_;
        std::vector<std::pair<std::string, std::string> > headers_;
    };
};

//--------------------------------------------------------------------------------------------------
// phone line manager

/* A call on a phone line. Never freed: the app keeps wrappers of ended calls for a while. */
class IPlmCall {
public:
    IPlmCall() { cm_.plmCall_ = this; }
    bool operator==(const IPlmCall* o) const { return o == this; }
    const char* uri() const { return uri_.c_str(); }
    ICall* getCallmgrCall() { return &cm_; }

    // engine state
    std::string uri_;
    bool incoming_ = false;
    bool ended_ = false;
    int accountId_ = 0;
    ICall cm_;
    int state() const { return cm_.state_; }
};

class ILine {
public:
    explicit ILine(unsigned char id) : id_(id) {}
    bool operator==(const ILine* o) const { return o == this; }
    unsigned char id() const { return id_; }
    inline void accept();
    inline void reject();
    inline void hangup();
    inline void holdOn();
    inline void holdOff();
    inline void muteOn();
    inline void muteOff();
    inline void startDtmf(unsigned short digit);
    inline void stopDtmf();
    inline void playTone(const IVoiceEngine::Tone& tone);
    inline void stopTone();
    inline void goForeground(unsigned char analogChannelId);
    inline void goBackground();
    inline void redirect(const char* destination);
    inline void transferTo(const char* destination);
    inline void transferTo(ILine& other);
    inline void mergeWithLine(ILine& other);

    // engine state
    unsigned char id_;
    std::vector<IPlmCall*> calls_;
    bool held_ = false;
    bool muted_ = false;
    int tone_ = 0;
    bool foreground_ = false;
    unsigned char analogChannel_ = 0;
    std::string dtmf_;
    std::string transferredTo_;
    std::string redirectedTo_;
};

class ILine;

class IPhoneLineManager {
public:
    IVE_STANDIN_ENUM(AnalogDriverActivationMode, {0, "ALWAYS"}, {1, "WHEN_LINE_IN_USE"}, {2, "WHEN_LINE_ACTIVE"})
    IVE_STANDIN_ENUM(LineSelectionMethod, {0, "ACCOUNT_LINE_FIRST_AVAILABLE"}, {1, "ACCOUNT_LINE_PREFER"}, {2, "ACCOUNT_LINE_LOCK"})

    /* The application's side: the engine reports everything through these. */
    class IPhoneLineHandler {
    public:
        virtual ~IPhoneLineHandler() {}
        virtual ve::IAnalogChannel* getAnalogChannel(unsigned char analogChannelId) = 0;
        virtual void startAnalogDriver() = 0;
        virtual void stopAnalogDriver() = 0;
        virtual void accountStatus(unsigned char accountId, const IAccount::Status& status) = 0;
        virtual void accountError(unsigned char accountId, const IAccount::Error& error) = 0;
        virtual void callIncomingRinging(ILine& line, IPlmCall& call, unsigned char accountId) = 0;
        virtual void callOutgoing(ILine& line, IPlmCall& call) = 0;
        virtual void callOutgoingRingback(ILine& line, IPlmCall& call) = 0;
        virtual void callActive(ILine& line, IPlmCall& call, unsigned char callsInOutgoingRingback) = 0;
        virtual void callHangup(ILine& line, IPlmCall& call, unsigned char callsInOutgoingRingback) = 0;
        virtual void callFailed(ILine& line, const ICall::Error& error, IPlmCall& call, unsigned char callsInOutgoingRingback) = 0;
        virtual void callDtmfStarted(ILine& line, IPlmCall& call, char key) = 0;
        virtual void callDtmfStopped(ILine& line, IPlmCall& call) = 0;
        virtual void lineAllCallsHungup(ILine& line) = 0;
        virtual void callmgrInterfaceEventExtraProcessing(ICallmgrInterface::IEvent& event) = 0;
    };

    inline void init(unsigned char maxAccounts, unsigned char lines, unsigned char analogChannels, IPhoneLineHandler& handler,
                     const AnalogDriverActivationMode& mode, const LineSelectionMethod& selection);
    inline ILine& line(unsigned char id);
    inline IAccount& account(unsigned char id);
    inline void restartAccount(unsigned char id);
    inline void restartAllAccounts();
    inline void updateAccounts();
    inline ILine& sendCall(const char* uri, unsigned char accountId);
    inline void sendChatMessage(const char* text, const char* uri, unsigned char accountId);
    inline void destroy();
};

/* Forwards every handler call to the function pointer the Java helper registered (if any). */
class IJniPhoneLineHandler : public IPhoneLineManager::IPhoneLineHandler {
public:
    typedef ve::IAnalogChannel* (*GetAnalogChannelFn)(unsigned char);
    typedef void (*DriverFn)();
    typedef void (*AccountStatusFn)(unsigned char, const IAccount::Status&);
    typedef void (*AccountErrorFn)(unsigned char, const IAccount::Error&);
    typedef void (*LineCallIdFn)(ILine&, IPlmCall&, unsigned char);
    typedef void (*LineCallFn)(ILine&, IPlmCall&);
    typedef void (*CallFailedFn)(ILine&, const ICall::Error&, IPlmCall&, unsigned char);
    typedef void (*DtmfStartedFn)(ILine&, IPlmCall&, char);
    typedef void (*LineFn)(ILine&);
    typedef void (*EventFn)(ICallmgrInterface::IEvent&);

    struct Factory {
        static IJniPhoneLineHandler* build() { return new IJniPhoneLineHandler(); }
        static inline void destroy(IJniPhoneLineHandler* handler);
    };

    void setJniCallbackGetAnalogChannel(GetAnalogChannelFn f) { getAnalogChannel_ = f; }
    void setJniCallbackStartAnalogDriver(DriverFn f) { startAnalogDriver_ = f; }
    void setJniCallbackStopAnalogDriver(DriverFn f) { stopAnalogDriver_ = f; }
    void setJniCallbackAccountStatus(AccountStatusFn f) { accountStatus_ = f; }
    void setJniCallbackAccountError(AccountErrorFn f) { accountError_ = f; }
    void setJniCallbackCallIncomingRinging(LineCallIdFn f) { callIncomingRinging_ = f; }
    void setJniCallbackCallOutgoing(LineCallFn f) { callOutgoing_ = f; }
    void setJniCallbackCallOutgoingRingback(LineCallFn f) { callOutgoingRingback_ = f; }
    void setJniCallbackCallActive(LineCallIdFn f) { callActive_ = f; }
    void setJniCallbackCallHangup(LineCallIdFn f) { callHangup_ = f; }
    void setJniCallbackCallFailed(CallFailedFn f) { callFailed_ = f; }
    void setJniCallbackCallDtmfStarted(DtmfStartedFn f) { callDtmfStarted_ = f; }
    void setJniCallbackCallDtmfStopped(LineCallFn f) { callDtmfStopped_ = f; }
    void setJniCallbackLineAllCallsHungup(LineFn f) { lineAllCallsHungup_ = f; }
    void setJniCallbackCallmgrInterfaceEventExtraProcessing(EventFn f) { event_ = f; }

    ve::IAnalogChannel* getAnalogChannel(unsigned char id) { return getAnalogChannel_ != NULL ? getAnalogChannel_(id) : NULL; }
    void startAnalogDriver() { if (startAnalogDriver_ != NULL) startAnalogDriver_(); }
    void stopAnalogDriver() { if (stopAnalogDriver_ != NULL) stopAnalogDriver_(); }
    void accountStatus(unsigned char id, const IAccount::Status& s) { if (accountStatus_ != NULL) accountStatus_(id, s); }
    void accountError(unsigned char id, const IAccount::Error& e) { if (accountError_ != NULL) accountError_(id, e); }
    void callIncomingRinging(ILine& l, IPlmCall& c, unsigned char a) { if (callIncomingRinging_ != NULL) callIncomingRinging_(l, c, a); }
    void callOutgoing(ILine& l, IPlmCall& c) { if (callOutgoing_ != NULL) callOutgoing_(l, c); }
    void callOutgoingRingback(ILine& l, IPlmCall& c) { if (callOutgoingRingback_ != NULL) callOutgoingRingback_(l, c); }
    void callActive(ILine& l, IPlmCall& c, unsigned char n) { if (callActive_ != NULL) callActive_(l, c, n); }
    void callHangup(ILine& l, IPlmCall& c, unsigned char n) { if (callHangup_ != NULL) callHangup_(l, c, n); }
    void callFailed(ILine& l, const ICall::Error& e, IPlmCall& c, unsigned char n) { if (callFailed_ != NULL) callFailed_(l, e, c, n); }
    void callDtmfStarted(ILine& l, IPlmCall& c, char k) { if (callDtmfStarted_ != NULL) callDtmfStarted_(l, c, k); }
    void callDtmfStopped(ILine& l, IPlmCall& c) { if (callDtmfStopped_ != NULL) callDtmfStopped_(l, c); }
    void lineAllCallsHungup(ILine& l) { if (lineAllCallsHungup_ != NULL) lineAllCallsHungup_(l); }
    void callmgrInterfaceEventExtraProcessing(ICallmgrInterface::IEvent& e) { if (event_ != NULL) event_(e); }
private:
    GetAnalogChannelFn getAnalogChannel_ = NULL;
    DriverFn startAnalogDriver_ = NULL;
    DriverFn stopAnalogDriver_ = NULL;
    AccountStatusFn accountStatus_ = NULL;
    AccountErrorFn accountError_ = NULL;
    LineCallIdFn callIncomingRinging_ = NULL;
    LineCallFn callOutgoing_ = NULL;
    LineCallFn callOutgoingRingback_ = NULL;
    LineCallIdFn callActive_ = NULL;
    LineCallIdFn callHangup_ = NULL;
    CallFailedFn callFailed_ = NULL;
    DtmfStartedFn callDtmfStarted_ = NULL;
    LineCallFn callDtmfStopped_ = NULL;
    LineFn lineAllCallsHungup_ = NULL;
    EventFn event_ = NULL;
};

//--------------------------------------------------------------------------------------------------
// IInstaVoIP: the root
class IInstaVoIP {
public:
    static IInstaVoIP& instance() { static IInstaVoIP* i = new IInstaVoIP(); return *i; }
    inline void init(const IVoiceEngine::SamplingRate& rate);
    inline void cleanUp();
    inline void setUserAgent(const char* userAgent);
    const char* version() const { return "0.0.0-standin"; }
    ICallManager& callManager() { return callManager_; }
    IPhoneLineManager& phoneLineManager() { return phoneLineManager_; }
    IVoiceEngine& voiceEngine() { return IVoiceEngine::instance(); }
    IInfoSubsystem* infoSubsystem() { return &info_; }
    const std::string& userAgent() const { return userAgent_; }
private:
    ICallManager callManager_;
    IPhoneLineManager phoneLineManager_;
    IInfoSubsystem info_;
    std::string userAgent_;
};

//--------------------------------------------------------------------------------------------------
// The engine's state and its engine thread
namespace detail {

typedef std::chrono::steady_clock Clock;

/*
 * The stand-in's engine thread: runs queued tasks in due-time order. It exists only while tasks
 * are queued, and never lets an exception out.
 */
class EngineThread {
public:
    void post(int delayMs, const std::function<void()>& task) {
        std::lock_guard<std::mutex> g(m_);
        queue_.insert(std::make_pair(std::make_pair(Clock::now() + std::chrono::milliseconds(std::max(delayMs, 0)), seq_++), task));
        if (!running_) {
            running_ = true;
            std::thread(&EngineThread::loop, this).detach();
        }
        cv_.notify_all();
    }
    void clear() { std::lock_guard<std::mutex> g(m_); queue_.clear(); cv_.notify_all(); }
    void pause() { std::lock_guard<std::mutex> g(m_); paused_ = true; cv_.notify_all(); }
    void resume() { std::lock_guard<std::mutex> g(m_); paused_ = false; cv_.notify_all(); }
    bool awaitIdle(int timeoutMs) {
        std::unique_lock<std::mutex> l(m_);
        return cv_.wait_for(l, std::chrono::milliseconds(std::max(timeoutMs, 0)), [this] { return queue_.empty() && busy_ == 0; });
    }
private:
    void loop() {
        std::unique_lock<std::mutex> l(m_);
        while (true) {
            if (queue_.empty()) { running_ = false; cv_.notify_all(); return; }
            if (paused_) { cv_.wait(l); continue; }
            Queue::iterator it = queue_.begin();
            if (it->first.first > Clock::now()) { cv_.wait_until(l, it->first.first); continue; }
            std::function<void()> task = it->second;
            queue_.erase(it);
            busy_++;
            l.unlock();
            try {
                task();
            } catch (std::exception& e) {
                fprintf(stderr, "instavoip-standin: a callback on the engine thread threw: %s\n", e.what());
            } catch (...) {
                fprintf(stderr, "instavoip-standin: a callback on the engine thread threw\n");
            }
            l.lock();
            busy_--;
            cv_.notify_all();
        }
    }
    typedef std::map<std::pair<Clock::time_point, unsigned long long>, std::function<void()> > Queue;
    std::mutex m_;
    std::condition_variable cv_;
    Queue queue_;
    unsigned long long seq_ = 0;
    bool running_ = false;
    bool paused_ = false;
    int busy_ = 0;
};

/* Callbacks collected under the engine lock and run after it is released. */
class Actions {
public:
    void add(const std::function<void()>& f) { list_.push_back(f); }
    bool empty() const { return list_.empty(); }
    /* Runs them all, then rethrows the first exception (a Java exception from a callback). */
    void run() {
        std::exception_ptr first;
        for (size_t i = 0; i < list_.size(); i++) {
            try { list_[i](); } catch (...) { if (!first) first = std::current_exception(); }
        }
        list_.clear();
        if (first) std::rethrow_exception(first);
    }
private:
    std::vector<std::function<void()> > list_;
};

struct AccountState {
    int status = 0;
    int error = 0;
    unsigned long long configGen = 1;     // bumped by every change of the account's config
    unsigned long long registeredGen = 0; // the config the last registration used
    unsigned long long attempt = 0;       // a newer registration cancels older ones
    bool reported = false;
};

class Core {
public:
    std::recursive_mutex mutex;
    EngineThread* thread = new EngineThread();
    Node tree;
    std::deque<std::unique_ptr<IAccount> > accounts;          // stable addresses
    std::vector<AccountState> accountStates;
    std::deque<std::unique_ptr<ILine> > lines;                // stable addresses
    std::deque<std::unique_ptr<IPlmCall> > calls;             // never freed
    std::deque<std::unique_ptr<ICallmgrInterface::IEvent> > events;  // never freed
    IPhoneLineManager::IPhoneLineHandler* handler = NULL;
    bool plmInitialized = false;
    unsigned long long plmGeneration = 0;
    int maxAccounts = 0;
    int numLines = 0;
    int driverMode = 2;
    bool driverRunning = false;
    std::vector<std::string> chatLog;
    // far end
    int networkDelay = 100;
    int answerDelay = 500;
    bool failNextTransfer = false;

    Core() { resetTree(); }

    void resetTree() {
        tree.clear();
        tree.member("voip", true)->member("accounts", true)->type = Node::ARRAY;
        tree.member("network", true)->type = Node::OBJECT;
    }
    Node& accountsNode() { return *tree.path("voip.accounts", true); }
    int accountCount() { Node& a = accountsNode(); return a.type == Node::ARRAY ? (int)a.items.size() : 0; }
    Node* accountNode(int index) { return accountsNode().item((size_t)index, false); }
    AccountState& accountState(int index) {
        while ((int)accountStates.size() <= index) accountStates.push_back(AccountState());
        return accountStates[(size_t)index];
    }
    IAccount& accountObject(int index) {
        while ((int)accounts.size() <= index) accounts.push_back(std::unique_ptr<IAccount>(new IAccount((int)accounts.size())));
        return *accounts[(size_t)index];
    }
    ILine& lineObject(int index) {
        while ((int)lines.size() <= index) lines.push_back(std::unique_ptr<ILine>(new ILine((unsigned char)lines.size())));
        return *lines[(size_t)index];
    }
    void touchAccount(int index) { accountState(index).configGen++; }

    std::string accountString(int index, const char* path) {
        Node* a = accountNode(index);
        Node* n = a == NULL ? NULL : a->path(path, false);
        return n == NULL ? std::string() : n->asString();
    }
    bool accountBool(int index, const char* path, bool fallback) {
        Node* a = accountNode(index);
        Node* n = a == NULL ? NULL : a->path(path, false);
        return n == NULL ? fallback : n->asBool(fallback);
    }
    void setAccountValue(int index, const char* path, const std::function<void(Node&)>& set) {
        std::lock_guard<std::recursive_mutex> g(mutex);
        Node* a = accountNode(index);
        if (a == NULL) return;
        set(*a->path(path, true));
        touchAccount(index);
    }

    int ringbackCount() {
        int n = 0;
        for (int i = 0; i < numLines && i < (int)lines.size(); i++)
            for (size_t c = 0; c < lines[(size_t)i]->calls_.size(); c++) {
                int s = lines[(size_t)i]->calls_[c]->state();
                if (s == 2 || s == 4) n++;   // OUTGOING, RINGBACK
            }
        return n;
    }
    bool lineActive(ILine& l) {
        for (size_t c = 0; c < l.calls_.size(); c++) { int s = l.calls_[c]->state(); if (s == 5 || s == 6) return true; }
        return false;
    }
    bool anyLineActive() {
        for (int i = 0; i < numLines && i < (int)lines.size(); i++) if (lineActive(*lines[(size_t)i])) return true;
        return false;
    }
    bool anyLineInUse() {
        for (int i = 0; i < numLines && i < (int)lines.size(); i++) if (!lines[(size_t)i]->calls_.empty()) return true;
        return false;
    }
    bool driverWanted() {
        if (driverMode == 0) return true;
        if (driverMode == 1) return anyLineInUse();
        return anyLineActive();
    }
    /* Starts or stops the analog driver as the lines now need it. */
    void updateDriver(Actions& a, unsigned char analogChannel) {
        IPhoneLineManager::IPhoneLineHandler* h = handler;
        if (h == NULL) return;
        bool want = driverWanted();
        if (want && !driverRunning) {
            driverRunning = true;
            a.add([h] { h->startAnalogDriver(); });
            a.add([h, analogChannel] { h->getAnalogChannel(analogChannel); });
        } else if (!want && driverRunning) {
            driverRunning = false;
            a.add([h] { h->stopAnalogDriver(); });
        }
    }

    IPlmCall* newCall(const std::string& uri, int accountId, bool incoming) {
        calls.push_back(std::unique_ptr<IPlmCall>(new IPlmCall()));
        IPlmCall* c = calls.back().get();
        c->uri_ = uri;
        c->incoming_ = incoming;
        c->accountId_ = accountId;
        c->cm_.account_ = &accountObject(accountId);
        c->cm_.state_ = incoming ? 1 : 2;
        c->cm_.fullUri_ = uri;
        std::string u = uri;
        size_t lt = u.find('<');
        if (lt != std::string::npos) {
            c->cm_.display_ = u.substr(0, lt);
            while (!c->cm_.display_.empty() && (c->cm_.display_.back() == ' ' || c->cm_.display_.back() == '"')) c->cm_.display_.pop_back();
            while (!c->cm_.display_.empty() && c->cm_.display_[0] == '"') c->cm_.display_.erase(0, 1);
            size_t gt = u.find('>', lt);
            u = u.substr(lt + 1, gt == std::string::npos ? std::string::npos : gt - lt - 1);
        }
        if (u.compare(0, 4, "sip:") == 0) u = u.substr(4);
        else if (u.compare(0, 5, "sips:") == 0) u = u.substr(5);
        size_t at = u.find('@');
        c->cm_.user_ = at == std::string::npos ? u : u.substr(0, at);
        c->cm_.domain_ = at == std::string::npos ? std::string() : u.substr(at + 1);
        return c;
    }
    /* A bare number or user is completed to sip:<it>@<the account's domain or proxy>. */
    std::string completeUri(const std::string& target, int accountId) {
        if (target.empty() || target.find('<') != std::string::npos || target.compare(0, 4, "sip:") == 0 || target.compare(0, 5, "sips:") == 0 || target.compare(0, 4, "tel:") == 0)
            return target;
        std::string t = target;
        if (t.find('@') == std::string::npos) {
            std::string domain = accountString(accountId, "sip.domain");
            if (domain.empty()) domain = accountString(accountId, "sip.proxy.address");
            if (!domain.empty()) t += "@" + domain;
        }
        return "sip:" + t;
    }
    ILine* lineOf(IPlmCall* c) {
        for (int i = 0; i < numLines && i < (int)lines.size(); i++) {
            std::vector<IPlmCall*>& v = lines[(size_t)i]->calls_;
            if (std::find(v.begin(), v.end(), c) != v.end()) return lines[(size_t)i].get();
        }
        return NULL;
    }
    ILine* freeLine() {
        for (int i = 0; i < numLines; i++) if (lineObject(i).calls_.empty()) return &lineObject(i);
        return NULL;
    }
    void validLine(int id) {
        if (!plmInitialized || id < 0 || id >= numLines) throw std::out_of_range("no such line");
    }

    /* Ends every call on the line: callHangup (or callFailed) per call, then lineAllCallsHungup. */
    void endLine(ILine& l, Actions& a, int error) {
        IPhoneLineManager::IPhoneLineHandler* h = handler;
        std::vector<IPlmCall*> ended = l.calls_;
        if (ended.empty()) return;
        l.calls_.clear();
        l.held_ = false;
        for (size_t i = 0; i < ended.size(); i++) {
            IPlmCall* c = ended[i];
            c->ended_ = true;
            c->cm_.state_ = error != 0 ? 8 : 7;   // ERR, DISCONNECTED
            c->cm_.error_ = error;
        }
        for (size_t i = 0; i < ended.size(); i++) {
            IPlmCall* c = ended[i];
            int n = ringbackCount();
            ILine* lp = &l;
            if (h == NULL) continue;
            if (error != 0) a.add([h, lp, c, error, n] { h->callFailed(*lp, ICall::Error::valueOf(error), *c, (unsigned char)n); });
            else a.add([h, lp, c, n] { h->callHangup(*lp, *c, (unsigned char)n); });
        }
        ILine* lp = &l;
        if (h != NULL) a.add([h, lp] { h->lineAllCallsHungup(*lp); });
        updateDriver(a, l.analogChannel_);
    }

    /* The call becomes active: the driver starts first (startAnalogDriver, getAnalogChannel). */
    void activate(ILine& l, IPlmCall* c, Actions& a) {
        c->cm_.state_ = 5;
        updateDriver(a, l.analogChannel_);
        IPhoneLineManager::IPhoneLineHandler* h = handler;
        int n = ringbackCount();
        ILine* lp = &l;
        if (h != NULL) a.add([h, lp, c, n] { h->callActive(*lp, *c, (unsigned char)n); });
    }

    void fireEvent(int type, int delayMs) {
        std::lock_guard<std::recursive_mutex> g(mutex);
        events.push_back(std::unique_ptr<ICallmgrInterface::IEvent>(new ICallmgrInterface::IEvent(type)));
        ICallmgrInterface::IEvent* e = events.back().get();
        unsigned long long gen = plmGeneration;
        thread->post(delayMs, [this, e, gen] {
            IPhoneLineManager::IPhoneLineHandler* h;
            { std::lock_guard<std::recursive_mutex> g2(mutex); if (!plmInitialized || gen != plmGeneration) return; h = handler; }
            if (h != NULL) h->callmgrInterfaceEventExtraProcessing(*e);
        });
    }

    /* Runs on the engine thread only while the phone line manager is the one that asked. */
    void postChecked(int delayMs, const std::function<void(Actions&)>& f) {
        unsigned long long gen = plmGeneration;
        thread->post(delayMs, [this, gen, f] {
            Actions a;
            {
                std::lock_guard<std::recursive_mutex> g(mutex);
                if (!plmInitialized || gen != plmGeneration) return;
                f(a);
            }
            a.run();
        });
    }

    bool accountRegistered(int index) {
        int s = accountState(index).status;
        return s == 3 || s == 5;
    }

    /* The registrar's side of a registration: CONFIGURING, PROXY_REGISTERING, PROXY_REGISTERED
       (or P2P_REGISTERED), each step networkDelay apart. */
    void registerAccount(int index) {
        AccountState& st = accountState(index);
        unsigned long long attempt = ++st.attempt;
        st.registeredGen = st.configGen;
        st.reported = true;
        bool p2p = accountBool(index, "sip.p2p", false);
        bool tls = accountString(index, "sip.transport") == "tls";
        std::string domain = accountString(index, "sip.domain");
        std::string proxy = accountString(index, "sip.proxy.address");
        postChecked(networkDelay, [this, index, attempt, p2p](Actions& a) {
            AccountState& s = accountState(index);
            if (s.attempt != attempt) return;
            IPhoneLineManager::IPhoneLineHandler* h = handler;
            s.status = 1;
            if (h != NULL) a.add([h, index] { h->accountStatus((unsigned char)index, IAccount::Status::valueOf(1)); });
            if (!p2p) {
                s.status = 4;
                if (h != NULL) a.add([h, index] { h->accountStatus((unsigned char)index, IAccount::Status::valueOf(4)); });
            }
        });
        postChecked(2 * networkDelay, [this, index, attempt, p2p, tls, domain, proxy](Actions& a) {
            AccountState& s = accountState(index);
            if (s.attempt != attempt) return;
            IPhoneLineManager::IPhoneLineHandler* h = handler;
            int error = 0;
            if (!p2p && domain.empty() && proxy.empty()) error = 0x2329;   // PROXY_ERROR: nowhere to register
            if (error == 0 && tls && !p2p) {
                ICallManager::ISipService::CertificateValidationFn validate = IInstaVoIP::instance().callManager().sipService().certificateValidation();
                if (validate != NULL) {
                    std::string host = proxy.empty() ? domain : proxy;
                    ICertificateInfo* cert = new ICertificateInfo(host);   // kept: the app may hold the wrapper
                    bool accepted = false;
                    mutex.unlock();
                    try { accepted = validate(cert); } catch (...) { mutex.lock(); throw; }
                    mutex.lock();
                    if (s.attempt != attempt) return;
                    if (!accepted) error = 0x2328;   // PROTOCOL_ERROR: TLS handshake refused
                }
            }
            if (error != 0) {
                s.status = 2;
                s.error = error;
                if (h != NULL) a.add([h, index, error] { h->accountError((unsigned char)index, IAccount::Error::valueOf(error)); });
                return;
            }
            s.status = p2p ? 3 : 5;
            s.error = 0;
            int status = s.status;
            if (h != NULL) a.add([h, index, status] { h->accountStatus((unsigned char)index, IAccount::Status::valueOf(status)); });
        });
    }

    void unregisterAccount(int index) {
        AccountState& st = accountState(index);
        unsigned long long attempt = ++st.attempt;
        bool wasReported = st.reported;
        st.reported = true;
        st.registeredGen = st.configGen;
        if (st.status == 0 && wasReported) return;
        postChecked(networkDelay, [this, index, attempt](Actions& a) {
            AccountState& s = accountState(index);
            if (s.attempt != attempt) return;
            s.status = 0;
            IPhoneLineManager::IPhoneLineHandler* h = handler;
            if (h != NULL) a.add([h, index] { h->accountStatus((unsigned char)index, IAccount::Status::valueOf(0)); });
        });
    }

    /* Brings the account's registration in line with its config (force: register again anyway). */
    void applyAccount(int index, bool force) {
        if (index >= maxAccounts) return;
        AccountState& st = accountState(index);
        bool enabled = accountBool(index, "enabled", true);
        if (!enabled) { unregisterAccount(index); return; }
        if (force || !accountRegistered(index) || st.registeredGen != st.configGen) registerAccount(index);
    }

    /* Silent reset: no callbacks (the app has already torn its side down). */
    void destroyLines() {
        thread->clear();
        for (size_t i = 0; i < lines.size(); i++) {
            ILine& l = *lines[i];
            for (size_t c = 0; c < l.calls_.size(); c++) { l.calls_[c]->ended_ = true; l.calls_[c]->cm_.state_ = 7; }
            l.calls_.clear();
            l.held_ = l.muted_ = l.foreground_ = false;
            l.tone_ = 0;
            l.dtmf_.clear(); l.transferredTo_.clear(); l.redirectedTo_.clear();
        }
        for (size_t i = 0; i < accountStates.size(); i++) { AccountState& s = accountStates[i]; s.status = 0; s.error = 0; s.attempt++; s.registeredGen = 0; s.reported = false; }
        handler = NULL;
        plmInitialized = false;
        plmGeneration++;
        driverRunning = false;
        numLines = 0;
    }

    std::string lineState(int id) {
        std::ostringstream o;
        if (id < 0 || id >= (int)lines.size()) { o << "line=" << id << " unknown"; return o.str(); }
        ILine& l = *lines[(size_t)id];
        const char* state = "idle";
        if (!l.calls_.empty()) {
            switch (l.calls_[0]->state()) {
                case 1: state = "incoming"; break;
                case 2: state = "outgoing"; break;
                case 4: state = "ringback"; break;
                case 5: state = "active"; break;
                case 6: state = "held"; break;
                default: state = "ended";
            }
        }
        o << "line=" << id << " calls=" << l.calls_.size() << " state=" << state << " uri=";
        for (size_t i = 0; i < l.calls_.size(); i++) o << (i ? "," : "") << l.calls_[i]->uri_;
        o << " hold=" << (l.held_ ? "on" : "off") << " mute=" << (l.muted_ ? "on" : "off")
          << " tone=" << IVoiceEngine::Tone::nameOf(l.tone_) << " foreground=" << (l.foreground_ ? "yes" : "no")
          << " dtmf=" << l.dtmf_ << " transferredTo=" << l.transferredTo_ << " redirectedTo=" << l.redirectedTo_
          << " driver=" << (driverRunning ? "on" : "off");
        return o.str();
    }
};

inline Core& core() { static Core* c = new Core(); return *c; }

inline std::string& returnBuffer() { thread_local std::string s; return s; }

} // namespace detail

//--------------------------------------------------------------------------------------------------
// member definitions

inline void IAccountConfig::setLabel(const char* label) { std::string v = detail::str(label); detail::core().setAccountValue(index_, "label", [v](detail::Node& n) { n.setString(v); }); }
inline const char* IAccountConfig::label() {
    std::lock_guard<std::recursive_mutex> g(detail::core().mutex);
    detail::returnBuffer() = detail::core().accountString(index_, "label");
    return detail::returnBuffer().c_str();
}
inline void IAccountConfig::setEnabled(bool enabled) { detail::core().setAccountValue(index_, "enabled", [enabled](detail::Node& n) { n.setBool(enabled); }); }
inline bool IAccountConfig::isEnabled() { std::lock_guard<std::recursive_mutex> g(detail::core().mutex); return detail::core().accountBool(index_, "enabled", true); }
inline void IAccountConfig::setChild(const char* path, const char* value) { std::string v = detail::str(value); detail::core().setAccountValue(index_, detail::str(path).c_str(), [v](detail::Node& n) { n.setString(v); }); }
inline void IAccountConfig::setChild(const char* path, int value) { detail::core().setAccountValue(index_, detail::str(path).c_str(), [value](detail::Node& n) { n.setNumber(value); }); }
inline void IAccountConfig::setChild(const char* path, bool value) { detail::core().setAccountValue(index_, detail::str(path).c_str(), [value](detail::Node& n) { n.setBool(value); }); }

inline ISipAccountConfig* ISipAccountConfig::Factory::build() {
    detail::Core& c = detail::core();
    std::lock_guard<std::recursive_mutex> g(c.mutex);
    int index = c.accountCount();
    detail::Node* a = c.accountsNode().appendItem();
    a->member("label", true)->setString("");
    a->member("enabled", true)->setBool(true);
    a->member("type", true)->setString("sip");
    detail::Node* sip = a->member("sip", true);
    sip->path("display_name", true)->setString("");
    sip->path("user", true)->setString("");
    sip->path("domain", true)->setString("");
    sip->path("auth.username", true)->setString("");
    sip->path("auth.password", true)->setString("");
    sip->path("proxy.address", true)->setString("");
    sip->path("proxy.port", true)->setNumber(0);
    sip->path("registration.lifetime", true)->setNumber(3600);
    sip->path("registration.keepalive", true)->setBool(false);
    sip->path("registration.registrar_address_caching", true)->setBool(false);
    sip->path("transport", true)->setString("auto");
    sip->path("p2p", true)->setBool(false);
    sip->path("stun.enabled", true)->setBool(false);
    sip->path("local_port", true)->setNumber(0);
    sip->path("local_interface_hint", true)->setString("");
    sip->path("chat.enabled", true)->setBool(false);
    sip->path("rtp.security", true)->setString("disabled");
    c.accountState(index);
    c.touchAccount(index);
    return new ISipAccountConfig(index);
}

#define IVE_STANDIN_SIP_STRING(method, path) \
    inline void ISipAccountConfig::method(const char* v) { std::string s = detail::str(v); detail::core().setAccountValue(index_, path, [s](detail::Node& n) { n.setString(s); }); }
#define IVE_STANDIN_SIP_NUMBER(method, path) \
    inline void ISipAccountConfig::method(int v) { detail::core().setAccountValue(index_, path, [v](detail::Node& n) { n.setNumber(v); }); }
#define IVE_STANDIN_SIP_BOOL(method, path) \
    inline void ISipAccountConfig::method(bool v) { detail::core().setAccountValue(index_, path, [v](detail::Node& n) { n.setBool(v); }); }
IVE_STANDIN_SIP_STRING(setDisplayName, "sip.display_name")
IVE_STANDIN_SIP_STRING(setUser, "sip.user")
IVE_STANDIN_SIP_STRING(setDomain, "sip.domain")
IVE_STANDIN_SIP_STRING(setAuthUsername, "sip.auth.username")
IVE_STANDIN_SIP_STRING(setAuthPassword, "sip.auth.password")
IVE_STANDIN_SIP_STRING(setProxyServer, "sip.proxy.address")
IVE_STANDIN_SIP_NUMBER(setProxyPort, "sip.proxy.port")
IVE_STANDIN_SIP_NUMBER(setRegistrationLifetime, "sip.registration.lifetime")
IVE_STANDIN_SIP_BOOL(setKeepAlive, "sip.registration.keepalive")
IVE_STANDIN_SIP_BOOL(setRegistrarAddressCaching, "sip.registration.registrar_address_caching")
IVE_STANDIN_SIP_BOOL(setStunEnable, "sip.stun.enabled")
IVE_STANDIN_SIP_NUMBER(setLocalPort, "sip.local_port")
IVE_STANDIN_SIP_STRING(setLocalInterfaceHint, "sip.local_interface_hint")
IVE_STANDIN_SIP_BOOL(setChatEnabled, "sip.chat.enabled")
#undef IVE_STANDIN_SIP_STRING
#undef IVE_STANDIN_SIP_NUMBER
#undef IVE_STANDIN_SIP_BOOL

inline void ISipAccountConfig::configureP2pUser(const char* user, const char* domain) {
    setUser(user); setDomain(domain);
    detail::core().setAccountValue(index_, "sip.p2p", [](detail::Node& n) { n.setBool(true); });
}
inline void ISipAccountConfig::configureDomainUser(const char* user, const char* domain) {
    setUser(user); setDomain(domain);
    detail::core().setAccountValue(index_, "sip.p2p", [](detail::Node& n) { n.setBool(false); });
}
inline void ISipAccountConfig::setTransport(const TransportType& t) {
    static const char* names[] = {"auto", "udp", "tcp", "tls"};
    std::string v = t.value() >= 0 && t.value() < 4 ? names[t.value()] : "auto";
    detail::core().setAccountValue(index_, "sip.transport", [v](detail::Node& n) { n.setString(v); });
}
inline void ISipAccountConfig::setRtpSecurityPreference(const ProtectionOption& o) {
    static const char* names[] = {"disabled", "optional", "require"};
    std::string v = o.value() >= 0 && o.value() < 3 ? names[o.value()] : "disabled";
    detail::core().setAccountValue(index_, "sip.rtp.security", [v](detail::Node& n) { n.setString(v); });
}

inline IInfoSubsystem::InfoData IInfoSubsystem::persistTreeToMemory(const char* rootName) {
    detail::Core& c = detail::core();
    std::lock_guard<std::recursive_mutex> g(c.mutex);
    std::string root = detail::str(rootName);
    if (root.empty() || root == "info") return InfoData(c.tree.json());
    detail::Node* n = c.tree.path(root, false);
    return InfoData(n == NULL ? std::string("{}") : n->json());
}
inline void IInfoSubsystem::setChild(const char* path, const char* value) {
    detail::Core& c = detail::core();
    std::lock_guard<std::recursive_mutex> g(c.mutex);
    c.tree.path(detail::str(path), true)->setString(detail::str(value));
}
inline void IInfoSubsystem::setChild(const char* path, int value) {
    detail::Core& c = detail::core();
    std::lock_guard<std::recursive_mutex> g(c.mutex);
    c.tree.path(detail::str(path), true)->setNumber(value);
}
inline void IInfoSubsystem::setChild(const char* path, bool value) {
    detail::Core& c = detail::core();
    std::lock_guard<std::recursive_mutex> g(c.mutex);
    c.tree.path(detail::str(path), true)->setBool(value);
}
inline const char* IInfoSubsystem::getChildString(const char* path) {
    detail::Core& c = detail::core();
    std::lock_guard<std::recursive_mutex> g(c.mutex);
    detail::Node* n = c.tree.path(detail::str(path), false);
    detail::returnBuffer() = n == NULL ? std::string() : n->asString();
    return detail::returnBuffer().c_str();
}
inline int IInfoSubsystem::getChildNumber(const char* path, int defaultValue) {
    detail::Core& c = detail::core();
    std::lock_guard<std::recursive_mutex> g(c.mutex);
    detail::Node* n = c.tree.path(detail::str(path), false);
    return n == NULL ? defaultValue : (int)n->asNumber(defaultValue);
}

inline const char* IAccount::label() {
    std::lock_guard<std::recursive_mutex> g(detail::core().mutex);
    labelBuffer_ = detail::core().accountString(index_, "label");
    return labelBuffer_.c_str();
}
inline bool IAccount::enabled() { std::lock_guard<std::recursive_mutex> g(detail::core().mutex); return detail::core().accountBool(index_, "enabled", true); }
inline const IAccount::Status& IAccount::status() { std::lock_guard<std::recursive_mutex> g(detail::core().mutex); return Status::valueOf(detail::core().accountState(index_).status); }
inline const IAccount::Error& IAccount::lastErr() { std::lock_guard<std::recursive_mutex> g(detail::core().mutex); return Error::valueOf(detail::core().accountState(index_).error); }
inline void IAccount::activate() { config_.setEnabled(true); reconfigure(); }
inline void IAccount::deactivate() { config_.setEnabled(false); reconfigure(); }
inline void IAccount::restart() {
    detail::Core& c = detail::core();
    std::lock_guard<std::recursive_mutex> g(c.mutex);
    if (c.plmInitialized) c.applyAccount(index_, true);
}
inline void IAccount::reconfigure() {
    detail::Core& c = detail::core();
    std::lock_guard<std::recursive_mutex> g(c.mutex);
    if (c.plmInitialized) c.applyAccount(index_, false);
}

inline void IChatSession::sendMessage(const char* text) {
    IInstaVoIP::instance().phoneLineManager().sendChatMessage(text, uri_.c_str(), (unsigned char)account_->index());
}

inline void ICall::onHold() {
    std::lock_guard<std::recursive_mutex> g(detail::core().mutex);
    if (plmCall_ != NULL && plmCall_->ended_) return;
    hold_ = 1;
    if (state_ == 5) state_ = 6;
}
inline void ICall::offHold() {
    std::lock_guard<std::recursive_mutex> g(detail::core().mutex);
    if (plmCall_ != NULL && plmCall_->ended_) return;
    hold_ = 0;
    if (state_ == 6) {
        ILine* l = detail::core().lineOf(plmCall_);
        if (l == NULL || !l->held_) state_ = 5;
    }
}
inline void ICall::sendDtmf(unsigned short digit) {
    char d[2] = {(char)digit, 0};
    sendDtmfString(d);
}
inline void ICall::sendDtmfString(const char* digits) {
    detail::Core& c = detail::core();
    std::lock_guard<std::recursive_mutex> g(c.mutex);
    if (plmCall_ == NULL || plmCall_->ended_) return;   // nothing to send on an ended call
    std::string d = detail::str(digits);
    dtmfSent_ += d;
    ILine* l = c.lineOf(plmCall_);
    if (l != NULL) l->dtmf_ += d;
}

inline void ILine::accept() {
    detail::Core& c = detail::core();
    detail::Actions a;
    {
        std::lock_guard<std::recursive_mutex> g(c.mutex);
        for (size_t i = 0; i < calls_.size(); i++) {
            if (calls_[i]->state() == 1) { tone_ = 0; c.activate(*this, calls_[i], a); break; }
        }
    }
    a.run();
}
inline void ILine::reject() {
    detail::Core& c = detail::core();
    detail::Actions a;
    { std::lock_guard<std::recursive_mutex> g(c.mutex); c.endLine(*this, a, 0); }
    a.run();
}
inline void ILine::hangup() {
    detail::Core& c = detail::core();
    detail::Actions a;
    { std::lock_guard<std::recursive_mutex> g(c.mutex); c.endLine(*this, a, 0); }
    a.run();
}
inline void ILine::holdOn() {
    std::lock_guard<std::recursive_mutex> g(detail::core().mutex);
    if (calls_.empty()) return;
    held_ = true;
    for (size_t i = 0; i < calls_.size(); i++) { calls_[i]->cm_.hold_ = 1; if (calls_[i]->state() == 5) calls_[i]->cm_.state_ = 6; }
}
inline void ILine::holdOff() {
    std::lock_guard<std::recursive_mutex> g(detail::core().mutex);
    held_ = false;
    for (size_t i = 0; i < calls_.size(); i++) { calls_[i]->cm_.hold_ = 0; if (calls_[i]->state() == 6) calls_[i]->cm_.state_ = 5; }
}
inline void ILine::muteOn() { std::lock_guard<std::recursive_mutex> g(detail::core().mutex); muted_ = true; }
inline void ILine::muteOff() { std::lock_guard<std::recursive_mutex> g(detail::core().mutex); muted_ = false; }
inline void ILine::startDtmf(unsigned short digit) { std::lock_guard<std::recursive_mutex> g(detail::core().mutex); if (!calls_.empty()) dtmf_ += (char)digit; }
inline void ILine::stopDtmf() {}
inline void ILine::playTone(const IVoiceEngine::Tone& tone) { std::lock_guard<std::recursive_mutex> g(detail::core().mutex); tone_ = tone.value(); }
inline void ILine::stopTone() { std::lock_guard<std::recursive_mutex> g(detail::core().mutex); tone_ = 0; }
inline void ILine::goForeground(unsigned char analogChannelId) {
    detail::Core& c = detail::core();
    std::lock_guard<std::recursive_mutex> g(c.mutex);
    for (int i = 0; i < c.numLines; i++) c.lineObject(i).foreground_ = false;
    foreground_ = true;
    analogChannel_ = analogChannelId;
}
inline void ILine::goBackground() { std::lock_guard<std::recursive_mutex> g(detail::core().mutex); foreground_ = false; }
inline void ILine::redirect(const char* destination) {
    detail::Core& c = detail::core();
    detail::Actions a;
    {
        std::lock_guard<std::recursive_mutex> g(c.mutex);
        if (calls_.empty()) return;
        redirectedTo_ = c.completeUri(detail::str(destination), calls_[0]->accountId_);
        c.endLine(*this, a, 0);
    }
    a.run();
}
inline void ILine::transferTo(const char* destination) {
    detail::Core& c = detail::core();
    detail::Actions a;
    {
        std::lock_guard<std::recursive_mutex> g(c.mutex);
        if (calls_.empty()) return;
        if (c.failNextTransfer) { c.failNextTransfer = false; c.fireEvent(4, 0); return; }
        transferredTo_ = c.completeUri(detail::str(destination), calls_[0]->accountId_);
        c.endLine(*this, a, 0);
    }
    a.run();
}
inline void ILine::transferTo(ILine& other) {
    detail::Core& c = detail::core();
    detail::Actions a;
    {
        std::lock_guard<std::recursive_mutex> g(c.mutex);
        if (calls_.empty() || other.calls_.empty() || &other == this) return;
        if (c.failNextTransfer) { c.failNextTransfer = false; c.fireEvent(4, 0); return; }
        std::ostringstream o;
        o << "line " << (int)other.id_;
        transferredTo_ = o.str();
        o.str("");
        o << "line " << (int)id_;
        other.transferredTo_ = o.str();
        // the two peers are now talking to each other: both lines are left without calls
        c.endLine(*this, a, 0);
        c.endLine(other, a, 0);
    }
    a.run();
}
inline void ILine::mergeWithLine(ILine& other) {
    detail::Core& c = detail::core();
    std::lock_guard<std::recursive_mutex> g(c.mutex);
    if (&other == this) return;
    for (size_t i = 0; i < other.calls_.size(); i++) {
        IPlmCall* call = other.calls_[i];
        if (call->state() == 6) call->cm_.state_ = 5;
        call->cm_.hold_ = 0;
        calls_.push_back(call);
    }
    other.calls_.clear();
    other.held_ = false;
    held_ = false;
    for (size_t i = 0; i < calls_.size(); i++) { if (calls_[i]->state() == 6) calls_[i]->cm_.state_ = 5; calls_[i]->cm_.hold_ = 0; }
}

inline void IPhoneLineManager::init(unsigned char maxAccounts, unsigned char lines, unsigned char, IPhoneLineHandler& handler,
                                    const AnalogDriverActivationMode& mode, const LineSelectionMethod&) {
    detail::Core& c = detail::core();
    detail::Actions a;
    {
        std::lock_guard<std::recursive_mutex> g(c.mutex);
        if (c.plmInitialized) c.destroyLines();
        c.handler = &handler;
        c.maxAccounts = maxAccounts;
        c.numLines = lines;
        for (int i = 0; i < lines; i++) c.lineObject(i);
        c.driverMode = mode.value();
        c.plmInitialized = true;
        c.plmGeneration++;
        c.updateDriver(a, 0);
    }
    a.run();
}
inline ILine& IPhoneLineManager::line(unsigned char id) {
    detail::Core& c = detail::core();
    std::lock_guard<std::recursive_mutex> g(c.mutex);
    c.validLine(id);
    return c.lineObject(id);
}
inline IAccount& IPhoneLineManager::account(unsigned char id) {
    detail::Core& c = detail::core();
    std::lock_guard<std::recursive_mutex> g(c.mutex);
    if (id >= c.accountCount()) throw std::out_of_range("no such account");
    return c.accountObject(id);
}
inline void IPhoneLineManager::restartAccount(unsigned char id) {
    detail::Core& c = detail::core();
    std::lock_guard<std::recursive_mutex> g(c.mutex);
    if (!c.plmInitialized) return;   // accounts are registered by the first updateAccounts after init
    if (id >= c.accountCount()) throw std::out_of_range("no such account");
    c.applyAccount(id, true);
}
inline void IPhoneLineManager::restartAllAccounts() {
    detail::Core& c = detail::core();
    std::lock_guard<std::recursive_mutex> g(c.mutex);
    if (!c.plmInitialized) return;
    for (int i = 0; i < c.accountCount(); i++) c.applyAccount(i, true);
}
inline void IPhoneLineManager::updateAccounts() {
    detail::Core& c = detail::core();
    std::lock_guard<std::recursive_mutex> g(c.mutex);
    if (!c.plmInitialized) return;
    for (int i = 0; i < c.accountCount(); i++) c.applyAccount(i, false);
}
inline ILine& IPhoneLineManager::sendCall(const char* uri, unsigned char accountId) {
    detail::Core& c = detail::core();
    detail::Actions a;
    ILine* line = NULL;
    {
        std::lock_guard<std::recursive_mutex> g(c.mutex);
        if (!c.plmInitialized) throw std::runtime_error("phone line manager not initialized");
        if (accountId >= c.accountCount() || accountId >= c.maxAccounts) throw std::out_of_range("no such account");
        std::string target = detail::str(uri);
        if (target.empty()) throw std::invalid_argument("empty uri");
        line = c.freeLine();
        if (line == NULL) throw std::runtime_error("no free line");
        target = c.completeUri(target, accountId);
        IPlmCall* call = c.newCall(target, accountId, false);
        line->calls_.push_back(call);
        line->transferredTo_.clear();
        line->redirectedTo_.clear();
        line->dtmf_.clear();
        IPhoneLineHandler* h = c.handler;
        ILine* lp = line;
        a.add([h, lp, call] { h->callOutgoing(*lp, *call); });
        c.updateDriver(a, line->analogChannel_);
        if (!c.accountRegistered(accountId)) {
            // nowhere to send the INVITE from
            c.postChecked(c.networkDelay, [&c, lp, call](detail::Actions& b) {
                if (call->ended_ || c.lineOf(call) != lp) return;
                c.endLine(*lp, b, 0x2397);   // NO_ACCOUNT
            });
        } else {
            int answerDelay = c.answerDelay;
            c.postChecked(c.networkDelay, [&c, lp, call, answerDelay](detail::Actions& b) {
                if (call->ended_ || call->state() != 2) return;
                call->cm_.state_ = 4;
                IPhoneLineHandler* h2 = c.handler;
                if (h2 != NULL) b.add([h2, lp, call] { h2->callOutgoingRingback(*lp, *call); });
                if (answerDelay >= 0) {
                    c.postChecked(answerDelay, [&c, call](detail::Actions& d) {
                        ILine* l = c.lineOf(call);
                        if (l == NULL || call->ended_ || (call->state() != 4 && call->state() != 2)) return;
                        c.activate(*l, call, d);
                    });
                }
            });
        }
    }
    a.run();
    return *line;
}
inline void IPhoneLineManager::sendChatMessage(const char* text, const char* uri, unsigned char accountId) {
    detail::Core& c = detail::core();
    std::lock_guard<std::recursive_mutex> g(c.mutex);
    if (!c.plmInitialized) throw std::runtime_error("phone line manager not initialized");
    if (accountId >= c.accountCount()) throw std::out_of_range("no such account");
    bool ok = c.accountRegistered(accountId) && detail::str(uri).size() > 0;
    if (ok) c.chatLog.push_back(detail::str(uri) + ": " + detail::str(text));
    c.fireEvent(ok ? 1 : 2, c.networkDelay);   // DIRECT_CHAT_SENT_OK / DIRECT_CHAT_ERROR
}
inline void IPhoneLineManager::destroy() {
    detail::Core& c = detail::core();
    std::lock_guard<std::recursive_mutex> g(c.mutex);
    c.destroyLines();
}

inline void IJniPhoneLineHandler::Factory::destroy(IJniPhoneLineHandler* handler) {
    detail::Core& c = detail::core();
    {
        std::lock_guard<std::recursive_mutex> g(c.mutex);
        if (handler != NULL && c.handler == handler) c.destroyLines();
    }
    delete handler;
}

inline void IInstaVoIP::init(const IVoiceEngine::SamplingRate& rate) { IVoiceEngine::instance().init(rate); }
inline void IInstaVoIP::setUserAgent(const char* userAgent) { userAgent_ = detail::str(userAgent); }
inline void IInstaVoIP::cleanUp() {
    detail::Core& c = detail::core();
    std::lock_guard<std::recursive_mutex> g(c.mutex);
    c.destroyLines();
    c.resetTree();
    c.accountStates.clear();
    c.chatLog.clear();
    info_.codecManager().reset();
    callManager_.sipService().reset();
    userAgent_.clear();
    IVoiceEngine::instance().cleanUp();
}

} // namespace instavoip
} // namespace minovex

#endif // IVE_STANDIN_H
