/*
 * Stand-in for AgentWeb's DefaultWebClient (com.just.agentweb; AgentWeb is not served on Maven
 * Central). Only its OpenOtherPageWays setting is used here: how a link to another app opens.
 */
package com.just.agentweb;

public class DefaultWebClient {

    public enum OpenOtherPageWays {
        /** Ask the user before a link leaves the page for another app. */
        ASK
    }
}
