/*
 * Runs as the "soap" service over a single lazily created WsdlAPI bound to the "webservices"
 * repository. The first start initialises the WSDL. In poll scan mode it also starts a polling
 * synchronizer whose listener re-runs initWSDL on each change notification. Every start then
 * launches the SOAP server, and stop shuts it down.
 */
package com.zenriza.engine.wsdl;

import com.zenriza.engine.Global;
import com.zenriza.engine.core.repository.IDeliveryRepositoryPlugin;
import com.zenriza.engine.main.repository.IDeliveryRepository;
import com.zenriza.engine.main.repository.IDeliverySyncrhonizer;
import com.zenriza.engine.main.repository.internal.PollingSynchronizer;
import com.zenriza.engine.service.Service;
import com.zenriza.engine.shared.configuration.repository.AbstractRepositoryBean;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import java.net.MalformedURLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SoapService extends Service {

	private static final Logger logger = LogManager.getLogger(SoapService.class);

	private static WsdlAPI wsdlAPI;

	/**
	 * Construction failures are rethrown unchecked as IllegalStateException.
	 */
	public static WsdlAPI getWsdlApi() {
		if (wsdlAPI == null) {
			try {
				IDeliveryRepository repo = Global.getRepository("webservices");
				wsdlAPI = new WsdlAPI(Global.engineServer, repo);
			} catch (MalformedURLException | EngineExceptionI e) {
				throw new IllegalStateException(e);
			}
		}
		return wsdlAPI;
	}

	@Override
	public String getName() {
		return "soap";
	}

	@Override
	protected void doStart() throws Exception {
		try {
			// The init flag makes WSDL setup and the synchronizer happen once; later restarts only
			// start the server again.
			if (!init) {
				WsdlAPI api = getWsdlApi();
				api.initWSDL();
				if (api.repo != null && api.repo.getScanMode().equals(AbstractRepositoryBean.ScanMode.poll.name())) {
					IDeliverySyncrhonizer synchronizer = new PollingSynchronizer(getWsdlApi().repo, new IDeliveryRepositoryPlugin.DeliveryDelta());
					synchronizer.addListener((deliveries) -> {
						try {
							getWsdlApi().initWSDL();
						} catch (Exception e) {
							// Listener callbacks cannot throw checked exceptions, so initWSDL
							// failures are wrapped.
							throw new RuntimeException(e);
						}
					});
					synchronizer.startSyncrhonisation();
				}
				init = true;
			}
			// startSOAPServer reports failure by returning an exception instead of throwing it, so
			// it is rethrown here and logged below.
			Exception t = getWsdlApi().startSOAPServer();
			if (t != null)
				throw t;
		} catch (Exception e) {
			Global.getLogger().error("Error During soapServer init",e);
			Global.getConsoleLogger().info("Error During soapServer init:{}",e.getMessage());
			throw e;
		} 
	}

	@Override
	protected void doStop() throws Exception {
		Exception t = getWsdlApi().stopSOAPServer();
		if (t != null) throw t;
	}

	boolean init = false;
}
