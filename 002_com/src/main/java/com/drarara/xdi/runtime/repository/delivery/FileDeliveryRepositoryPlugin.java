/*
 * Re-exposes the inherited file delivery repository plugin here, adding no behaviour.
 */
package com.drarara.xdi.runtime.repository.delivery;

public class FileDeliveryRepositoryPlugin extends
        com.torrimex.repository.delivery.FileDeliveryRepositoryPlugin {



}
