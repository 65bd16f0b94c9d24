/*
 * Re-exposes the inherited HttpDeliveryRepositoryV1Plugin under this package, adding no behaviour.
 */
package com.drarara.xdi.runtime.repository.delivery;

public class HttpDeliveryRepositoryV1Plugin extends
        com.torrimex.repository.delivery.HttpDeliveryRepositoryV1Plugin {



}
