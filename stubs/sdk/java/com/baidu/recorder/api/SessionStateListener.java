// Stand-in for the Baidu live recorder SDK's session listener (plain stand-in, not the SDK).
// Error codes LiveSession reports: -5 camera could not be opened, -2 could not connect to the push URL.
package com.baidu.recorder.api;

public interface SessionStateListener {
    void onSessionPrepared(int code);

    void onSessionStarted(int code);

    void onSessionStopped(int code);

    void onSessionError(int code);
}
