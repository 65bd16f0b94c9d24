/*
 * Ant task that prepares project properties for one process model before the per-model build steps
 * run. It first resets the shared graph and variable maps. Then it splits the paths attribute into
 * a file location and a workspace path. From the model name it derives the input, cache URI,
 * configuration, properties, delivery and naming properties that later tasks read.
 */
package com.drarara.xdi.designer.generation.ant;

import com.drarara.xdi.designer.generation.xsl.gene.process.internal.OneProcCompilation;
import com.drarara.xdi.designer.generation.xsl.global.GraphUtil;
import com.drarara.xdi.designer.generation.xsl.global.Variables;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class MultiPackageInit extends Task {
	
	private String paths;
	public void setPaths(String paths) {
	    this.paths = paths;
	}
	
	/**
	 * Adds nothing to Task.init.
	 */
	@Override
	public void init() throws BuildException {
		super.init();
	}
	
	@Override
	public void execute() throws BuildException {
		// Shared static state is cleared here so each model starts from an empty graph and empty
		// variable maps.
		GraphUtil.resetGraph();
		Variables.resetAllMap();		
		// paths must hold location|workspacePath; without a '|', parts[1] throws
		// ArrayIndexOutOfBoundsException.
		String[] parts=paths.split("\\|"); //$NON-NLS-1$
		String location=parts[0];
		// A leading slash before a drive letter is dropped; for example, /C:/ws/a.proc becomes
		// C:/ws/a.proc.
		if(location.contains(":") && location.startsWith("/")){ //$NON-NLS-1$ //$NON-NLS-2$
			location=location.substring(1);
		}
		String wkspPath=parts[1];
		// The model name is the text between the last '/' and the last .proc; for example,
		// /proj/flows/orders.proc gives orders. Without .proc, substring throws.
		String modelName=wkspPath.substring(wkspPath.lastIndexOf("/")+1, wkspPath.lastIndexOf(".proc")); //$NON-NLS-1$ //$NON-NLS-2$
		project.setProperty("externalize", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		project.setProperty("process", OneProcCompilation.unformatURI(location)); //$NON-NLS-1$
		// in.dir is the workspace folder holding the model; for example, /proj/flows.
		project.setProperty("in.dir", wkspPath.substring(0,wkspPath.lastIndexOf("/"))); //$NON-NLS-1$ //$NON-NLS-2$
		project.setProperty("proc.oneProc.name", modelName+".oneProc.proc"); //$NON-NLS-1$ //$NON-NLS-2$
		project.setProperty("proc.compilate.name", modelName+".cp.proc"); //$NON-NLS-1$ //$NON-NLS-2$
		String s=project.getProperty("proc.oneProc.name"); //$NON-NLS-1$
		s=s.substring(0, s.lastIndexOf(".proc")); //$NON-NLS-1$
		String uri="platform:/resource"+OneProcCompilation.formatURI(wkspPath); //$NON-NLS-1$
		project.setProperty("in.cacheURI", uri); //$NON-NLS-1$
		project.setProperty("default.conf.file.name", modelName+".conf"); //$NON-NLS-1$ //$NON-NLS-2$
		// absolute.dir is the filesystem folder containing the model file.
		File f=new File(OneProcCompilation.unformatURI(location)).getParentFile();
		project.setProperty("absolute.dir", f.getAbsolutePath()); //$NON-NLS-1$
		project.setProperty("in.name", modelName); //$NON-NLS-1$
		project.setProperty("base.name", modelName); //$NON-NLS-1$
		project.setProperty("properties.file.name", modelName+".properties"); //$NON-NLS-1$ //$NON-NLS-2$
		project.setProperty("deliv.name", modelName+".deliv"); //$NON-NLS-1$ //$NON-NLS-2$
		project.setProperty("original.name", wkspPath.substring(wkspPath.lastIndexOf("/")+1)); //$NON-NLS-1$ //$NON-NLS-2$
		project.setProperty("html.hasBuiltDelivery", "true"); //$NON-NLS-1$ //$NON-NLS-2$
	}

}
