/*
 * Finds the gapp modules a module can see, loading standard and extension-supplied asset modules
 * into the module's EMF resource set. Each ModulesLoader is bound to one resource and is obtained
 * through the nested ModulesLoaderCache, which creates it on first request and reuses it
 * afterwards. getImportedModules combines the module, the asset modules from getAssetModules and
 * the modules named in its imports, caching that result per module. getAssetModules and
 * getModulesInSameProject both branch on whether the resource URI has a platform resource form.
 * Without one they use the resource set, bundle URLs and OSGi services; with one they use the
 * workspace project, its assets folder and the Eclipse extension registry.
 */
package com.gs.gapp.language.gapp.resource.gapp.analysis;

import com.gs.gapp.language.ModuleFinder;
import com.gs.gapp.language.gapp.Imports;
import com.gs.gapp.language.gapp.Module;
import com.gs.gapp.language.gapp.definitions.ModuleTypeDefinition;
import com.gs.gapp.language.gapp.resource.gapp.GappParserExtension;
import com.gs.gapp.language.gapp.resource.gapp.mopp.GappPlugin;
import com.gs.gapp.language.gapp.resource.gapp.util.GappEclipseProxy;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.osgi.framework.ServiceReference;

/**
 * A {@link ModulesLoader} collects the modules that are visible to a module: the module itself,
 * the asset modules and the explicitly imported modules.
 */
public class ModulesLoader {
    
    /**
     * Public names for module types, option types and the aliasing self rule; no code in this
     * class reads them.
     */
    public static final String MODULE_TYPE_ASSET = "Asset";
    public static final String MODULE_TYPE_ALIASING = "Aliasing";
    public static final String OPTION_TYPE_FILTER_GROUPS = "TypeFilterGroups";
    public static final String OPTION_TYPE_FILTERS = "TypeFilters";
    public static final String OPTION_TYPE_ABSTRACT = "Abstract";
    public static final String OPTION_TYPE_ALIASED_TYPE = "Type";
    public static final String ALIASING_SELF_RULE_IDENTIFIER = "<SELF>";
    
    /**
     * Resource this loader is bound to; its resource set is where modules are searched and where
     * asset resources are created and loaded.
     */
    private Resource resource = null;
    /**
     * Extensions of the gapp_parser_extension point, read from the registry on the first
     * workspace-mode call to getAssetModules and reused on every later call of this loader.
     */
    private IExtension[] cachedExtensions = null;
    
    /**
     * One parser extension instance per registry extension, so createExecutableExtension runs at
     * most once per extension for this loader.
     */
    private final Map<IExtension, GappParserExtension> cachedGappParserExtensions = new HashMap<IExtension, GappParserExtension>();
    /**
     * Result of getImportedModules per module; entries are never removed, so later changes to a
     * module's imports or assets are not seen by this loader.
     */
    private final Map<Module, Set<Module>> cachedModuleImports = new HashMap<Module, Set<Module>>();

    /**
     * Private; instances come only from ModulesLoaderCache.get, one per resource.
     */
    private ModulesLoader(Resource resource) {
        super();
        this.resource = resource;
    }

    /**
     * @param module for which the imported modules are collected
     * 
     * @return the module itself, the asset modules and the explicitly imported modules (cached per module)
     */
    public Set<Module> getImportedModules(Module module) {
        // The set is built at most once per module. The LinkedHashSet keeps the order module,
        // assets, explicit imports and drops repeats: an asset module that is also imported
        // explicitly appears once, at its asset position.
        if(!this.cachedModuleImports.containsKey(module)) {
            final Set<Module> collectedImportedModules = new LinkedHashSet<Module>();
            collectedImportedModules.add(module);
            // getAssetModules returns null when loading fails; then only the module and its
            // explicit imports are collected, and that reduced set is still cached.
            final List<Module> assetModules = getAssetModules(module.eResource());
            if(assetModules != null) {
                for(Module assetModule : assetModules) {
                    collectedImportedModules.add(assetModule);
                }
            }

            final Imports theImports = module.getImports();
            if(theImports != null) {
                final List<Module> modules = theImports.getModules();
                for(Module aModule : modules) {
                    collectedImportedModules.add(aModule);
                }
            }

            // Cached as an unmodifiable view, so callers cannot change what later calls return.
            this.cachedModuleImports.put(module, Collections.unmodifiableSet(collectedImportedModules));
        }
        
        return this.cachedModuleImports.get(module);
    }

    /**
     * Finds the modules that may match an import identifier. With resolveFuzzy false and a
     * non-empty identifier, only the name after the last dot is matched; otherwise every candidate
     * module is returned.
     */
    public Collection<Module> getModulesInSameProject(String identifier, boolean resolveFuzzy) {
        final ResourceSet resourceSet = this.resource.getResourceSet();

        final Collection<Module> modules = new LinkedHashSet<Module>();
        // A null platform string means the URI is not a platform resource URI; the search then
        // covers only resources already in the resource set.
        if(this.resource.getURI().toPlatformString(true) == null) {
            String expectedModuleName = null;
            // Exact resolution keeps only the last dot segment, e.g. "a.b.Types" gives "Types",
            // which must match a resource file named "Types.gapp". A null or empty identifier, or
            // fuzzy mode, leaves expectedModuleName null, so no resource is filtered out.
            if(identifier != null && identifier.length() != 0 && !resolveFuzzy) {
                if(identifier.indexOf(".") >= 0) {
                    expectedModuleName = identifier.substring(identifier.lastIndexOf(".") + 1);
                } else {
                    expectedModuleName = identifier;
                }
            }

            for(Resource res : resourceSet.getResources()) {
                // An identifier ending in a dot, e.g. "a.b.", yields an empty expected name, which
                // skips every resource and gives an empty result.
                if(expectedModuleName != null && (expectedModuleName.length() <= 0 || !res.getURI().lastSegment().equals(expectedModuleName + ".gapp"))) {
                    continue;
                }

                // only the first module of each resource is taken
                for(EObject obj : res.getContents()) {
                    if(!(obj instanceof Module))
                        continue;
    
                    modules.add(Module.class.cast(obj));
                    break;
                }
            }
            return modules;

        } else {
            // Workspace case: the project containing the resource's file is visited by a
            // ModuleFinder, which receives the identifier and fuzzy flag and does the matching
            // itself.
            final IFile file = new GappEclipseProxy().getFileForResource(this.resource);
            final IProject project = file.getProject();
            final ModuleFinder moduleFinder = new ModuleFinder(resourceSet, this.resource, identifier, resolveFuzzy);
            try {
                project.accept(moduleFinder);
            } catch (CoreException e) {
                // The error is only logged; whatever the finder collected before the failure is
                // still returned.
                GappPlugin.logError("Exception while searching for imported modules.", e);
            }
            return moduleFinder.getModules();
        }
    }
    
    /**
     * Accepts a URI only if its extension is in ModuleFinder.VALID_EXTENSIONS and no collected
     * resource has the same last segment, compared ignoring case. So "x/Types.gapp" and
     * "y/types.gapp" cannot both be collected; the one reached first wins.
     */
    private boolean checkIfValidAndNotPresent(Collection<Resource> resources, URI reference) {
    	if (!ModuleFinder.VALID_EXTENSIONS.contains(reference.fileExtension()))
    		return false;
    	for (Resource r : resources) {
    		if (r.getURI().lastSegment().compareToIgnoreCase(reference.lastSegment())==0) {
    			return false;
    		}
    	}
    	return true;
    }

    /**
     * Collects the resources to read into a set, then returns the first Module of each. Returns
     * null when a load step fails in a way that aborts the whole call.
     */
    public List<Module> getAssetModules(Resource resource) {
        final Set<Resource> resourcesToLoadModelsFrom = new HashSet<Resource>();

        // Same test as in getModulesInSameProject: a URI without a platform resource form selects
        // the non-workspace path below.
        final boolean isRunningOnServer = resource.getURI().toPlatformString(true) == null;

        // The two bundled standard assets are requested in both modes; only the URI form differs,
        // a plain path here and a platform plugin URI for the workspace.
        for(String standardResourceName : new String[] { "assets/ModuleTypes.gapp", "assets/Options.gapp" }) {
            URL url = null;
            URI uri = null;

            if (isRunningOnServer) {
                url = GappPlugin.getDefault().getBundle().getResource(standardResourceName);
                uri = URI.createURI(url.getPath());
            } else
            {
                url = GappPlugin.getDefault().getBundle().getResource(standardResourceName);
                uri = URI.createPlatformPluginURI(url.getPath(), false);
            }

            if (!checkIfValidAndNotPresent(resourcesToLoadModelsFrom, uri))
    			continue;

            final Resource uriResource;
			try {
				// Looking up without load-on-demand reuses a resource already in the set.
				// Otherwise a new one is created under the same URI and loaded from the bundle URL
				// stream, so the set holds one resource per URI.
				uriResource = resource.getResourceSet().getResource(uri, false);
	            if (uriResource == null) {
	            	Resource createResource = resource.getResourceSet().createResource(uri);
	    			try (InputStream inputStream = url.openConnection().getInputStream()) {
	    				createResource.load(inputStream, null);
	    			}
	            	resourcesToLoadModelsFrom.add(createResource);
	            } else {
	            	resourcesToLoadModelsFrom.add(uriResource);
	            }				
			} catch (Throwable t) {
				GappPlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.gs.gapp.language.gapp.resource.gapp",
                        "Error while loading standard assets from gApp parser", t));
				// Any failure while getting or loading a standard asset makes the whole call
				// return null, dropping assets already collected.
				return null;
			}
        }

        if(isRunningOnServer) {
            /*
             * On the server the assets are taken from the resources of the resource set that lie in an '/assets/' folder
             * and from the registered parser extension services.
             */
            try {
                // Adds resources already present in the set whose URI contains "/assets/" after
                // its first character and that are not platform plugin URIs.
                for(Resource potentialAssetResource : resource.getResourceSet().getResources()) {
                    if(!potentialAssetResource.getURI().isPlatformPlugin() &&
                            potentialAssetResource.getURI().toString().indexOf("/assets/") > 0) {
                        resourcesToLoadModelsFrom.add(potentialAssetResource);
                    }
                }

                // Every registered GappParserExtension OSGi service contributes its asset URLs.
                // Each service is released with ungetService after its assets are read.
                Collection<ServiceReference<GappParserExtension>> extensions = GappPlugin.getDefault().getBundle().getBundleContext().getServiceReferences(GappParserExtension.class, null);
                if(extensions != null && !extensions.isEmpty()) {
                    for(ServiceReference<GappParserExtension> extension : extensions) {
                        GappParserExtension gappParserExtension = GappPlugin.getDefault().getBundle().getBundleContext().getService(extension);
                        for (URL u : gappParserExtension.getAssets()) {
                            // Only the URL path becomes the URI, so resources are keyed by path
                            // rather than by full URL.
                            URI resourceUri = URI.createURI(u.getPath());
                            if (!checkIfValidAndNotPresent(resourcesToLoadModelsFrom, resourceUri))
                                continue;
                            Resource uriResource = resource.getResourceSet().getResource(resourceUri, false);
                            if (uriResource == null) {
                                uriResource = resource.getResourceSet().createResource(resourceUri);
                                try (InputStream inputStream = u.openConnection().getInputStream()) {
                                    uriResource.load(inputStream, null);
                                }
                            }
                            resourcesToLoadModelsFrom.add(uriResource);
                        }
                        GappPlugin.getDefault().getBundle().getBundleContext().ungetService(extension);
                    }
                }
            } catch (Throwable t) {
                GappPlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.gs.gapp.language.gapp.resource.gapp",
                        "Error while load assets from gApp parser extension", t));

                // On the server path any failure in scanning or in a service aborts the call with
                // null, unlike the workspace path, where a failing extension is only logged.
                return null;
            }
        } else {
            final IWorkspace workspace = ResourcesPlugin.getWorkspace();
            final IWorkspaceRoot workspaceRoot = workspace.getRoot();
            final String platformString = resource.getURI().toPlatformString(true);
            if(platformString == null) {
            	return null;
            }
            final IPath path = new Path(platformString);
            final IFile file = workspaceRoot.getFile(path);

            final String fileExtension = resource.getURI().fileExtension();
            final IProject project = file.getProject();

            // Asset files come from the "assets" folder at the project root, including every
            // subfolder, which collectAssetFiles walks recursively.
            IFolder assetsDir = project.getFolder("assets");
            try {
                if(assetsDir != null && assetsDir.exists()) {
                    IResource[] assetFiles = assetsDir.members();

                    List<IResource> collectedResourceFiles = new ArrayList<IResource>();

                    collectAssetFiles(assetFiles, collectedResourceFiles);

                    for (IResource assetsResource : collectedResourceFiles) {
                        final URI assetUri = URI.createPlatformResourceURI(assetsResource.getFullPath().toString(), false);
        				if (!checkIfValidAndNotPresent(resourcesToLoadModelsFrom, assetUri)) {
        					continue;
        				}
        
                        Resource loadedResource = null;
                        try {
                            // Here the resource set loads the file itself (load on demand). A null
                            // result is logged and aborts with null, while an exception for one
                            // file is printed and only that file is skipped.
                            loadedResource = resource.getResourceSet().getResource(assetUri, true);
                            if(loadedResource == null) {
                                GappPlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.gs.gapp.language.gapp.resource.gapp", "was not able to find/load asset resource, assetUri:" + assetUri));
                                return null;
                            }
                            resourcesToLoadModelsFrom.add(loadedResource);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                IExtension[] extensions = null;
                // The registry is queried only while the cache is null; an extension installed
                // later is not picked up by this loader.
                if(cachedExtensions == null) {
                    final IExtensionRegistry registry = Platform.getExtensionRegistry();
                    final String EXTENSION_POINT_ID = "com.gs.gapp.language.gapp.resource.gapp"; //$NON-NLS-1$
                    final String EXTENSION_POINT = "gapp_parser_extension"; //$NON-NLS-1$
                    extensions = registry.getExtensionPoint(EXTENSION_POINT_ID, EXTENSION_POINT).getExtensions();
                    cachedExtensions = extensions;
                } else {
                    extensions = this.cachedExtensions;
                }

                if(extensions != null && extensions.length != 0) {
                    for (IExtension extension : extensions) {
                        for (IConfigurationElement configElement : extension.getConfigurationElements()) {
                            // Elements of an extension are checked in order. The first whose name
                            // is not gapp_parser_extension, or that lacks a non-empty id, name or
                            // class, stops the remaining elements of that extension; other
                            // extensions are still processed.
                            if(!"gapp_parser_extension".equals(configElement.getName())) {
                                break;
                            }
    
                            if(configElement.getAttribute("id") == null || configElement.getAttribute("id").length() == 0) {
                                GappPlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.gs.gapp.language.gapp.resource.gapp", "Could not find 'id' attribute in configuration element 'gapp_parser_extension' of extension '" + extension.getUniqueIdentifier() + "'"));
                                break;
                            }
    
                            if(configElement.getAttribute("name") == null || configElement.getAttribute("name").length() == 0) {
                                GappPlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.gs.gapp.language.gapp.resource.gapp", "Could not find 'name' attribute in configuration element 'gapp_parser_extension' of extension '" + extension.getUniqueIdentifier() + "'"));
                                break;
                            }
    
                            if(configElement.getAttribute("class") == null || configElement.getAttribute("class").length() == 0) {
                                GappPlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.gs.gapp.language.gapp.resource.gapp", "Could not find 'class' attribute in configuration element 'gapp_parser_extension' of extension '" + extension.getUniqueIdentifier() + "'"));
                                break;
                            }
                                                
                            try {
                                GappParserExtension parserExtension = null ;
                                // The cache key is the extension, not the element, so all elements
                                // of one extension share the first instance created.
                                if(this.cachedGappParserExtensions.containsKey(extension)) {
                                    parserExtension = this.cachedGappParserExtensions.get(extension);
                                } else {
                                    parserExtension = GappParserExtension.class.cast(configElement.createExecutableExtension("class"));
                                    this.cachedGappParserExtensions.put(extension, parserExtension);
                                }

                                for (URL u : parserExtension.getAssets()) {
                                    // Extension assets use platform plugin URIs built from the URL
                                    // path, matching the form used for the standard assets in this
                                    // mode.
                                    URI resourceUri = URI.createPlatformPluginURI(u.getPath(), false);
                                    if (!checkIfValidAndNotPresent(resourcesToLoadModelsFrom, resourceUri))
                                        continue;
                                    Resource uriResource = resource.getResourceSet().getResource(resourceUri, false);
                                    if (uriResource == null) {
                                        uriResource = resource.getResourceSet().createResource(resourceUri);
                                        try (InputStream inputStream = u.openConnection().getInputStream()) {
                                            uriResource.load(inputStream, null);
                                        }
                                    }
                                    resourcesToLoadModelsFrom.add(uriResource);
                                }                    
                            } catch (Throwable t) {
                                GappPlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.gs.gapp.language.gapp.resource.gapp",
                                        "Error while get assets from parser extension '" + configElement.getAttribute("class") + "'" +
                                        " in Contributor '" + configElement.getContributor().getName() + "'",
                                        t));
                            }                    
                        }
                    }
                }
            } catch (CoreException e) {
                // A CoreException, e.g. from listing the assets folder, aborts the call with null.
                GappPlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.gs.gapp.language.gapp.resource.gapp", "Error while load assets into parser", e));
                return null;
            }
        }

        final List<Module> result = new ArrayList<Module>();

        /*
         * Extract the assets from all loaded resources; only the first module of each resource is taken.
         */
        for (Resource res : resourcesToLoadModelsFrom) {
            for(EObject object : res.getContents()) {
                if(!(object instanceof Module)) {
                    continue;
                }

                Module module = Module.class.cast(object);
                result.add(module);

                for(EObject moduleContent : module.eContents()) {
                    if(moduleContent instanceof ModuleTypeDefinition) {
                        ModuleTypeDefinition moduleTypeDefinition = ModuleTypeDefinition.class.cast(moduleContent);

                        moduleTypeDefinition.getName().equals("Basic");
                    }
                }
                break;
            }
        }

        // Returned as an unmodifiable view; getImportedModules copies it into its own set.
        return Collections.unmodifiableList(result);
    }

    /**
     * The {@link ModulesLoaderCache} is mainly a wrapper around a {@link Map} which holds the 
     * association between {@link Resource}s and their associated {@link ModulesLoader}s.
     */
    public static class ModulesLoaderCache {
        /**
         * Maps each resource to its loader; entries are never removed, so a loader and its caches
         * live as long as this cache.
         */
        private final Map<Resource, ModulesLoader> cache = new HashMap<Resource, ModulesLoader>();

        /**
         * Try to find a {@link ModulesLoader} for the {@link Resource}.
         * <br/><br/>
         * If there is an association, return it.
         * <br/><br/>
         * If no association exists, create a new {@link ModulesLoader}, add an association and return it.
         * 
         * @param resource for which we want to get a {@link ModulesLoader}
         * 
         * @return a {@link ModulesLoader}
         */
        public ModulesLoader get(Resource resource) {
            // The first call for a resource creates and stores its loader; later calls return that
            // same instance, so its caches carry over between calls.
            if(this.cache.containsKey(resource)) {
                return this.cache.get(resource);
            }

            final ModulesLoader modulesLoader = new ModulesLoader(resource);
            this.cache.put(resource, modulesLoader);
            return modulesLoader;
        }
    }

    /**
     * Depth-first walk that adds files and descends into folders; other resource types are
     * ignored. A folder whose members cannot be read is printed and skipped, and the walk
     * continues.
     */
    private void collectAssetFiles(IResource[] resources, List<IResource> collectedAssetFiles) {
        for (IResource resource : resources) {
            if (resource.getType() == IResource.FILE) {
                collectedAssetFiles.add(resource);
            } else if (resource.getType() == IResource.FOLDER) {
                IFolder folder = (IFolder) resource;
                try {
                    collectAssetFiles(folder.members(), collectedAssetFiles);
                } catch (CoreException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
