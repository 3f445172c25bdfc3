// Stand-in for the Qupai SDK's tracking event (small working replacement, not the SDK): one event
// (its name and time in ms) of the list TrackService.startTrack posts as JSON (Jackson reads the getters).
package com.duanqu.qupai.upload;

public class EventSubmit {
    private String event;
    private long time;

    public String getEvent() {
        return event;
    }

    public long getTime() {
        return time;
    }
}
