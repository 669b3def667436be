package com.gs.gapp.language;

import com.gs.gapp.language.gapp.Module;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * A {@link ModuleFinder} visits a workspace project and loads the modules of the .gapp files whose
 * names fit an identifier into a resource set.
 */
public class ModuleFinder implements IResourceVisitor {

    public static final Collection<String> VALID_EXTENSIONS = Collections.singleton("gapp");

    private final ResourceSet resourceSet;
    private final Resource resource;
    private final Collection<Module> modules = new LinkedHashSet<Module>();
    private final String expectedModuleName;

    /**
     * @param identifier only the last segment of a qualified identifier names the file; a null or empty
     *        identifier, or fuzzy resolution, takes every file, and an identifier ending in a dot none
     */
    public ModuleFinder(ResourceSet resourceSet, Resource resource, String identifier, boolean resolveFuzzy) {
        super();
        this.resourceSet = resourceSet;
        this.resource = resource;
        this.expectedModuleName = identifier != null && identifier.length() != 0 && !resolveFuzzy
                ? identifier.substring(identifier.lastIndexOf(".") + 1) : null;
    }

    @Override
    public boolean visit(IResource visitedResource) {
        if(visitedResource.getType() != IResource.FILE || !VALID_EXTENSIONS.contains(visitedResource.getFileExtension())
                || (this.expectedModuleName != null && (this.expectedModuleName.length() <= 0 || !visitedResource.getName().equals(this.expectedModuleName + ".gapp")))) {
            return true;
        }

        final URI uri = URI.createPlatformResourceURI(visitedResource.getFullPath().toString(), true);
        // the resource that was given is taken as it is, not loaded a second time
        final Resource moduleResource = uri.equals(this.resource.getURI()) ? this.resource : this.resourceSet.getResource(uri, true);
        // only the first module of each resource is taken
        for(EObject obj : moduleResource.getContents()) {
            if(obj instanceof Module) {
                this.modules.add(Module.class.cast(obj));
                break;
            }
        }
        return true;
    }

    /**
     * @return the modules found, in the order visited
     */
    public Collection<Module> getModules() {
        return this.modules;
    }
}
