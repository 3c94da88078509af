// Stand-in for the Automatic SDK's BaseEvent, which no registry serves: called members only.
package com.automatic.net.events;

public class BaseEvent {
}
