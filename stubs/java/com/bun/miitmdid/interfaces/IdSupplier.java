// Stand-in for the MSA OAID SDK's IdSupplier (not served here): the device's ids.
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    String getOAID();
}
