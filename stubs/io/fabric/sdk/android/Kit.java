// Stand-in for Fabric's Kit: something Fabric.with can start.
package io.fabric.sdk.android;

public abstract class Kit {
}
