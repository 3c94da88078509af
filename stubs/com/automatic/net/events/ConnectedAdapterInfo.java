// Stand-in for the Automatic SDK's ConnectedAdapterInfo, which no registry serves: called members only.
package com.automatic.net.events;

public class ConnectedAdapterInfo extends BaseEvent {
    public boolean connected;
    public String mac;
}
