/* Stand-in for the IronSource SDK's ad placement; the stand-in never rewards, so none is made. */
package com.ironsource.mediationsdk.model;

public class Placement {
}
