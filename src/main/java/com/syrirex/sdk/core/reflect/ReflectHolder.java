/*
 * Wraps a loader object behind the DataSource interface through the inherited createProxy and
 * exposes the result in the public source field.
 */
package com.syrirex.sdk.core.reflect;

import com.syrirex.sdk.core.base.ProxyBase;

public final class ReflectHolder extends ProxyBase {
    public ReflectHolder(Object loader){
        // A null loader throws NullPointerException at getClass.
        Class loaderClass = loader.getClass();
        this.source = (DataSource) createProxy(ReflectHolder.DataSource.class, loaderClass, loader);
    }

    public interface DataSource {
        int getSize();
        int getFlags();
        byte[] getPayload();
    }

    public DataSource source = null;

}
