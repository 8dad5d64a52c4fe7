// Stand-in for the Hyphenate IM SDK (io.hyphenate:hyphenate-chat), whose native core does not load on a JVM; see README.
package com.hyphenate.chat;

public class EMGroupManager {
    /** The SDK reads its local groups here; the app has no groups, so there is nothing to load. */
    public void loadAllGroups() {
    }
}
