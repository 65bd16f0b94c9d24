/*
 * Ant task that asks the injected IMdToXmlGenerator service to write XML for a model URI and
 * configuration name into an output folder. If the generator reports UDF sources, it then records
 * each one's path in the build's properties file. A missing service fails the build before any
 * file is touched, and the properties file is only rewritten when it already exists.
 */
package com.drarara.xdi.designer.generation.ant;

import com.drarara.xdi.designer.core.services.IMdToXmlGenerator;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class MdToXMLCallback extends Task {
	
	private String modelURI;
	private String fileOutputFolder;
	private String confName;
	public String mode;
	
	
	public void setConfName(String confName) {
		this.confName= confName;
	}

	public void setModelURI(String modelURI){
		this.modelURI= modelURI;
	}

	public void setOutputFolder(String fileOutputFolder){
		this.fileOutputFolder= fileOutputFolder;
	}
	
	@Override
	public void execute() throws BuildException {
		
		IMdToXmlGenerator generator= E4InjectorHelper.getService(IMdToXmlGenerator.class);
		if (generator==null){
			log(Messages.MdToXMLCallback_0, Project.MSG_ERR);
			throw new BuildException(Messages.MdToXMLCallback_0);
		}
		String torrimexRuntimeHome= getProject().getBaseDir().getPath();			
		// Without an outputFolder attribute, the output goes to build/tmp/wrk3 under the project
		// base directory.
		File f= new File(fileOutputFolder!=null ? fileOutputFolder : torrimexRuntimeHome+"/build/tmp/wrk3"); //$NON-NLS-1$
		try {	
			log(String.format(Messages.MdToXMLCallback_1, modelURI, f.getAbsolutePath(), confName)); 

			IMdToXmlGenerator.Result res = generator.generateXML( f, modelURI, confName);
			// If there is no result or the UDF map is empty, the task ends and leaves the
			// properties file untouched.
			if (res==null || res.getUDFSourceMap().isEmpty()) return;
			File propFile= new File(getProject().getProperty("work1.dir")+"/"+getProject().getProperty("properties.file.name")); //$NON-NLS-1$ //$NON-NLS-2$
			if (propFile.exists()){
				log(Messages.MdToXMLCallback_2+propFile.getAbsolutePath());
				Properties props= new Properties();
				FileReader reader=null;
				try {
					props.load(reader = new FileReader(propFile));
				} finally {
					if (reader!=null) reader.close();
				}
				for (String out: res.getUDFSourceMap().keySet()){
					String path= res.getUDFSourceMap().get(out).getAbsolutePath();
					path= path.replace("\\", File.separator).replace("/", File.separator); //$NON-NLS-1$ //$NON-NLS-2$
					path= path.replace(File.separator + "wrk1" +File.separator, File.separator + "wrk2" +File.separator ); //$NON-NLS-1$ //$NON-NLS-2$
					// Each key is udfModelId. plus the map key, and an existing entry with that
					// key is overwritten.
					props.put("udfModelId."+out, path);
				}
				FileWriter writer= null;
				try {
					// The whole file is rewritten from the loaded entries plus the added ones.
					props.store(writer= new FileWriter(propFile), ""); //$NON-NLS-1$
				} finally {
					if (writer!=null) writer.close();
				}
			}
		} catch (Exception ex) {
			log(Messages.MdToXMLCallback_3, ex, Project.MSG_ERR);
			// The cause's message is preferred so the build reports the underlying error rather
			// than its wrapper.
			if (ex.getCause()!=null) throw new BuildException(ex.getCause().getMessage(), ex.getCause());
			else throw new BuildException(ex.getMessage(), ex);
		}
	}

	
}
