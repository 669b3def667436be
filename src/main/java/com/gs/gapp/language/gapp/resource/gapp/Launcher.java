package com.gs.gapp.language.gapp.resource.gapp;

import com.gs.gapp.language.gapp.Module;
import com.gs.gapp.language.gapp.resource.gapp.analysis.ModulesLoader;
import com.gs.gapp.language.gapp.resource.gapp.mopp.GappResource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.felix.atomos.Atomos;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * The {@link Launcher} does the host's part, as the Eclipse launcher would: it starts Equinox with every
 * bundle on the class path through Atomos, once per JVM, and prints what the {@link ModulesLoader} of a
 * .gapp file finds.
 * <br/><br/>
 * Arguments: a folder, a .gapp file in it, an optional identifier, and --server. Without --server the
 * folder becomes a workspace project; with it every .gapp file below the folder is loaded by its file URI.
 */
public class Launcher {

    private static Framework framework = null;

    public static void main(String[] args) throws Exception {
        final List<String> arguments = new ArrayList<String>(Arrays.asList(args));
        final boolean server = arguments.remove("--server");
        final File folder = new File(arguments.get(0)).getAbsoluteFile();
        final String identifier = arguments.size() > 2 ? arguments.get(2) : null;

        start();
        try {
            final Resource resource;
            if(server) {
                resource = loadFolder(folder).getResource(URI.createFileURI(new File(folder, arguments.get(1)).getPath()), true);
            } else {
                resource = loadFile(createProject(folder), arguments.get(1));
            }
            final ModulesLoader modulesLoader = GappResource.MODULES_LOADER_CACHE.get(resource);
            print("imported modules", modulesLoader.getImportedModules((Module) resource.getContents().get(0)));
            print("asset modules", modulesLoader.getAssetModules(resource));
            print("modules in the project", modulesLoader.getModulesInSameProject(null, true));
            if(identifier != null) {
                print("modules for " + identifier, modulesLoader.getModulesInSameProject(identifier, false));
            }
        } finally {
            framework.stop();
            framework.waitForStop(0);
        }
    }

    private static void print(String title, Collection<Module> modules) {
        System.out.println(title + ":");
        for(Module module : modules) {
            System.out.println("    " + module.getName());
        }
    }

    /**
     * Starts the framework once per JVM: the bundles without an activation policy first, then the rest,
     * each after the providers of its required wires.
     */
    public static synchronized Framework start() throws Exception {
        if(framework == null) {
            final Path area = Files.createTempDirectory("gapp");
            final Map<String, String> config = new HashMap<String, String>();
            config.put(Constants.FRAMEWORK_STORAGE, area.resolve("osgi").toString());
            config.put("osgi.instance.area", area.resolve("workspace").toUri().toString());
            config.put("atomos.content.start", "false");
            config.put("eclipse.consoleLog", "true");
            framework = Atomos.newAtomos(config).newFramework(config);
            framework.start();
            framework.adapt(FrameworkWiring.class).resolveBundles(null);
            // as in the Eclipse host, jobs wait until the platform is started: the workspace opens first
            Job.getJobManager().suspend();
            final Set<Bundle> started = new HashSet<Bundle>();
            for(boolean lazy : new boolean[] { false, true }) {
                for(Bundle bundle : framework.getBundleContext().getBundles()) {
                    if((bundle.getHeaders().get(Constants.BUNDLE_ACTIVATIONPOLICY) != null) == lazy) {
                        startAfterProviders(bundle, started);
                    }
                }
            }
            Job.getJobManager().resume();
        }
        return framework;
    }

    private static void startAfterProviders(Bundle bundle, Set<Bundle> started) throws BundleException {
        final BundleWiring wiring = bundle.adapt(BundleWiring.class);
        if(wiring == null || bundle.getBundleId() == 0 || (wiring.getRevision().getTypes() & BundleRevision.TYPE_FRAGMENT) != 0 || !started.add(bundle)) {
            return;
        }
        for(BundleWire wire : wiring.getRequiredWires(null)) {
            startAfterProviders(wire.getProvider().getBundle(), started);
        }
        bundle.start();
    }

    /**
     * @return a resource set with every .gapp file below the folder, loaded by its file URI as on a server
     */
    public static ResourceSet loadFolder(File folder) throws Exception {
        final ResourceSet resourceSet = new ResourceSetImpl();
        try(Stream<Path> paths = Files.walk(folder.toPath())) {
            for(Path path : (Iterable<Path>) paths.filter(p -> p.toString().endsWith(".gapp")).sorted()::iterator) {
                resourceSet.getResource(URI.createFileURI(path.toString()), true);
            }
        }
        return resourceSet;
    }

    /**
     * @return an open workspace project named after the folder, whose location is the folder
     */
    public static IProject createProject(File folder) throws CoreException {
        final IWorkspace workspace = ResourcesPlugin.getWorkspace();
        final IProject project = workspace.getRoot().getProject(folder.getName());
        final IProjectDescription description = workspace.newProjectDescription(project.getName());
        description.setLocation(new org.eclipse.core.runtime.Path(folder.getAbsolutePath()));
        project.create(description, null);
        project.open(null);
        return project;
    }

    /**
     * @return the resource of the project's file, loaded by its platform:/resource URI into a new resource set
     */
    public static Resource loadFile(IProject project, String fileName) {
        return new ResourceSetImpl().getResource(URI.createPlatformResourceURI(project.getFile(fileName).getFullPath().toString(), true), true);
    }
}
