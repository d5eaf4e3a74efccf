// Stand-in for com.stericson.RootTools.RootTools (RootTools library, served by no registry).
// Root access is a device matter: this host gives the app none, so the only member the app calls,
// isAccessGiven(), answers false.
package com.stericson.RootTools;

public final class RootTools {

    private RootTools() {
    }

    public static boolean isAccessGiven() {
        return false;
    }
}
