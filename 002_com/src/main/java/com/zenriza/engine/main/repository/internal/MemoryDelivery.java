/*
 * Parses a delivery stream into a DOM document, applying the configuration first when it is not
 * null, then deserializes a SessionStatic from it. Both are built once in the constructor and
 * reused after that. The document is either shared or deep-copied, depending on a global setting.
 */
package com.zenriza.engine.main.repository.internal;

import com.zenriza.engine.Global;
import com.zenriza.engine.main.action.statics.SessionStatic;
import com.zenriza.engine.main.action.statics.StoreManager;
import com.zenriza.engine.main.repository.IMemoryDelivery;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.InputStream;

import org.w3c.dom.Document;

public class MemoryDelivery implements IMemoryDelivery {
	
	private final Document doc;
	SessionStatic sessionStatic;
	
	public MemoryDelivery(InputStream is, String deliveryName, String conf) throws EngineExceptionI {
	
		this.doc = DeliveryRepository.parseDelivery(is, deliveryName, conf);	
		
		try {
			synchronized (this.doc) {
				this.sessionStatic = StoreManager.deserializeXML(this.doc);
			}
		} catch (Exception e) {
			throw new EngineExceptionI(e);
		}

		
	}

	@Override
	public SessionStatic getSessionStatic() {
		return this.sessionStatic;
	}
	
	Object lockDocument = new Object();
	
	@Override
	public Document getDocument() {
		synchronized (lockDocument) {
			// A deep copy gives each caller its own document, so their edits never reach the
			// shared one.
			if(Global.isActivedeliverydocumentcloning()) {
				return (Document) this.doc.cloneNode(true);
			}
			return this.doc;
		}
	}
		
}
