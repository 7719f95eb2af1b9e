/*
 * Envelope that SocketCache serializes to JSON for each push: the send time, the same time in
 * epoch milliseconds, and the payload.
 */
package com.zalvario.debugger.apps.apps.websocket.bean;

import java.util.Date;

public class WebSocketResponse {

    private Date time;

    private Long timesamp;

    private Object data;

    public Date getTime() {
        return time;
    }

    /**
     * Keeps timesamp in step with time, and a null time clears it; setTimesamp on its own leaves
     * time unchanged.
     */
    public void setTime(Date time) {
        this.time = time;
        if(null!=time){
            timesamp=time.getTime();
        }else {
            timesamp=null;
        }
    }

    public Long getTimesamp() {
        return timesamp;
    }

    public void setTimesamp(Long timesamp) {
        this.timesamp = timesamp;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
