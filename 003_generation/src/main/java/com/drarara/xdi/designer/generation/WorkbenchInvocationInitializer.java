/*
 * Registers the named callbacks that generation code reaches through WorkbenchInvocation.INSTANCE,
 * each an IWorkbenchMethod that takes its inputs as a varargs array. Every callback first checks
 * the argument count (except clearImages) and otherwise returns null, "false" or "" without doing
 * any work. The registry service, the cache service and the source-id map are captured by the
 * callbacks and read only when a callback runs. Workbench services are fetched through
 * E4InjectorHelper when each callback object is built, during addMethods. Several callbacks keep
 * lazy lookup tables in their own fields, which last as long as that registered instance.
 */
package com.drarara.xdi.designer.generation;

import com.drarara.xdi.designer.core.services.ICacheService;
import com.drarara.xdi.designer.core.services.IGenerationService;
import com.drarara.xdi.designer.core.services.IInternalResourceRegistry;
import com.drarara.xdi.designer.core.services.IRegistryService;
import com.drarara.xdi.designer.core.services.XDIModelURIResolver;
import com.drarara.xdi.designer.core.services.registry.LevelCodeInfo;
import com.drarara.xdi.designer.core.services.registry.ProcessToolDescriptor;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;
import com.drarara.xdi.designer.core.utils.EnvironmentVariableHelper;
import com.drarara.xdi.designer.core.utils.URIUtils;
import com.drarara.xdi.designer.generation.xsl.global.IWorkbenchMethod;
import com.drarara.xdi.designer.generation.xsl.global.WorkbenchInvocation;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.emf.common.util.URI;

class WorkbenchInvocationInitializer {

    /**
     * Must run before any generation step invokes these names. The map is captured by reference,
     * so entries added to it after registration are still seen by getRawLocationURI and
     * getLocalLocationURI.
     */
    static void addMethods(final Map<String, String> sourceIdToLocalFilerMap,
                           final IRegistryService registryService,
                           final ICacheService cacheService) {
        WorkbenchInvocation.INSTANCE.addMethod("resolveEclipseVariable", new IWorkbenchMethod() {
            @Override
            public Object run(Object... params) throws Exception {
                // Only params[0] is used. Extra arguments are ignored, and an empty call yields
                // null.
                if (params.length > 0) {
                    try {
                        return EnvironmentVariableHelper.resolveEnvironmentVariables((String) params[0], EnvironmentVariableHelper.Mode.ProcModel);
                    } catch (Exception ex) {
                        // Wraps any resolution failure in a message that carries the unresolved
                        // input, and keeps the original exception as the cause.
                        throw new Exception(Messages.bind(Messages.ExecuteAnt_2, params[0], ex.getMessage()), ex);
                    }
                }
                return null;
            }
        });
        WorkbenchInvocation.INSTANCE.addMethod("buildLevelCodeImage", new IWorkbenchMethod() {
            // Keyed by level code. Holds the chosen image URI, or a bare Object marker when
            // matching entries exist but none has an image, so later calls skip the registry. When
            // the registry returns null or an empty list, nothing is cached and the lookup repeats
            // on the next call.
            Map<String, Object> cachedResult = new HashMap<String, Object>();
            IGenerationService.IGenerationImageService service = E4InjectorHelper.getService(IGenerationService.IGenerationImageService.class);

            @Override
            public Object run(Object... params) throws Exception {
                if (params.length == 2) {
                    String levelCode = (String) params[0];
                    // A null or empty level code returns at once and never touches the cache.
                    if (levelCode == null || levelCode.equals("")) {
                        return null;
                    }
                    String outputPath = (String) params[1];
                    Object res = cachedResult.get(levelCode);
                    if (res == null) {
                        IRegistryService.IRegistry<LevelCodeInfo> registry = registryService.getRegistry(LevelCodeInfo.class);
                        List<LevelCodeInfo> result = registry.find(new LevelCodeInfo.LevelCodeMatcher((String) params[0]));
                        if (result != null && !result.isEmpty()) {
                            URI candidate = null;
                            // The first non-null image URI becomes the candidate. If that
                            // candidate is the default icon, the first later entry that is not the
                            // default replaces it and the loop stops. Example: [default_icon.gif,
                            // no image, a.png, b.png] gives a.png, while [a.png, default_icon.gif]
                            // keeps a.png.
                            for (LevelCodeInfo i : result) {
                                if (i.getImageURI() == null) {
                                    continue;
                                }

                                if (candidate == null) {
                                    candidate = i.getImageURI();
                                } else {

                                    // prefer a specific icon over the default one
                                    if (candidate.toString().endsWith("icons/full/obj16/default_icon.gif") && !i.getImageURI().toString().endsWith("icons/full/obj16/default_icon.gif")) {

                                        candidate = i.getImageURI();
                                        break;
                                    }
                                }
                            }
                            if (candidate != null) {
                                // For outputPath "/out" and level code "L1" the file is
                                // "/out/___internal___/metadata/images/L1.png". Because of the
                                // cache, each level code is written at most once per registered
                                // instance.
                                File outputFile = new File(outputPath + "/___internal___/metadata/images/" + levelCode + ".png");
                                service.saveImageAsPNG(outputFile, candidate);
                                res = candidate;
                                cachedResult.put(levelCode, candidate);
                            } else {
                                cachedResult.put(levelCode, new Object());
                            }

                        }
                    }
                }
                // The result is the saved PNG, not the return value.
                return null;
            }
        });
        WorkbenchInvocation.INSTANCE.addMethod("isTemplate", new IWorkbenchMethod() {
            // Filled on the first one-argument call from the registry's internal resource URIs
            // mapped to source ids. Resources registered after that call are not seen.
            Collection<String> internalResourcesId = null;
            IInternalResourceRegistry registry = E4InjectorHelper.getService(IInternalResourceRegistry.class);
            ICacheService indexService = E4InjectorHelper.getService(ICacheService.class);

            @Override
            public Object run(Object... params) throws Exception {
                if (params.length == 1) {
                    if (internalResourcesId == null) {
                        internalResourcesId = new HashSet<String>();
                        for (URI u : registry.getInternalResourceURI()) {
                            String fileID = indexService.getSourceId(u);
                            internalResourcesId.add(fileID);
                        }
                    }
                    // String concatenation turns the boolean into the text "true" or "false".
                    return internalResourcesId.contains(params[0]) + "";
                }
                return "false";
            }
        });
        WorkbenchInvocation.INSTANCE.addMethod("buildImageMethodIds", new IWorkbenchMethod() {

            IGenerationService.IGenerationImageService service = E4InjectorHelper.getService(IGenerationService.IGenerationImageService.class);

            @Override
            public Object run(Object... params) throws Exception {
                if (params.length == 2) {
                    try {
                        // params[0] must be a list of ids and params[1] a string. Any failure is
                        // printed and swallowed, so the caller always gets null.
                        service.generateById((List<String>) params[0], (String) params[1]);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                return null;
            }
        });
        WorkbenchInvocation.INSTANCE.addMethod("clearImages", new IWorkbenchMethod() {

            IGenerationService.IGenerationImageService service = E4InjectorHelper.getService(IGenerationService.IGenerationImageService.class);

            @Override
            public Object run(Object... params) throws Exception {

                // Runs whatever arguments are passed, including none.
                service.clearImages();
                return null;
            }
        });

        WorkbenchInvocation.INSTANCE.addMethod("buildActionCodeImage", new IWorkbenchMethod() {
            // Maps class name to ActionDefinition. It is built on the first four-argument call
            // from every ProcessToolDescriptor in the registry. If two definitions share a class
            // name, the later one in getAll order wins.
            Map<String, ProcessToolDescriptor.ActionDefinition> actionDefPerClassName = null;

            @Override
            public Object run(Object... params) throws Exception {
                if (params.length == 4) {
                    if (actionDefPerClassName == null) {
                        actionDefPerClassName = new HashMap<String, ProcessToolDescriptor.ActionDefinition>();
                        IRegistryService.IRegistry<ProcessToolDescriptor> reg = registryService.getRegistry(ProcessToolDescriptor.class);
                        for (ProcessToolDescriptor d : reg.getAll()) {
                            if (d instanceof ProcessToolDescriptor.ActionDefinition) {
                                actionDefPerClassName.put(((ProcessToolDescriptor.ActionDefinition) d).getClassName(), (ProcessToolDescriptor.ActionDefinition) d);
                            }
                        }
                    }
                    // params[0] is the class name. An unknown class name writes nothing.
                    ProcessToolDescriptor.ActionDefinition def = actionDefPerClassName.get(params[0]);
                    if (def != null) {
                        URL url = null;
                        // Only the exact text "false" in params[3] selects the small icon. Any
                        // other value, "true" included, selects the large one.
                        if (((String) params[3]).equals("false")) {
                            url = new URL(def.getSmallIcon().getKey());
                            url = new URL(def.getSmallIcon().getKey());
                        } else {
                            url = new URL(def.getLargeIcon().getKey());
                        }
                        // Streams the icon bytes from the URL into the file path given in
                        // params[2], overwriting it. Try-with-resources closes both ends even if
                        // the copy fails.
                        try (ReadableByteChannel readableByteChannel = Channels.newChannel(url.openStream());
                             FileOutputStream fileOutputStream = new FileOutputStream((String) params[2])) {
                            fileOutputStream.getChannel()
                                    .transferFrom(readableByteChannel, 0, Long.MAX_VALUE);
                        }

                    }
                }
                return null;
            }
        });

        WorkbenchInvocation.INSTANCE.addMethod("getRawLocationURI", new IWorkbenchMethod() {
            private XDIModelURIResolver resolver = E4InjectorHelper.getService(XDIModelURIResolver.class);

            // Goes from file id to EMF URI through the cache service, then to a local File through
            // the resolver.
            private File getWorkspaceFileFromModelId(String resourceID) {

                URI uri = cacheService.findResourceURIByFileId(resourceID);
                return resolver.resolve(uri);
            }

            @Override
            public Object run(Object... params) throws Exception {
                if (params.length == 1) {
                    File file = getWorkspaceFileFromModelId((String) params[0]);
                    // An existing regular file wins and is returned as a file: URI string.
                    // Otherwise the id is looked up in the source-id map, and null is returned
                    // when neither source knows it.
                    if (file != null && file.exists() && file.isFile()) {
                        java.net.URI uri = file.toURI();
                        return uri.toString();
                    } else {
                        String s = sourceIdToLocalFilerMap.get(params[0]);
                        if (s != null) {
                            return s;
                        }
                    }
                }
                return null;
            }
        });
        WorkbenchInvocation.INSTANCE.addMethod("getLocalLocationURI", new IWorkbenchMethod() {
            private XDIModelURIResolver resolver = E4InjectorHelper.getService(XDIModelURIResolver.class);

            @Override
            public Object run(Object... params) throws Exception {
                if (params.length == 1) {
                    URI uri = cacheService.findResourceURIByFileId((String) params[0]);
                    // Returns a plain path string rather than a URI. If the resolver reports no
                    // resource, or URIUtils yields no path, the source-id map is used as a
                    // fallback.
                    if (resolver.exists(uri)) {
                        IPath path = URIUtils.toPath(uri);
                        if (path != null) {
                            return path.toString();
                        }
                    }
                    String s = sourceIdToLocalFilerMap.get(params[0]);
                    if (s != null) {
                        return s;
                    }
                }
                return null;
            }
        });

        WorkbenchInvocation.INSTANCE.addMethod("datastorePhysicalName", new IWorkbenchMethod() {

            @Override
            public Object run(Object... params) throws Exception {
                if (params.length == 3) {
                    // Arguments arrive in the order alias, datastore id, mapping id.
                    String mappingID = (String) params[2];
                    String datastoreID = (String) params[1];
                    String datastoreAlias = (String) params[0];

                    List<String> l = cacheService.getDependencyHelper().getReferenceEltID(datastoreID, mappingID);
                    // A name is produced only when exactly one element is referenced. Example:
                    // alias "CUST" with element name "CUSTOMER" returns " ( CUSTOMER)", while
                    // alias "CUSTOMER" returns "".
                    if (l.size() == 1) {
                        String name = cacheService.getEltName(l.get(0), mappingID);
                        if (name != null && !name.isEmpty()) {
                            if (datastoreAlias.equals(name)) {
                                return "";
                            } else {
                                return " ( " + name + ")";
                            }

                        }
                    }
                }
                return "";
            }
        });

    }

}
