/*
 * Keeps the bundle's activator in a static field while the bundle is active, so that static code
 * can reach its log; start sets the field only after the superclass has started, and stop clears
 * it before the superclass stops.
 */
package com.gs.gapp.language.gapp.resource.gapp.mopp;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * The activator of the bundle com.gs.gapp.language.gapp.resource.gapp.
 */
public class GappPlugin extends Plugin {

    private static GappPlugin plugin = null;

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        plugin = this;
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }

    /**
     * @return the started plug-in, or null when the bundle is not active
     */
    public static GappPlugin getDefault() {
        return plugin;
    }

    /**
     * Calls getDefault twice, so it needs the bundle to be active; the status carries the bundle's
     * symbolic name.
     */
    public static void logError(String message, Throwable throwable) {
        getDefault().getLog().log(new Status(IStatus.ERROR, getDefault().getBundle().getSymbolicName(), message, throwable));
    }
}
