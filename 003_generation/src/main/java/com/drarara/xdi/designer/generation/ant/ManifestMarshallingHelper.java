/*
 * Reads and writes PackageManifest XML with JAXB. Each call swaps the thread context class loader
 * to the one that loaded PackageManifest and restores the caller's loader in finally. A new
 * JAXBContext is built on every call, and marshal writes indented output.
 */
package com.drarara.xdi.designer.generation.ant;

import java.io.InputStream;
import java.io.Writer;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

public class ManifestMarshallingHelper {
  
  public static PackageManifest unmarshal(final InputStream is) throws Exception {
    final ClassLoader ccl = Thread.currentThread().getContextClassLoader();
    try {
      Thread.currentThread().setContextClassLoader(PackageManifest.class.getClassLoader());
      final JAXBContext ctx = JAXBContext.newInstance(PackageManifest.class);
      final Unmarshaller m = ctx.createUnmarshaller();
      // The cast expects the XML root to map to PackageManifest; any other root type fails here
      // with a ClassCastException.
      final Object mf = m.unmarshal(is);
      return (PackageManifest)mf;  
    }finally {
      Thread.currentThread().setContextClassLoader(ccl);
    }
  }
  
  public static void marshal(final PackageManifest manifest,final Writer w) throws Exception {
    final ClassLoader ccl = Thread.currentThread().getContextClassLoader();
    try {
      Thread.currentThread().setContextClassLoader(PackageManifest.class.getClassLoader());
      final JAXBContext ctx = JAXBContext.newInstance(PackageManifest.class);
      final Marshaller m = ctx.createMarshaller();
      m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
      m.marshal(manifest, w);
    }finally {
      Thread.currentThread().setContextClassLoader(ccl);
    }
  }

}
