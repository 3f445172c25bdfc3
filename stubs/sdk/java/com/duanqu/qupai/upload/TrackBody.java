// Stand-in for the Qupai SDK's tracking post body (small working replacement, not the SDK): the
// events and their key (MD5 of the events' JSON + app secret + device id), posted as JSON.
package com.duanqu.qupai.upload;

import java.util.List;

public class TrackBody {
    private List<EventSubmit> events;
    private String key;

    public List<EventSubmit> getEvents() {
        return events;
    }

    public void setEvents(List<EventSubmit> events) {
        this.events = events;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
