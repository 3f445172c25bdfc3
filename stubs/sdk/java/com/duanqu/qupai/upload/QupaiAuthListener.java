// Stand-in for the Qupai SDK's authorisation listener (small working replacement, not the SDK): gets
// the licence server's answer from AuthService (the stand-in licence server always refuses).
package com.duanqu.qupai.upload;

public interface QupaiAuthListener {
    void onAuthError(int errorCode, String message);

    void onAuthComplte(int responseCode, String responseMessage);
}
