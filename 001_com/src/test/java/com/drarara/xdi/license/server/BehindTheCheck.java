package com.drarara.xdi.license.server;

import com.drarara.xdi.license.server.model.Designer;
import com.drarara.xdi.license.server.model.Group;
import com.drarara.xdi.license.server.model.Permission;
import com.drarara.xdi.license.server.model.Server;
import com.drarara.xdi.license.server.plugin.IDesignerFilterManager;

/**
 * Starts LicenceServer behind the licence check, for tests and tries by hand:
 * reads the arguments as LicenceServer does, hands it the groups that the caller
 * built itself (as load() does after the signature step), and starts the HTTP
 * server. No licence file is taken for groups: main code refuses every one.
 */
public class BehindTheCheck {

	/**
	 * Works on the singleton, so any groups it held are replaced. The HTTP server must be stopped
	 * before another start.
	 */
	public static void start(Server server, String... args) throws Exception {
		LicenceServer ls = LicenceServer.INSTANCE;
		// Read before beanFactory is looked at below.
		ls.readArgs(args);
		// With no bean factory, or no manager bean, every group runs without a user filter.
		IDesignerFilterManager filters = LicenceServer.beanFactory == null ? null
				: LicenceServer.beanFactory.getBeanProvider(IDesignerFilterManager.class).getIfAvailable();
		// Cleared so that groups from an earlier start do not remain next to the new ones.
		ls.groups.clear();
		for (Group group : server.getGroup()) {
			VirtualServer vs = new VirtualServer();
			vs.setGroup(group);
			// A filter is set only when the manager holds one under the group code, e.g. "simple"
			// or "ldap" in LicenceServerHttpTest.
			if (filters != null && filters.getFilterPlugin(group.getCode()) != null) {
				vs.setFilter(filters.getFilterPlugin(group.getCode()));
			}
			// Keyed by code, so a later group with the same code replaces the earlier one.
			ls.groups.put(group.getCode(), vs);
		}
		// Started last, so every group is in place before the first request.
		ls.startHTTPServer();
	}

	/** The sample group "default": a CONCURRENT seat D1 and a STATIC seat D2 bound to 00-11-22-33-44-55. */
	static Server sample() {
		Group group = new Group();
		group.setCode("default");
		for (String value : new String[] { "designer", "generation" }) {
			Permission permission = new Permission();
			permission.setValue(value);
			group.getPermission().add(permission);
		}
		for (String id : new String[] { "D1", "D2" }) {
			Designer designer = new Designer();
			designer.setId(id);
			designer.setMode(id.equals("D1") ? "CONCURRENT" : "STATIC");
			designer.setMacAddress(id.equals("D1") ? null : "00-11-22-33-44-55");
			group.getDesigner().add(designer);
		}
		Server server = new Server();
		server.getGroup().add(group);
		return server;
	}

	/**
	 * The arguments go to readArgs unchanged, e.g. -bd and -ld as in the tests.
	 */
	public static void main(String[] args) throws Exception {
		start(sample(), args);
		System.out.println("Licence server started behind the licence check, groups " + LicenceServer.INSTANCE.groupList());
	}
}
