package com.zenriza.engine.main.repository;

import com.zenriza.engine.main.action.statics.SessionStatic;

import org.w3c.dom.Document;

// Delivery library with cache maintenance
public interface IMemoryDelivery {

	/** @return the associated sessionStatics right now or null if not yet created */
	public SessionStatic getSessionStatic();

	/** @return the delivery document directly rebuilt from its serialisation */
	public Document getDocument();
}
