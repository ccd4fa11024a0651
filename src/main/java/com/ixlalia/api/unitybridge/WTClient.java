/*
 * Holds the one mutable bridge name that the web screen reads when it registers.
 */
package com.ixlalia.api.unitybridge;

public class WTClient {
    // The name under which the page's script reaches WTWebBridge (window.<NAME_SPACE>); empty registers no bridge.
    public static String NAME_SPACE = "WTClient";
}
