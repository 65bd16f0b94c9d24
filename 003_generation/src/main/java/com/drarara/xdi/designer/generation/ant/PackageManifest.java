/*
 * Builds a package manifest that JAXB writes to and reads from XML. JAXB reads and writes the
 * fields directly, so the getters and setters are not part of that mapping. The root element
 * carries version and type attributes and holds the package's id, date, flags, configuration name,
 * user, a systemInfo block, repeated mainProcess entries and repeated source entries. A SystemInfo
 * takes most of its values from JVM system properties when it is created, and each SourceEntry
 * normalizes its path when constructed, which is the form findSource expects.
 */
package com.drarara.xdi.designer.generation.ant;

import com.drarara.xdi.designer.generation.xsl.gene.process.internal.OneProcCompilation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class PackageManifest {

	public enum Type {
		Package
	}

	/**
	 * Converts packageDate between Date and "yyyy-MM-dd HH:mm:ss" text. Each adapter instance
	 * holds its own formatter. Text that does not begin with that pattern makes parse throw
	 * ParseException, which reaches JAXB as the adapter's exception.
	 */
	public static class DateAdapter extends XmlAdapter<String, Date> {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		@Override
		public Date unmarshal(String v) throws Exception {
			return sdf.parse(v);
		}

		@Override
		public String marshal(Date v) throws Exception {
			return sdf.format(v);
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class SystemInfo {

		String designerVersion;
		String designerReleaseVersion;
		/**
		 * These defaults are read from system properties when a SystemInfo is constructed, so they
		 * describe the JVM that builds the manifest. A property that is not set leaves its field
		 * null, and JAXB then leaves that element out.
		 */
		String runtimeName = System.getProperty("java.runtime.name");
		String runtimeVersion = System.getProperty("java.runtime.version");
		String specificationName = System.getProperty("java.specification.name");
		String specificationVersion = System.getProperty("java.specification.version");
		String specificationVendor = System.getProperty("java.specification.vendor");
		String vendor = System.getProperty("java.vendor");
		String version = System.getProperty("java.version");
		/**
		 * os, ws and arch stay null until their setters are called, and no system property fills
		 * them.
		 */
		String os;
		String ws;
		String arch;
		/**
		 * Starts as os.name, but setName replaces it with whatever the caller supplies.
		 */
		String name = System.getProperty("os.name");

		public SystemInfo() {
		}

		public void setOs(String os) {
			this.os = os;
		}

		public void setWs(String ws) {
			this.ws = ws;
		}

		public void setArch(String arch) {
			this.arch = arch;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setDesignerVersion(String designerVersion) {
			this.designerVersion = designerVersion;
		}

		public void setDesignerReleaseVersion(String designerReleaseVersion) {
			this.designerReleaseVersion = designerReleaseVersion;
		}
	}
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class SourceEntry {

		@XmlAttribute(name="path")
		String path;
		@XmlAttribute(name="id")
		String sourceId;
		
		@XmlAttribute(name="md5Sum")
		String sourceChecksum;

		

		public SourceEntry(){
		}
		/**
		 * Backslashes are replaced before the leading-slash check, so a path such as "\x" becomes
		 * "/x" and does not get a second slash. For example, "src\a.xml" becomes "/src/a.xml"
		 * before it is passed to unformatURI. A null path throws NullPointerException at replace.
		 */
		public SourceEntry(String procId, String procMD5, String path) {
			this.sourceId = procId;
			this.sourceChecksum = procMD5;
			this.path = path.replace("\\", "/");
			if(!this.path.startsWith("/")) {
				this.path = "/" + this.path;
			}
			this.path = OneProcCompilation.unformatURI(this.path);
		}

		public String getSourceId() {
			return sourceId;
		}

		public String getSourceChecksum() {
			return sourceChecksum;
		}

		public String getPath() {
			return path;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class ModuleRequirment {
		@XmlAttribute
		String baseModuleId;

		@XmlAttribute
		String moduleName;

		public ModuleRequirment() {
		}

		public ModuleRequirment(final String baseModuleId, final String moduleName) {
			this.baseModuleId = baseModuleId;
			this.moduleName = moduleName;
		}

		public String getBaseModuleId() {
			return baseModuleId;
		}

		public void setBaseModuleId(String baseModuleId) {
			this.baseModuleId = baseModuleId;
		}

		public String getModuleName() {
			return moduleName;
		}

		public void setModuleName(String moduleName) {
			this.moduleName = moduleName;
		}

	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class MainProcess {
		@XmlAttribute(name="id")
		String processId;
		@XmlAttribute
		String name;
		@XmlAttribute
		String deliveryChecksum;
		/**
		 * Each string is written as its own requiredModels element, with no wrapper around them.
		 */
		@XmlElement
		List<String> requiredModels = new ArrayList<String>();
		/**
		 * All entries share one moduleRequirement wrapper element, with one module child per
		 * ModuleRequirment.
		 */
		@XmlElementWrapper(name="moduleRequirement")
		@XmlElement(name="module")
		List<ModuleRequirment> requiredModules = new ArrayList<ModuleRequirment>();

		public String getProcessId() {
			return processId;
		}

		public void setProcessId(String processId) {
			this.processId = processId;
		}

		public void setDeliveryChecksum(String checksum) {
			this.deliveryChecksum = checksum;
		}

		public String getDeliveryChecksum() {
			return this.deliveryChecksum;
		}

		public List<String> getRequiredModels() {
			return requiredModels;
		}

		public List<ModuleRequirment> getRequiredModules() {
			return requiredModules;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	/**
	 * Used as the written value unless it is changed; on unmarshal, a version attribute in the
	 * document overrides it.
	 */
	@XmlAttribute
	private String version = "1.1.2";
	@XmlAttribute
	private Type type;
	@XmlElement
	private String packageId;
	@XmlElement(name="packageDate")
	@XmlJavaTypeAdapter(DateAdapter.class)
	private Date generationDate;
	/**
	 * These are primitives, so both flags are always written as "true" or "false", never left out.
	 */
	@XmlElement
	private boolean containsDocumentation;
	@XmlElement
	private boolean containsSources;
	@XmlElement
	private String configurationName;
	@XmlElement
	private String user;
	
	@XmlElement(name="systemInfo")
	private SystemInfo  systemInfo = new SystemInfo();
	/**
	 * Each MainProcess becomes a mainProcess element directly under the root, with no wrapper.
	 */
	@XmlElement(name="mainProcess")
	private List<MainProcess> deliveriesProcesses = new ArrayList<MainProcess>();
	@XmlElement(name="source")
	private List<SourceEntry> sources = new ArrayList<SourceEntry>();

	
	
	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public void setConfigurationName(String configurationName) {
		this.configurationName = configurationName;
	}

	public String getConfigurationName() {
		return this.configurationName;
	}

	public Date getGenerationDate() {
		return this.generationDate;
	}

	/**
	 * Returns the live list, so anything a caller adds here is included when the manifest is
	 * marshalled.
	 */
	public List<MainProcess> getDeliveriesProcesses() {
		return deliveriesProcesses;
	}

	public void setGenerationDate(Date date) {
		this.generationDate = date;
	}

	public List<SourceEntry> getSources() {
		return sources;
	}

	/**
	 * Replaces the list that findSource scans; if it is set to null, findSource throws
	 * NullPointerException.
	 */
	public void setSources(List<SourceEntry> sources) {
		this.sources = sources;
	}

	public String getPackageId() {
		return packageId;
	}

	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}
	/**
	 * A linear scan that compares the stored paths exactly and case-sensitively, so callers must
	 * pass the normalized form (for example "/src/a.xml", not "src\a.xml"). It returns the first
	 * match or null. An entry whose path is null, as one made with the no-arg constructor can be,
	 * throws at equals.
	 */
	public SourceEntry findSource(String srcPath) {
		for(SourceEntry s : this.sources) {
			if (s.path.equals(srcPath))
				return s;
		}
		return null;
	}

	public boolean isContainsDocumentation() {
		return containsDocumentation;
	}

	public void setContainsDocumentation(boolean containsDocumentation) {
		this.containsDocumentation = containsDocumentation;
	}

	/**
	 * Returns the instance that gets serialized, so calling its setters changes the written
	 * systemInfo.
	 */
	public SystemInfo getSystemInfo() {
		return systemInfo;
	}

	public boolean isContainsSources() {
		return containsSources;
	}

	public void setContainsSources(boolean containsSources) {
		this.containsSources = containsSources;
	}

}
