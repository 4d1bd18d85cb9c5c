package com.velsadex.slib.info;

/**
 * A promotion of another app, parsed with Gson from the service's answer.
 */
public class SPmtInfo {
    public int id;
    public String pkg;

    public boolean isEmpty() {
        return id <= 0 || pkg == null || pkg.isEmpty();
    }
}
