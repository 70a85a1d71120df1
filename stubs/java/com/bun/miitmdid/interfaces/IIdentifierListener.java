// Stand-in for the MSA OAID SDK's IIdentifierListener (not served here): whether the device gives the ids.
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier idSupplier);
}
