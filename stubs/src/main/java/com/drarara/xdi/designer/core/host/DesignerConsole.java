package com.drarara.xdi.designer.core.host;

import com.drarara.xdi.designer.core.services.XDIModelURIResolver;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;

import org.apache.felix.shell.Command;
import org.eclipse.osgi.service.datalocation.Location;

/**
 * Stand-in for the designer's console (the host of the plug-ins' Felix shell commands): reads typed lines, finds the
 * Command named by the first word and calls its execute(line, out, err). The commands are the plug-ins' Declarative
 * Services components that provide org.apache.felix.shell.Command ({@link ComponentRuntime}); the workspace location
 * and the model URI resolver are registered for them (see {@link WorkspaceLocation}).
 */
public class DesignerConsole {

	public static void main(String[] args) throws Exception {
		WorkspaceLocation workspace = new WorkspaceLocation();
		E4InjectorHelper.registerService(Location.class, workspace, Map.of(Location.SERVICE_PROPERTY_TYPE, "osgi.instance.area"));
		E4InjectorHelper.registerService(XDIModelURIResolver.class, new WorkspaceModelURIResolver(workspace.getFolder()), null);
		GenerationServices.register(workspace.getFolder(), System.err);

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		System.out.print("osgi> ");
		System.out.flush();
		for (String line; (line = in.readLine()) != null; System.out.print("osgi> "), System.out.flush()) {
			line = line.trim();
			if (line.isEmpty())
				continue;
			if (line.equals("exit"))
				break;
			String name = line.split("\\s+", 2)[0];
			Command command = null;
			for (Command c : ComponentRuntime.getServices(Command.class))
				if (c.getName().equals(name))
					command = c;
			if (command == null)
				System.out.println("Command not found: " + name);
			else
				command.execute(line, System.out, System.err);
		}
		// the console's exit ends the designer, with the platform it started
		System.exit(0);
	}
}
