// Stand-in for the Qupai SDK's tracking listener (small working replacement, not the SDK).
// TrackService only stores it (setQupaiTrackhListener) and calls nothing on it, so it has no members.
package com.duanqu.qupai.upload;

public interface QupaiTrackListener {
}
