package com.gs.gapp.language.gapp.definitions;

import org.eclipse.emf.ecore.EObject;

/**
 * A {@link ModuleTypeDefinition} defines a module type, e.g. "Basic" or "Asset", inside a module.
 */
public interface ModuleTypeDefinition extends EObject {

    String getName();
}
