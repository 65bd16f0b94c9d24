/*
 * Re-exposes the inherited HttpDeliveryRepositoryV2Plugin under this package, adding no behaviour.
 */
package com.drarara.xdi.runtime.repository.delivery;

public class HttpDeliveryRepositoryV2Plugin extends
        com.torrimex.repository.delivery.HttpDeliveryRepositoryV2Plugin {



}
