package com.drarara.xdi.designer.core.host;

import com.drarara.xdi.designer.core.services.XDIModelURIResolver;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.ServiceLoader;

import org.apache.felix.shell.Command;
import org.eclipse.osgi.service.datalocation.Location;

/**
 * Stand-in for the designer's console (the host of the plug-ins' Felix shell commands): reads typed lines, finds the
 * Command named by the first word and calls its execute(line, out, err). The commands are the ones the plug-ins
 * register (their META-INF/services files for org.apache.felix.shell.Command, where the designer uses Declarative
 * Services); the workspace location and the model URI resolver are registered for them (see {@link WorkspaceLocation}).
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
			for (Command c : ServiceLoader.load(Command.class))
				if (c.getName().equals(name))
					command = c;
			if (command == null)
				System.out.println("Command not found: " + name);
			else {
				setReferences(command);
				command.execute(line, System.out, System.err);
			}
		}
	}

	/** Sets the references of a command as Declarative Services does: its unset fields of a registered service type. */
	private static void setReferences(Command command) throws IllegalAccessException {
		for (Field f : command.getClass().getDeclaredFields()) {
			if (f.getType().isInterface() && !Modifier.isStatic(f.getModifiers())) {
				f.setAccessible(true);
				if (f.get(command) == null)
					f.set(command, E4InjectorHelper.getService(f.getType()));
			}
		}
	}
}
