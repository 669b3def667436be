/*
 * Holds a module type's name and makes the given module its container, so the definition reports
 * that module as its parent; ModuleImpl creates one for each moduletype statement of a module.
 */
package com.gs.gapp.language.gapp.definitions;

import com.gs.gapp.language.gapp.Module;

import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/**
 * The implementation of {@link ModuleTypeDefinition}, contained in a {@link Module}.
 */
public class ModuleTypeDefinitionImpl extends MinimalEObjectImpl.Container implements ModuleTypeDefinition {

    private final String name;

    public ModuleTypeDefinitionImpl(Module module, String name) {
        super();
        this.name = name;
        eBasicSetContainer((InternalEObject) module);
    }

    @Override
    public String getName() {
        return this.name;
    }
}
