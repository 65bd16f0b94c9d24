/*
 * Command-line entry point that opens a `.pck` package (a zip) and either lists its process names,
 * extracts the embedded conf file, or builds a delivery. Flags are parsed into local variables and
 * checked first. The zip entries are then indexed by base name into `BInfo` records, and a conf
 * file location is resolved. In generation mode, `-D` arguments are assembled and passed to Ant's
 * launcher in the same process. In substitution mode, `DeliveryBuilder` is run over each selected
 * `.deliv` entry, writing into the delivery folder. The zip is closed in the `finally` block
 * whatever happens.
 */
package com.drarara.xdi.designer.generation.ant;

import com.zenriza.engine.common.delivery.DeliveryBuilder;
import com.drarara.xdi.security.zip.ZipSecureFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Launcher {
	/**
	 * Flag names are lowercased before matching, but `valueOf` on these constants is
	 * case-sensitive, so `-buildmode Substitution` ends the run with an error.
	 */
	enum BuildMode {
		substitution, generation
	}

	private static final Logger logger = LogManager.getLogger(Launcher.class);

	/**
	 * One record per base entry name, so `p1.properties` and `p1.deliv` share the key `p1`. Fields
	 * filled from the properties stay null when only the `.deliv` entry exists.
	 */
	static class BInfo {
		String name;
		ZipArchiveEntry  propertyFile;
		ZipArchiveEntry  delivFile;
		File outFile;
		Properties prop;
		String conf;
	}


	public static void main(String[] argsOrig) throws IOException {
		
		// Parsing command line arguments
		List<String> argList = new ArrayList<String>();
		File packageFile=null;
		boolean extract=false;
		boolean listprocessnames=false;
		String confName=null;
		String packagePath=null;
		String confFilePath=null;
		File confFile=null;
		String processname=null;
		// This default is relative to the working directory, and the folder must already exist or
		// the run exits. Because it starts non-null and is only ever reassigned from an argument,
		// the null test below always passes.
		String deliveryFolder="build/deliveries";
		
		BuildMode buildMode=BuildMode.generation;

		// Each flag that takes a value first checks that it is not the last argument, then
		// consumes the next one with `++i`. Unrecognised arguments are kept in order and forwarded
		// to Ant.
		for(int i=0;i<argsOrig.length;i++) {
			// `-listprocessnames` and `-extract` exclude each other whichever comes first, because
			// each checks the flag already set by the other.
			if(argsOrig[i].toLowerCase().equals("-listprocessnames")){
				if(extract) {
					System.err.println(Messages.Launcher_0);
					System.exit(-1);
				}
				listprocessnames=true;
				System.out.println(Messages.Launcher_1);
			}else if(argsOrig[i].toLowerCase().equals("-extract")){
				if(listprocessnames) {
					System.err.println(Messages.Launcher_2);
					System.exit(-1);
				}
				extract=true;
				System.out.println(Messages.Launcher_3);
			}else if(argsOrig[i].toLowerCase().equals("-packagefile")){
				if(i==argsOrig.length-1) {
					System.err.println(Messages.Launcher_4);
					System.exit(-1);
				}
				packagePath=argsOrig[++i];
				System.out.println("packageFile: "+packagePath);
				
			}else if(argsOrig[i].toLowerCase().equals("-conf")){
				if(i==argsOrig.length-1) {
					System.err.println(Messages.Launcher_5);
					System.exit(-1);
				}
				confName=argsOrig[++i];
				System.out.println("confName: "+confName);
				
			}else if(argsOrig[i].toLowerCase().equals("-conffile")){
				if(i==argsOrig.length-1) {
					System.err.println(Messages.Launcher_6);
					System.exit(-1);
				}
				confFilePath =argsOrig[++i];
				System.out.println("confFile: "+confFilePath);
				
			}else if(argsOrig[i].toLowerCase().equals("-processname")){
				if(i==argsOrig.length-1) {
					System.err.println(Messages.Launcher_7);
					System.exit(-1);
				}
				processname=argsOrig[++i];
				System.out.println("processname: "+processname);
				
			}else if(argsOrig[i].toLowerCase().equals("-buildmode")){
				if(i==argsOrig.length-1) {
					System.err.println(Messages.Launcher_8);
					System.exit(-1);
				}
				try {
					buildMode=BuildMode.valueOf(argsOrig[++i]);
				} catch(IllegalArgumentException e) {
					System.err.println(Messages.Launcher_9);
					System.exit(-1);
				}
				System.out.println("buildMode: "+buildMode);
				
			}else if(argsOrig[i].toLowerCase().equals("-deliveryfolder")){
				if(i==argsOrig.length-1) {
					System.err.println(Messages.Launcher_10);
					System.exit(-1);
				}
				deliveryFolder=argsOrig[++i];
				System.out.println("DeliveryFolder: "+deliveryFolder);
			}else {
				argList.add(argsOrig[i]);
			}
		}
		// Extraction and substitution both need a conf, either by name or by path.
		if(extract&&confFilePath==null&&confName==null) {
			System.err.println(Messages.Launcher_11);
			System.exit(-1);
		}
		if(buildMode==BuildMode.substitution&&confFilePath==null&&confName==null) {
			System.err.println(Messages.Launcher_12);
			System.exit(-1);
		}
		if(deliveryFolder!=null) {
			// Checking that the DeliveryFolder exists
			if(!new File(deliveryFolder).exists()) {
				System.err.println(String.format(Messages.Launcher_13, deliveryFolder));
				System.exit(-1);
			}
		}
		
		Map<String,BInfo> deliveries = new HashMap<String, BInfo>();
		
		ZipSecureFile zipFile=null;
		try  {
			if(packagePath!=null) {
				// We open the zipfile to get info about the entries
				try {
					// A bare name gets the suffix, so `app` becomes `app.pck`.
					if (! packagePath.endsWith(".pck") ) {
						packagePath+=".pck"; 
					}
					packageFile =new File(packagePath).getAbsoluteFile();
					if(!packageFile.exists()) {
						throw new RuntimeException(String.format(Messages.Launcher_14 ,packageFile));
					}

					
					zipFile = new ZipSecureFile(packageFile);
					Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
					while(entries.hasMoreElements()) {
						ZipArchiveEntry zipEntry = entries.nextElement();
						// We list properties and delivery files and build the hashmap
						if (zipEntry.getName().endsWith(".properties")) {
							
							// Only the suffix is stripped, so a nested entry `dir/p1.properties`
							// gets the key `dir/p1`, directory included.
							String name=zipEntry.getName().substring(0,zipEntry.getName().length()-".properties".length());
							BInfo bi=deliveries.get(name);
							if(bi==null) {
								bi=new BInfo();
								deliveries.put(name, bi);
							}
							bi.name=name;
							bi.propertyFile=zipEntry;
							bi.prop=new Properties();
							bi.prop.load(zipFile.getInputStream( zipEntry));
							bi.conf=bi.prop.getProperty("conf");
							bi.outFile = zipFile.safeCreateOutputFile(packageFile.getParentFile(),zipEntry);
							deliveries.put(bi.name, bi);
						}
						if (zipEntry.getName().endsWith(".deliv")) {
							String name=zipEntry.getName().substring(0,zipEntry.getName().length()-".deliv".length());
							BInfo bi=deliveries.get(name);
							if(bi==null) {
								bi=new BInfo();
								deliveries.put(name, bi);
							}
							bi.delivFile=zipEntry;
						}
					}
				} catch (IOException e) {
					// A read failure is only logged. `deliveries` may then be partial or empty,
					// and the later empty check turns an empty map into an error.
					logger.error("Failed to read package {}", packagePath, e);
				}			
			}
			
			// If the user wants to list the process names
			if(listprocessnames) {
				System.out.println(Messages.Launcher_15);
				for(BInfo bi:deliveries.values()) {
					System.out.println("- \""+bi.name+"\"");
				}
			} else if( (confName!=null||confFilePath!=null)&&zipFile!=null) {
				try {
					// If the user has indicated a configuration name but not a conf file path, we try to find the configuration based on the package name
					// If the user does not extract and the conf exists, we add a -Dconf.file=... so that a valid conf file name will be set

					// Name of the conf file embedded in the package
					String origConfFileName=packageFile.getName().replaceAll(".pck$", ".conf");
					if(confFilePath!=null&&new File(confFilePath).isAbsolute()) {
						confFile=new File(confFilePath);
					} else {
						// A relative `-conffile` is resolved against the package folder. Otherwise
						// the conf name is spliced in: `/x/app.pck` with conf `prod` gives
						// `/x/app.prod.conf`.
						confFile=confFilePath!=null?new File(packageFile.getParentFile(),confFilePath):new File(packageFile.getAbsolutePath().replaceAll(".pck$", "."+confName+".conf"));

					}
					// The embedded conf is copied to `confFile`, overwriting it. If the package
					// holds no such entry, nothing is written, but the message is still printed.
					if(extract) {
						// We extract the conf files if it exists
						ZipArchiveEntry ze = zipFile.getEntry(origConfFileName);
						if(ze!=null) {
							extractEntry(zipFile,ze,confFile);
						}
						System.out.println(String.format(Messages.Launcher_16, confFile.getAbsolutePath()));
					} else {
						// An existing conf reaches Ant as `-Dconf.file`. A missing file is fatal
						// only when it was given explicitly by path; one derived from `-conf` is
						// silently skipped.
						if(confFile.exists()) {
							argList.add("-Dconf.file="+confFile.getAbsolutePath());
							System.out.println(String.format(Messages.Launcher_17 ,confFile.getAbsolutePath()));
						} else {
							if(confFilePath!=null) {
								System.err.println(String.format(Messages.Launcher_18,confFile.getAbsolutePath()));
								System.exit(-1);
							}
						}
					}
				} catch (IOException e) {
					logger.error("Failed to read conf",e);
				}
			}
			if(!extract&&!listprocessnames) {
				BInfo bi=null;
				if(deliveries.size()==0) {
					throw new RuntimeException(Messages.Launcher_19);
				}
				// If the user wants to execute one process
				if(processname!=null) {
					bi=deliveries.get(processname);
					if(bi==null) {
						throw new RuntimeException(String.format(Messages.Launcher_20, processname,deliveries.keySet()));
					}
				} else {
					// We try to detect the process
					if(deliveries.size()==1) {
						bi=deliveries.values().iterator().next();
					} else if(buildMode!=BuildMode.substitution){
						throw new RuntimeException(String.format(Messages.Launcher_21, deliveries.keySet()));
					}
				}
				try {
					if(buildMode==BuildMode.generation) {
						// A `-conf` given on the command line overrides the `conf` property read
						// from the package.
						if(confName==null) {
							argList.add("-Dconf");
							argList.add(bi.conf);							
						}else {
							argList.add("-Dconf");
							argList.add(confName);
						}
						argList.add("-Dpackage.name");
						argList.add(packageFile.getName());
						argList.add("-Dpackage.dir");
						argList.add(packageFile.getParentFile().getAbsolutePath());

						// We pass parameters that are used by ant to execute the deliveries
						for(Map.Entry<Object, Object> entry:bi.prop.entrySet()) {
							if(entry.getKey().equals("allowedVariableErrors")) {
								argList.add("-D"+entry.getKey());
								argList.add((String) entry.getValue());
							}
						}

						// we call the ant buildfile
						argList.add("-Din.name");
						argList.add(bi.name);
						argList.add("-Ddeliv.name");
						argList.add(bi.name+".deliv");
						argList.add("-Din.dir");
						argList.add(bi.prop.getProperty("in.dir"));
						argList.add("-Ddeliv.dir");
						argList.add(deliveryFolder);
						// We run ant
						org.apache.tools.ant.launch.Launcher.main(argList.toArray(new String[argList.size()]));
					} else {
						// We want to substitute
						for(BInfo delivInfo:deliveries.values()) {
							// A null `bi` means every delivery is processed; otherwise only the
							// chosen one.
							if(bi==null||delivInfo==bi) {
								String localConfName=confName;
								if(localConfName==null) {
									localConfName=delivInfo.conf;
								}
								List<String> confs=new ArrayList<String>();
								confs.add(localConfName);
								
								Map<String, Map<String, String>> map=new HashMap<String, Map<String, String>>();
								Map<String, String> localMap=new HashMap<String, String>();
								map.put(localConfName,localMap);
								
								if(confFile!=null) {
									Properties prop = DeliveryBuilder.readDeliveryConf(new BufferedInputStream(new FileInputStream(confFile)),"UTF-8");
									for(Map.Entry<Object, Object> entry :prop.entrySet()) {
										// Each `/` in a key becomes `/@`, so `a/b` is stored as
										// `a/@b`.
										localMap.put(((String) entry.getKey()).replace("/","/@"), (String) entry.getValue());
									}
								}
								DeliveryBuilder db=new DeliveryBuilder(UUID.randomUUID().toString(), null, null, null, map, confs);
								File f=new File(deliveryFolder+File.separator+delivInfo.name+".deliv");
								// Comparing canonical paths rejects names that resolve outside the
								// delivery folder, such as one containing `..` segments.
								if(!f.getCanonicalFile().toPath().startsWith(new File(deliveryFolder).getCanonicalFile().toPath())) {
									throw new IOException("Delivery "+delivInfo.name+" is outside the delivery folder "+deliveryFolder);
								}
								try (OutputStream os = new FileOutputStream(f)){
									db.build(zipFile.getInputStream( delivInfo.delivFile), os);
									System.out.println(String.format(Messages.Launcher_22, f.getPath()));
								}
							}
						}
					}
				} catch(Exception e) {
					logger.error("Unexpected",e);
					throw new RuntimeException(e);
				}
			}
		} finally {
			if(zipFile!=null) zipFile.close();
		}
	}
	/**
	 * Copies one entry's bytes to `toPath` through a 2048-byte buffer, creating or truncating the
	 * file. Both streams are closed by try-with-resources, even on failure.
	 */
	public static void extractEntry(ZipSecureFile zipFile, ZipArchiveEntry ze, File toPath) throws IOException {
		try (BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(ze))){
			int size;

			byte[] buffer = new byte[2048];

			try (FileOutputStream fos = new FileOutputStream(toPath);
					BufferedOutputStream bos = new BufferedOutputStream(fos, buffer.length)) {


				while ((size = bis.read(buffer, 0, buffer.length)) != -1) {
					bos.write(buffer, 0, size);
				}
				bos.flush();
			}
		}
	}
	/**
	 * Copies until `read` returns 0 or -1, then closes both streams, so the caller must not use
	 * either one afterwards. A stream that returns 0 before its end stops the copy early.
	 */
	public static void copy(InputStream src, OutputStream dst) throws IOException {
		InputStream  in = src;
		OutputStream out = dst;
		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}
}
