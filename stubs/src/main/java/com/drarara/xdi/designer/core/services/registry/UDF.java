package com.drarara.xdi.designer.core.services.registry;

import com.drarara.xdi.designer.core.services.IRegistryService.IRegistrationKey;

import java.util.Collection;
import java.util.function.Predicate;

import org.eclipse.emf.common.util.URI;

/**
 * Stand-in for the designer's UDF registry entry (com.drarara.xdi.designer.core.services.registry): a user defined
 * function of a UDF library model, registered under the library's prefix.
 */
public interface UDF {

	/** The key of a UDF: its library file, the library's prefix and the prefixes of the libraries it requires. */
	interface UDFKey extends IRegistrationKey {

		String getPrefix();

		Collection<String> getRequiredLibPrefix();
	}

	/** Matches the UDFs that a model file provides. */
	class UDFProviderMatcher implements Predicate<IRegistrationKey> {

		private final String fileId;

		public UDFProviderMatcher(String fileId) {
			this.fileId = fileId;
		}

		@Override
		public boolean test(IRegistrationKey key) {
			return fileId != null && fileId.equals(key.getProviderFileID());
		}
	}

	IRegistrationKey getRegistrationKey();

	/** The URI of the md node of the function. */
	URI getMdNodeSourceURI();
}
