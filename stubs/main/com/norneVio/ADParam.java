// Stand-in for the ad-mediation framework's per-ad parameter: it keeps the status that the agent
// sets, and records and prints every status change and callback.
package com.norneVio;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ADParam {
    public static final int ADItemStaus_None = 0;
    public static final int ADItemStaus_LoadSuccess = 1;
    public static final int ADItemStaus_LoadFail = 2;
    public static final int ADItemStaus_Opened = 3;
    public static final int ADItemStaus_Closed = 4;

    private final int id;
    private final String code;
    private int status = ADItemStaus_None;
    /** What happened to this ad, in order. */
    public final List<String> history = new CopyOnWriteArrayList<>();

    public ADParam(int id, String code) {
        this.id = id;
        this.code = code;
    }

    public int getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public int getStatus() {
        return status;
    }

    public void setStatusLoadSuccess() {
        setStatus(ADItemStaus_LoadSuccess, "load success");
    }

    public void setStatusLoadFail() {
        setStatus(ADItemStaus_LoadFail, "load fail");
    }

    public void setStatusOpened() {
        setStatus(ADItemStaus_Opened, "opened");
    }

    public void setStatusClosed() {
        setStatus(ADItemStaus_Closed, "closed");
    }

    public void openSuccess() {
        print("openSuccess");
    }

    public void openFail() {
        print("openFail");
    }

    public void onClicked() {
        print("clicked");
    }

    private void setStatus(int status, String what) {
        this.status = status;
        print(what);
    }

    private void print(String what) {
        history.add(what);
        System.out.println("ADParam id=" + id + " code=" + code + ": " + what);
    }
}
