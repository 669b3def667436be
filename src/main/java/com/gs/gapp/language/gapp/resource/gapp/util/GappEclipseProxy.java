package com.gs.gapp.language.gapp.resource.gapp.util;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * A {@link GappEclipseProxy} connects EMF resources with the Eclipse workspace.
 */
public class GappEclipseProxy {

    /**
     * @param resource a resource with a platform:/resource URI
     * 
     * @return the workspace file of the resource
     */
    public IFile getFileForResource(Resource resource) {
        return ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(resource.getURI().toPlatformString(true)));
    }
}
