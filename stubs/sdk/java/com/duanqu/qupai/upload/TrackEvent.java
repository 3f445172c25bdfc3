// Stand-in for the Qupai SDK's signed part of a tracking post (small working replacement, not the
// SDK): TrackService signs the JSON of this object ({"events":[...]}) into TrackBody's key.
package com.duanqu.qupai.upload;

import java.util.List;

public class TrackEvent {
    private List<EventSubmit> events;

    public List<EventSubmit> getEvents() {
        return events;
    }

    public void setEvents(List<EventSubmit> events) {
        this.events = events;
    }
}
