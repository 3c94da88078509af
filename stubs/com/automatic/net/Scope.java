// Stand-in for the Automatic SDK's Scope, which no registry serves: called members only.
package com.automatic.net;

public enum Scope {
    Public, Trips, VehicleEvents, VehicleProfile, UserProfile, Behavior, AdapterBasic
}
