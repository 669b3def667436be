package com.gs.gapp.language.gapp;

import com.gs.gapp.language.gapp.definitions.ModuleTypeDefinitionImpl;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/**
 * The implementation of {@link Module}: its contents are its {@link Imports} and its module type definitions.
 */
public class ModuleImpl extends MinimalEObjectImpl.Container implements Module {

    private final String name;
    private final EList<EObject> contents = new BasicEList<EObject>();
    private ImportsImpl imports = null;

    public ModuleImpl(String name) {
        super();
        this.name = name;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public Imports getImports() {
        return this.imports;
    }

    @Override
    public EList<EObject> eContents() {
        return ECollections.unmodifiableEList(this.contents);
    }

    /**
     * @param names the qualified module names of an import statement, added to the module's one {@link Imports}
     */
    public void addImports(String... names) {
        if(this.imports == null) {
            this.imports = new ImportsImpl(this);
            this.contents.add(this.imports);
        }
        this.imports.addNames(names);
    }

    public void addModuleType(String moduleTypeName) {
        this.contents.add(new ModuleTypeDefinitionImpl(this, moduleTypeName));
    }
}
