// Stand-in for the Qupai SDK's tracking event (small working replacement, not the SDK): one event
// (its name and time in ms) of the list TrackService.startTrack posts as JSON (Jackson reads the getters).
package com.duanqu.qupai.upload;

public class EventSubmit {
    private String event;
    private long time;

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
