/*
 * STAND-IN only: the far-end control of the InstaVoIP stand-in engine (see ive_standin.h and
 * stubs/instavoip/README.md). No network reaches the stand-in, so these functions play the other
 * side: peers that call in, answer, hang up, fail or send DTMF, and the registrar. Java binds them
 * through com.minovex.instavoip.standin.FarEnd (stubs/java).
 *
 * Every far-end event is queued on the stand-in's engine thread and delivered from there, in
 * order; awaitIdle() waits until the queue is empty.
 */
#ifndef IVE_STANDIN_FAREND_H
#define IVE_STANDIN_FAREND_H

#include "ive_standin.h"

namespace minovex {
namespace instavoip {
namespace standin {

/* A call from fromUri arrives for the (registered) account on the first free line. Returns the
   line, or -1 (no free line, or the account is not registered). */
inline int incomingCall(const char* fromUri, int accountId) {
    detail::Core& c = detail::core();
    std::lock_guard<std::recursive_mutex> g(c.mutex);
    if (!c.plmInitialized || accountId < 0 || accountId >= c.accountCount() || accountId >= c.maxAccounts) return -1;
    if (!c.accountRegistered(accountId)) return -1;
    ILine* line = c.freeLine();
    if (line == NULL) return -1;
    IPlmCall* call = c.newCall(detail::str(fromUri), accountId, true);
    line->calls_.push_back(call);
    line->transferredTo_.clear();
    line->redirectedTo_.clear();
    line->dtmf_.clear();
    ILine* lp = line;
    c.postChecked(0, [&c, lp, call, accountId](detail::Actions& a) {
        if (call->ended_ || call->state() != 1) return;
        c.updateDriver(a, lp->analogChannel_);
        IPhoneLineManager::IPhoneLineHandler* h = c.handler;
        if (h != NULL) a.add([h, lp, call, accountId] { h->callIncomingRinging(*lp, *call, (unsigned char)accountId); });
    });
    return line->id_;
}

/* The far end answers the outgoing call that rings on the line. */
inline void answer(int lineId) {
    detail::Core& c = detail::core();
    c.postChecked(0, [&c, lineId](detail::Actions& a) {
        if (lineId < 0 || lineId >= c.numLines) return;
        ILine& l = c.lineObject(lineId);
        for (size_t i = 0; i < l.calls_.size(); i++) {
            int s = l.calls_[i]->state();
            if (s == 2 || s == 4) { c.activate(l, l.calls_[i], a); return; }
        }
    });
}

/* The far end hangs up: callHangup per call on the line, then lineAllCallsHungup. */
inline void hangup(int lineId) {
    detail::Core& c = detail::core();
    c.postChecked(0, [&c, lineId](detail::Actions& a) {
        if (lineId < 0 || lineId >= c.numLines) return;
        c.endLine(c.lineObject(lineId), a, 0);
    });
}

/* The calls on the line fail with the ICall::Error value: callFailed per call, then lineAllCallsHungup. */
inline void fail(int lineId, int callError) {
    detail::Core& c = detail::core();
    c.postChecked(0, [&c, lineId, callError](detail::Actions& a) {
        if (lineId < 0 || lineId >= c.numLines) return;
        c.endLine(c.lineObject(lineId), a, callError != 0 ? callError : 0x2395);
    });
}

/* The far end sends one DTMF digit: callDtmfStarted, then callDtmfStopped. */
inline void dtmf(int lineId, char digit) {
    detail::Core& c = detail::core();
    c.postChecked(0, [&c, lineId, digit](detail::Actions& a) {
        if (lineId < 0 || lineId >= c.numLines) return;
        ILine* l = &c.lineObject(lineId);
        for (size_t i = 0; i < l->calls_.size(); i++) {
            IPlmCall* call = l->calls_[i];
            if (call->state() != 5) continue;
            IPhoneLineManager::IPhoneLineHandler* h = c.handler;
            if (h == NULL) return;
            a.add([h, l, call, digit] { h->callDtmfStarted(*l, *call, digit); });
            a.add([h, l, call] { h->callDtmfStopped(*l, *call); });
            return;
        }
    });
}

/* The registrar refuses the account with the IAccount::Error value. */
inline void registrationFailure(int accountId, int accountError) {
    detail::Core& c = detail::core();
    c.postChecked(0, [&c, accountId, accountError](detail::Actions& a) {
        if (accountId < 0 || accountId >= c.accountCount()) return;
        detail::AccountState& s = c.accountState(accountId);
        s.attempt++;
        s.status = 2;   // CONFIGURED: not registered
        s.error = accountError != 0 ? accountError : 0x232e;
        int error = s.error;
        IPhoneLineManager::IPhoneLineHandler* h = c.handler;
        if (h != NULL) a.add([h, accountId, error] { h->accountError((unsigned char)accountId, IAccount::Error::valueOf(error)); });
    });
}

inline void failNextTransfer() { std::lock_guard<std::recursive_mutex> g(detail::core().mutex); detail::core().failNextTransfer = true; }
inline void setNetworkDelay(int ms) { std::lock_guard<std::recursive_mutex> g(detail::core().mutex); detail::core().networkDelay = std::max(ms, 0); }
inline void setAnswerDelay(int ms) { std::lock_guard<std::recursive_mutex> g(detail::core().mutex); detail::core().answerDelay = ms < 0 ? -1 : ms; }
inline void pause() { detail::core().thread->pause(); }
inline void resume() { detail::core().thread->resume(); }
inline bool awaitIdle(int timeoutMs) { return detail::core().thread->awaitIdle(timeoutMs); }

inline const char* lineState(int lineId) {
    detail::Core& c = detail::core();
    std::lock_guard<std::recursive_mutex> g(c.mutex);
    detail::returnBuffer() = c.lineState(lineId);
    return detail::returnBuffer().c_str();
}

inline const char* sentChatMessages() {
    detail::Core& c = detail::core();
    std::lock_guard<std::recursive_mutex> g(c.mutex);
    std::string all;
    for (size_t i = 0; i < c.chatLog.size(); i++) all += c.chatLog[i] + "\n";
    detail::returnBuffer() = all;
    return detail::returnBuffer().c_str();
}

} // namespace standin
} // namespace instavoip
} // namespace minovex

#endif // IVE_STANDIN_FAREND_H
