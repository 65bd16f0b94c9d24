/*
 * Static helpers that turn command arguments into files. resolveFileSystemPath maps "WKS:/" paths
 * under the workspace directory and returns other paths unchanged. The workspace directory is read
 * once from the OSGi instance Location and cached in a static field. resolveWorkspaceRelativePath
 * turns a workspace path into a platform resource URI and resolves it to a file through
 * XDIModelURIResolver. For a ".map" file it resolves the built process file instead.
 */
package com.drarara.xdi.designer.generation.cli;

import com.drarara.xdi.designer.core.services.XDIModelURIResolver;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;
import com.drarara.xdi.designer.core.utils.URIUtils;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.URI;
import org.eclipse.osgi.service.datalocation.Location;

public class PathResolver {

    /**
     * Cached after the first successful lookup; a failed lookup leaves it null, so the next call
     * tries again.
     */
    private static String workspacePath;

    /**
     * Holds one resolved source: its workspace path, its URI and the file on disk.
     */
    public static class WkspPathLocation {

        private URI uri;
        private File sourceFile;
        private IPath path;

        private WkspPathLocation(String path, URI uri, File file) {
            this.path = new Path(path);
            this.sourceFile = file;
            this.uri = uri;
        }

        public File getSourceFile() {
            return this.sourceFile;
        }

        public URI getURI() {
            return this.uri;
        }

        public IPath getPath() {
            return this.path;
        }
    }

    public static String getWorkspacePath() {
        if (workspacePath == null) {
            // Resolve the workspace path from the instance location.
            try {
                Location loc = E4InjectorHelper.getService(Location.class, Location.INSTANCE_FILTER);
                // The location URL is turned into an escaped URI string before being turned into a
                // File.
                String uriStr = URI.createURI(loc.getURL()
                        .toString(), true).toString();
                File f = new File(java.net.URI.create(uriStr));
                workspacePath = f.getAbsolutePath();
            } catch (Exception ex) {
                throw new RuntimeException("Unable to find Workspace Path", ex);
            }
        }
        return workspacePath;
    }

    public static WkspPathLocation resolveWorkspaceRelativePath(String path) throws Exception {
        // Accepts paths with or without a leading slash, e.g. "proj/a.proc" becomes
        // "/proj/a.proc".
        if (!path.startsWith("/")) {
            path = "/" + path;
        }

        XDIModelURIResolver modelURIResolver = E4InjectorHelper.getService(XDIModelURIResolver.class);
        URI sourceURI = URI.createPlatformResourceURI(path, true);
        File sourceFile = modelURIResolver.resolve(sourceURI);
        // A mapping is replaced by its built process file, and path is updated so the result
        // describes that file rather than the ".map".
        if ("map".equals(sourceURI.fileExtension())) {
            sourceURI = URIUtils.getMappingBuiltProcFile(sourceURI);
            sourceFile = modelURIResolver.resolve(sourceURI);
            path = URIUtils.toPath(sourceURI)
                    .toString();
        }
        // A null result from the resolver means the URI matched nothing in the workspace.
        if (sourceFile == null) {
            throw new Exception(String.format("Unable to find %s in the workspace from path %s", sourceURI, path));
        }
        if (!sourceFile.isFile()) {
            throw new Exception(String.format("The source %s is not a file", sourceFile.getAbsolutePath()));
        }
        return new WkspPathLocation(path, sourceURI, sourceFile);
    }

    public static String resolveFileSystemPath(String path) {
        if (path == null) {
            return null;
        }
        if (path.startsWith("WKS:/")) {
            // Keeps the slash after the prefix, e.g. "WKS:/p/out.pck" gives "/p/out.pck", which is
            // then written in the platform's separators after the workspace directory.
            IPath p = new Path(path.substring(4));
            return getWorkspacePath() + "/" + p.toOSString();
        }
        return path;
    }
}
