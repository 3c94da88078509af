// Stand-in for the Automatic SDK's AutomaticCoreAppQueryListener, which no registry serves: called members only.
package com.automatic.android.sdk.events;

import com.automatic.net.events.BaseEvent;

public interface AutomaticCoreAppQueryListener {
    void onResponse(BaseEvent event);
}
