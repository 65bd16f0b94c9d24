package com.drarara.xdi.designer.core.services.registry;

import com.drarara.xdi.designer.core.services.IRegistryService.IRegistrationKey;

import java.util.function.Predicate;

import org.eclipse.emf.common.util.URI;

/**
 * Stand-in for the designer's LevelCodeInfo registry entry (com.drarara.xdi.designer.core.services.registry): the
 * icon of a level code (defType) of the technologies, registered under its level code.
 */
public interface LevelCodeInfo {

	String getLevelCode();

	/** The URI of the icon, or null. */
	URI getImageURI();

	/** The key of a level code entry. */
	interface LevelCodeKey extends IRegistrationKey {

		String getLevelCode();
	}

	/** Matches the entries of a level code. */
	class LevelCodeMatcher implements Predicate<IRegistrationKey> {

		private final String levelCode;

		public LevelCodeMatcher(String levelCode) {
			this.levelCode = levelCode;
		}

		@Override
		public boolean test(IRegistrationKey key) {
			return key instanceof LevelCodeKey && levelCode.equals(((LevelCodeKey) key).getLevelCode());
		}
	}
}
