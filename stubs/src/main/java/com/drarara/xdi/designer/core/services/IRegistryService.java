package com.drarara.xdi.designer.core.services;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

/**
 * Stand-in for the designer's IRegistryService (com.drarara.xdi.designer.core.services): the registries of what the
 * models of the workspace contribute (UDFs, ...), each entry under a registration key. The host registers
 * com.drarara.xdi.designer.core.host.WorkspaceRegistryService for it.
 */
public interface IRegistryService {

	/** The key of a registry entry. */
	interface IRegistrationKey {

		/** The id of the model file that provides the entry. */
		String getProviderFileID();
	}

	/** The entries of one type. */
	interface IRegistry<T> {

		/** The entries whose key matches. */
		List<T> find(Predicate<IRegistrationKey> matcher);

		Collection<T> getAll();
	}

	/** The registry of that type of entries (empty when nothing contributes to it). */
	<T> IRegistry<T> getRegistry(Class<T> type);
}
