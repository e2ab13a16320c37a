// Stand-in for the Facebook SDK's sharer: the outcome of a share dialog.
package com.facebook.share;

public interface Sharer {

    /** A share that went through. */
    class Result {
    }
}
