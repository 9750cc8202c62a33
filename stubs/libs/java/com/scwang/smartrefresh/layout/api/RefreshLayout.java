// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout), which no registry here
// serves: the RefreshLayout interface, with only the members this app calls, written from the
// callers (DeviceListActivity, stockListActivity).
package com.scwang.smartrefresh.layout.api;

import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/** The refresh container as the app's listeners see it. */
public interface RefreshLayout {

    /** Turns pull-to-refresh on or off. */
    RefreshLayout setEnableRefresh(boolean enabled);

    /** Turns load-more on or off (the stand-in has no load-more). */
    RefreshLayout setEnableLoadmore(boolean enabled);

    /** Sets the listener called when the user pulls down to refresh. */
    void setOnRefreshListener(OnRefreshListener listener);

    /** Ends the refresh now: the spinner stops. */
    RefreshLayout finishRefresh();

    /** Starts a refresh as if the user had pulled: shows the spinner and calls the listener. */
    boolean autoRefresh();
}
