/* Stand-in for the IronSource SDK's logger types: the tag of a log line. */
package com.ironsource.mediationsdk.logger;

public class IronSourceLogger {

    public enum IronSourceTag {
        API, NATIVE
    }
}
