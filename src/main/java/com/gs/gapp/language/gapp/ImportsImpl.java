package com.gs.gapp.language.gapp;

import com.gs.gapp.language.gapp.resource.gapp.analysis.ModulesLoader;
import com.gs.gapp.language.gapp.resource.gapp.mopp.GappResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/**
 * The implementation of {@link Imports}: it keeps the imported names and resolves them on each call
 * with the {@link ModulesLoader} of the module's resource.
 */
public class ImportsImpl extends MinimalEObjectImpl.Container implements Imports {

    private final List<String> names = new ArrayList<String>();

    public ImportsImpl(Module module) {
        super();
        eBasicSetContainer((InternalEObject) module);
    }

    void addNames(String... importedNames) {
        this.names.addAll(Arrays.asList(importedNames));
    }

    @Override
    public EList<Module> getModules() {
        final ModulesLoader modulesLoader = GappResource.MODULES_LOADER_CACHE.get(eResource());
        final EList<Module> modules = new BasicEList<Module>();
        for(String name : this.names) {
            // the first module found for the name is taken
            final Iterator<Module> foundModules = modulesLoader.getModulesInSameProject(name, false).iterator();
            if(foundModules.hasNext()) {
                modules.add(foundModules.next());
            }
        }
        return modules;
    }
}
