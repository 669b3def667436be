/*
 * Checks the ModulesLoader inside the Eclipse runtime that Launcher starts, both on a server
 * resource set built from file URIs and in workspace projects created on temporary folders. Each
 * test writes its own files through folder, loads a resource, fetches that resource's loader from
 * the GappResource cache and compares module names. The expected asset modules also include ones
 * that come from outside the written folders, such as ExtensionAsset from the parser extension
 * registered here.
 */
package com.gs.gapp.language.gapp.resource.gapp.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gs.gapp.language.gapp.Module;
import com.gs.gapp.language.gapp.resource.gapp.GappParserExtension;
import com.gs.gapp.language.gapp.resource.gapp.Launcher;
import com.gs.gapp.language.gapp.resource.gapp.mopp.GappResource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceRegistration;

/**
 * Runs the {@link ModulesLoader} in the Eclipse runtime that the {@link Launcher} starts, on a server
 * resource set (file URIs) and in workspace projects.
 */
public class ModulesLoaderTest {

    @BeforeClass
    public static void startFramework() throws Exception {
        // The framework must be running before the service is registered below; that registration
        // is never undone, so ExtensionAsset is expected among the assets in every later test.
        Launcher.start();
        // the server route of the parser extensions: a service of the test plug-in
        FrameworkUtil.getBundle(ModulesLoaderTest.class).getBundleContext()
                .registerService(GappParserExtension.class, new TestParserExtension("ExtensionAsset.gapp"), null);
    }

    @Test
    public void importedModulesOnServer() throws Exception {
        final Resource resource = serverResource();
        final ModulesLoader modulesLoader = GappResource.MODULES_LOADER_CACHE.get(resource);
        assertSame(modulesLoader, GappResource.MODULES_LOADER_CACHE.get(resource));
        // The cache answers the same loader for the same resource and a different one for another
        // resource; get(1) is assets/Extra.gapp, since the sorted walk loads A.gapp,
        // assets/Extra.gapp, x/B.gapp and x/C.gapp.
        assertNotSame(modulesLoader, GappResource.MODULES_LOADER_CACHE.get(resource.getResourceSet().getResources().get(1)));

        // Expected order: the module itself first, then the four asset modules in any order, then
        // the imports in statement order, x.y.B before x.y.C.
        final Set<Module> importedModules = modulesLoader.getImportedModules(module(resource));
        final List<String> names = names(importedModules);
        assertEquals("x.y.A", names.get(0));
        assertEquals(new HashSet<String>(Arrays.asList("ModuleTypes", "Options", "Extra", "ExtensionAsset")), new HashSet<String>(names.subList(1, 5)));
        // x.y.Missing finds no module and is left out
        assertEquals(Arrays.asList("x.y.B", "x.y.C"), names.subList(5, names.size()));
        // A second call for the same module answers the very same set, so the loader keeps its
        // result.
        assertSame(importedModules, modulesLoader.getImportedModules(module(resource)));

        // an asset that fails to load leaves the assets out: the module and its imports remain
        final URL broken = new File(folder("broken", "Broken.gapp", "module Broken; modul x;"), "Broken.gapp").toURI().toURL();
        // The broken file's second statement "modul x" makes its load fail; while it is
        // registered, the expected set shrinks to the module and its imports, without Extra or any
        // other asset.
        final ServiceRegistration<GappParserExtension> registration = FrameworkUtil.getBundle(ModulesLoaderTest.class).getBundleContext()
                .registerService(GappParserExtension.class, () -> new URL[] { broken }, null);
        try {
            // A fresh folder and resource set give a new resource and so a new loader, created
            // while the broken extension is registered.
            final Resource otherResource = serverResource();
            assertEquals(Arrays.asList("x.y.A", "x.y.B", "x.y.C"), names(GappResource.MODULES_LOADER_CACHE.get(otherResource).getImportedModules(module(otherResource))));
        } finally {
            // Unregistering in finally keeps the broken asset away from the other tests even when
            // the assertion fails.
            registration.unregister();
        }
    }

    @Test
    public void modulesInSameProjectOnServer() throws Exception {
        final ModulesLoader modulesLoader = GappResource.MODULES_LOADER_CACHE.get(serverResource());
        // On the server the names come from the resource set: a name finds only x.y.B, null
        // without fuzzy lists the set's modules in load order, and "x.y." ends in a dot and names
        // nothing.
        assertEquals(Arrays.asList("x.y.B"), names(modulesLoader.getModulesInSameProject("x.y.B", false)));
        assertEquals(Arrays.asList("x.y.A", "Extra", "x.y.B", "x.y.C"), names(modulesLoader.getModulesInSameProject(null, false)));
        assertTrue(modulesLoader.getModulesInSameProject("x.y.", false).isEmpty());
    }

    @Test
    public void unknownStatementFailsTheLoad() {
        // createResource picks the resource type for the .gapp extension; load parses the bytes
        // directly, so no file is needed.
        final Resource resource = new ResourceSetImpl().createResource(URI.createFileURI("Broken.gapp"));
        try {
            resource.load(new ByteArrayInputStream("module Broken; modul x;".getBytes()), null);
            fail();
        } catch(IOException e) {
            assertTrue(e.getMessage().contains("'modul x'"));
        }
    }

    @Test
    public void modulesInSameProjectInWorkspace() throws Exception {
        // B.txt is not a .gapp file and O.gapp lies in another project, so neither may be found;
        // src/x/B.gapp is found by its file name below a subfolder.
        final IProject project = Launcher.createProject(folder("project", "A.gapp", "module x.y.A;", "src/x/B.gapp", "module x.y.B;", "B.txt", "module Text;"));
        Launcher.createProject(folder("other", "O.gapp", "module O;"));
        final ModulesLoader modulesLoader = GappResource.MODULES_LOADER_CACHE.get(Launcher.loadFile(project, "A.gapp"));
        assertEquals(Arrays.asList("x.y.B"), names(modulesLoader.getModulesInSameProject("x.y.B", false)));
        // Fuzzy resolution ignores the identifier and lists every .gapp module of the project,
        // here x.y.A and x.y.B.
        assertEquals(new HashSet<String>(Arrays.asList("x.y.A", "x.y.B")), new HashSet<String>(names(modulesLoader.getModulesInSameProject("x.y.B", true))));
        assertTrue(modulesLoader.getModulesInSameProject("x.y.", false).isEmpty());
    }

    @Test
    public void importedModulesInWorkspace() throws Exception {
        final IProject project = Launcher.createProject(folder("imports", "A.gapp", "module A; import lib.B;", "lib/B.gapp", "module lib.B;"));
        final Resource resource = Launcher.loadFile(project, "A.gapp");
        // Only A.gapp is loaded at this point; lib.B is not loaded until the loader is asked for
        // the imports.
        assertEquals(1, resource.getResourceSet().getResources().size());
        final List<String> names = names(GappResource.MODULES_LOADER_CACHE.get(resource).getImportedModules(module(resource)));
        // The module comes first and its single import lib.B last, with asset modules in between.
        assertEquals("A", names.get(0));
        assertEquals("lib.B", names.get(names.size() - 1));
    }

    @Test
    public void assetModulesInWorkspace() throws Exception {
        // Local and Deep show that asset subfolders are searched at any depth; Text.txt is not
        // expected, and Options is expected while LocalOptions is not.
        final IProject project = Launcher.createProject(folder("assets", "A.gapp", "module A;", "assets/Local.gapp", "module Local;",
                "assets/sub/Deep.gapp", "module Deep;", "assets/Text.txt", "module Text;", "assets/sub/Options.gapp", "module LocalOptions;"));
        final List<String> errors = new ArrayList<String>();
        // Messages logged while the assets are gathered are collected, so the test can check that
        // the extension without an id is reported in the log.
        final ILogListener logListener = (status, plugin) -> errors.add(status.getMessage());
        Platform.addLogListener(logListener);
        try {
            final Resource resource = Launcher.loadFile(project, "A.gapp");
            assertEquals(new HashSet<String>(Arrays.asList("ModuleTypes", "Options", "Local", "Deep", "ExtensionAsset")),
                    new HashSet<String>(names(GappResource.MODULES_LOADER_CACHE.get(resource).getAssetModules(resource))));
            assertTrue(errors.contains("Could not find 'id' attribute in configuration element 'gapp_parser_extension' of extension "
                    + "'com.gs.gapp.language.gapp.resource.gapp.tests.withoutId'"));
        } finally {
            // Removed in finally so the listener does not outlive the test.
            Platform.removeLogListener(logListener);
        }
    }

    /**
     * @return the resource of x.y.A, which imports x.y.B, x.y.Missing and x.y.C, in a server resource set
     *         that also holds an asset
     */
    private static Resource serverResource() throws Exception {
        final File folder = folder("server", "A.gapp", "module x.y.A; import x.y.B, x.y.Missing; import x.y.C;",
                "x/B.gapp", "module x.y.B;", "x/C.gapp", "module x.y.C;", "assets/Extra.gapp", "module Extra;");
        // loadFolder puts every .gapp file of the folder into the set first, so the resource of
        // A.gapp is only looked up, with loadOnDemand false.
        final ResourceSet resourceSet = Launcher.loadFolder(folder);
        return resourceSet.getResource(URI.createFileURI(new File(folder, "A.gapp").getPath()), false);
    }

    /**
     * @return a new folder with the files, kept after the test since workspace projects stay open on it
     */
    private static File folder(String name, String... filesAndTexts) throws IOException {
        // Each call makes a new temporary directory, so serverResource can run several times
        // without clashing; the named folder inside it gives the project its name.
        final File folder = Files.createTempDirectory("gapp").resolve(name).toFile();
        // The arguments alternate path and text, so their count must be even; mkdirs creates
        // parent folders such as src/x.
        for(int i = 0; i < filesAndTexts.length; i += 2) {
            final File file = new File(folder, filesAndTexts[i]);
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), filesAndTexts[i + 1]);
        }
        return folder;
    }

    private static Module module(Resource resource) {
        // The first content is the module, since doLoad adds exactly one and adds it first.
        return (Module) resource.getContents().get(0);
    }

    private static List<String> names(Collection<Module> modules) {
        final List<String> names = new ArrayList<String>();
        for(Module module : modules) {
            names.add(module.getName());
        }
        return names;
    }
}
