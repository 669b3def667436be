package com.gs.gapp.language.gapp;

import org.eclipse.emf.ecore.EObject;

/**
 * A {@link Module} is the root of a .gapp file: it has a qualified name, its {@link Imports} and
 * its contents, e.g. module type definitions.
 */
public interface Module extends EObject {

    String getName();

    /**
     * @return the imports of the module, or null when the module imports nothing
     */
    Imports getImports();
}
