package com.gs.gapp.language.gapp;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * The {@link Imports} of a {@link Module} stand for the modules that its import statements name.
 */
public interface Imports extends EObject {

    /**
     * @return the imported modules in the order of their names; a name that finds no module is left out
     */
    EList<Module> getModules();
}
