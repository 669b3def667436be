package com.gs.gapp.language.gapp.resource.gapp.mopp;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceFactoryImpl;

/**
 * Creates a {@link GappResource} for the files of type "gapp" (registered in plugin.xml).
 */
public class GappResourceFactory extends ResourceFactoryImpl {

    @Override
    public Resource createResource(URI uri) {
        return new GappResource(uri);
    }
}
