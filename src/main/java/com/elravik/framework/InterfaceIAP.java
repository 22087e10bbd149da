package com.elravik.framework;

import java.util.Hashtable;

/**
 * The methods every payment plugin offers its host.
 */
public interface InterfaceIAP {

    void setDebugMode(boolean debug);

    String getSDKVersion();

    String getPluginVersion();

    String getPluginId();

    void payForProduct(Hashtable<String, String> info);

    /**
     * After a paid purchase, this equals the order id the pay server issued.
     */
    String getOrderId();
}
