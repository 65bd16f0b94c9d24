/*
 * Ant task that compiles a process model into XSL through OneProcCompilation and publishes the
 * returned process id as the compileOneProcJava.processId property. The task passes itself to the
 * generator as the XSLT ErrorListener. Warnings are dropped, errors are logged, and fatal errors
 * are turned into a DiagnosticException where possible. fatalError walks the failing stylesheet
 * node or expression up to a named template or function. It then maps that name back to the model
 * elements through the current Graph. Any exception from execute is unwrapped to its
 * DiagnosticException, logged and rethrown as a BuildException.
 */
package com.drarara.xdi.designer.generation.ant;

import com.drarara.xdi.designer.generation.xsl.DiagnosticException;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph;
import com.drarara.xdi.designer.generation.xsl.gene.process.internal.OneProcCompilation;

import java.io.File;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.instruct.Template;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.style.XSLFunction;
import net.sf.saxon.style.XSLStylesheet;
import net.sf.saxon.style.XSLTemplate;
import net.sf.saxon.style.XSLWhen;
import net.sf.saxon.trans.XPathException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class OneProcCompilatorCallback extends Task  implements ErrorListener{
	
	private String modelURI;
	private String fileOutputFolder;
	
	/**
	 * Reads in.name from the project, so the project must be set when Ant calls this setter. If
	 * in.name holds backslashes, they are removed at its last occurrence in the URI; for example,
	 * .../a\_b.proc becomes .../a_b.proc when in.name is a\_b.
	 */
	public void setModelURI(String modelURI){
		this.modelURI= modelURI;
		String inName = getProject().getProperty("in.name"); //$NON-NLS-1$
		if (inName != null && inName.contains("\\")) { //$NON-NLS-1$
			int index = this.modelURI.lastIndexOf(inName);
			if (index >= 0) {
				String suffix = this.modelURI.substring(index + inName.length());
				this.modelURI = this.modelURI.substring(0, index) + inName.replace("\\", "") + suffix;					 //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	public void setOutputFolder(String fileOutputFolder){
		this.fileOutputFolder= fileOutputFolder;
	}
	
	@Override
	public void execute() throws BuildException {
		OneProcCompilation generator= Helper.getHelper(getProject().getBaseDir().getPath(), null).getProcCompoiler();	
		// Without an outputFolder attribute, the output goes to build/tmp/wrk3 under the project
		// base directory.
		File f= new File(fileOutputFolder!=null ? fileOutputFolder : getProject().getBaseDir().getPath() + "/build/tmp/wrk3"); //$NON-NLS-1$
		String defaultScriptingEngine = getProject().getProperty("default.scripting"); //$NON-NLS-1$
		try {	
			String conf = getProject().getProperty("conf"); //$NON-NLS-1$
			log(String.format(Messages.OneProcCompilatorCallback_0, modelURI, f.getAbsolutePath(), conf)); 
			// Passing this task as listener routes the compiler's errors through error and
			// fatalError below.
			String processAltId= generator.generateXSL( f, modelURI, defaultScriptingEngine, this);
			project.setProperty("compileOneProcJava.processId", processAltId);
		}  catch(Throwable ex) {
			Throwable ex1=extractDiagnosticError(ex);
			log(Messages.OneProcCompilatorCallback_1+ex1.getMessage(), Project.MSG_ERR);
			throw new BuildException(ex1.getMessage(), ex1);
		}
	}

	/**
	 * Unwraps one level: an XPathException whose wrapped exception is a DiagnosticException yields
	 * that diagnostic. Anything else, including null, is returned unchanged.
	 */
	private Throwable extractDiagnosticError(Throwable t) {
		if(t instanceof XPathException && ((XPathException)t).getException() instanceof DiagnosticException){
			return ((XPathException)t).getException();
		}
		return t;
	}

	@Override
	public void warning(TransformerException exception)	throws TransformerException {
	}

	@Override
	public void error(TransformerException exception) throws TransformerException {
		Throwable t=extractDiagnosticError(exception.getException());
		// When no diagnostic is wrapped, the transformer exception's own message is logged, and
		// compilation is not stopped here.
		t= t instanceof DiagnosticException ? t : exception;
		log(t.getMessage(), Project.MSG_ERR);
	}


	@Override
	public void fatalError(TransformerException exception)	throws TransformerException {
		Throwable t=extractDiagnosticError(exception.getException());
		t= t instanceof DiagnosticException ? t : exception;
		SourceLocator locator = exception.getLocator();

		// The walk runs only when no diagnostic was wrapped and the locator is a stylesheet node.
		if (!(t instanceof DiagnosticException) && locator instanceof NodeInfo) {
			XSLTemplate template=null;
			NodeInfo node=(NodeInfo)locator;
			// Climbs parent nodes from the error location until a template is found or one of the
			// function cases breaks out.
			while(template==null && node!=null){
				if(node instanceof XSLTemplate){
					template=(XSLTemplate)node;
				} else 
				if(node instanceof XSLFunction && !((XSLFunction)node).getObjectName().toString().equals("func:repetitionValues") ){ //$NON-NLS-1$
					NodeInfo n=node.getParent();
					t=new DiagnosticException(String.format(Messages.OneProcCompilatorCallback_3, ((XSLFunction)node).getObjectName(), 
							(n instanceof XSLStylesheet ? ((XSLStylesheet)n).getBaseURI() : "")), exception); //$NON-NLS-1$
					break;

				} else 
				if(node instanceof XSLFunction && ((XSLFunction)node).getObjectName().toString().equals("func:repetitionValues") ){ //$NON-NLS-1$
					// For func:repetitionValues the search restarts at the error location to find
					// the nearest enclosing xsl:when. Its test, such as $queryHash='ab12', is
					// reduced to ab12 and used to list the graph nodes with that repetition query
					// hash.
					node=(NodeInfo)locator;
					while(node!=null && !(node instanceof XSLWhen)){
						node=node.getParent();
					}
					if(node!=null){
						String hash= ((XSLWhen)node).getAttributeValue("test"); //$NON-NLS-1$
						hash=hash.replace("$queryHash=", "").replace("'", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						StringBuilder b=new StringBuilder();
						for(Graph.Node n: Graph.getCurrentGraph().findByRepetitionQueryHash(hash)){
							if(b.length()>0) b.append("\n"); //$NON-NLS-1$
							b.append("- "+n.getDiagnosticPath()); //$NON-NLS-1$
						}
						// With no matching nodes, t stays as it was and the original exception is
						// thrown at the end.
						if(b.length()>0){
							t=new DiagnosticException(String.format(Messages.OneProcCompilatorCallback_2, b.toString()), exception);
						}
						break;
					}
				} else {
					node=node.getParent();
				}
			}
			// A named template wins: its name is mapped by diagnostic. If that gives nothing,
			// control reaches the final throw of the original exception.
			if(template!=null && template.getTemplateName()!=null){
				String templateName=template.getTemplateName().getLocalName();
				DiagnosticException d=diagnostic(templateName, exception);
				if(d!=null) throw d;
			} else 
			if(t instanceof DiagnosticException){
				throw (DiagnosticException)t;
			}
		} else if(!(t instanceof DiagnosticException) && locator instanceof Expression && ((Expression)locator).getContainer() instanceof Template){
			try {
				Expression expr=(Expression)locator;
				String tplName = ((Template)expr.getContainer()).getTemplateName().getLocalName();
				if(tplName!=null){
					DiagnosticException d=diagnostic(tplName,exception);
					if(d!=null){
						d=new DiagnosticException(String.format(Messages.OneProcCompilatorCallback_5, d.getMessage(), exception.getMessage(), expr.toString()), exception);
						throw d;
					}
				}
			} catch (Exception ignore) {
			}
		}
		throw exception;
	}

	/**
	 * Template names have the form type_objectId, split at the first underscore; for example,
	 * initVar_v42 gives type initVar and id v42. Returns null when there is no underscore or the
	 * object id matches no graph node.
	 */
	private DiagnosticException diagnostic (String templateName, Exception ex){
		if(templateName.contains("_")){ //$NON-NLS-1$
			int i=templateName.indexOf("_"); //$NON-NLS-1$
			String teplType= templateName.substring(0, i);
			String objectId= templateName.substring(i+1);
			if(teplType.equals("initParameter")){ //$NON-NLS-1$
				return new DiagnosticException(String.format(Messages.OneProcCompilatorCallback_6, Graph.getCurrentGraph().getParameterDiagnosticPath(objectId)), ex);
			} 
			if(teplType.equals("initVar")){ //$NON-NLS-1$
				return new DiagnosticException(String.format(Messages.OneProcCompilatorCallback_7, Graph.getCurrentGraph().getXslVariableDiagnosticPath(objectId)), ex);
			}
			// Other types look up the graph node by source id. The four known prefixes map to a
			// label, and any other prefix passes null to the format.
			Graph.Node n=Graph.getCurrentGraph().getNodeBySrcId(objectId);
			if(n!=null){					
				String type=null;
				if(teplType.equals("initAction")) type="code"; else //$NON-NLS-1$ //$NON-NLS-2$
					if(teplType.equals("initExecutionConditionLink")) type="executionCondition"; else //$NON-NLS-1$ //$NON-NLS-2$
						if(teplType.equals("initStepDynamicName")) type="dynamicName"; else //$NON-NLS-1$ //$NON-NLS-2$
							if(teplType.equals("initStepSemaphoreName")) type="semaphoreName"; //$NON-NLS-1$ //$NON-NLS-2$
				return new DiagnosticException(String.format(Messages.OneProcCompilatorCallback_8, type, n.getDiagnosticPath()), ex);					
			}
		}
		return null;
	}
	
}
