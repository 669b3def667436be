package com.gs.gapp.language.gapp.resource.gapp.analysis;

import com.gs.gapp.language.gapp.resource.gapp.GappParserExtension;

import java.net.URL;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;

/**
 * The parser extension of the test plug-in: it answers one asset of the test bundle, named after the
 * class in plugin.xml or given to the constructor.
 */
public class TestParserExtension implements GappParserExtension, IExecutableExtension {

    private String assetName = null;

    public TestParserExtension() {
        super();
    }

    public TestParserExtension(String assetName) {
        super();
        this.assetName = assetName;
    }

    @Override
    public void setInitializationData(IConfigurationElement config, String propertyName, Object data) {
        this.assetName = (String) data;
    }

    @Override
    public URL[] getAssets() {
        return new URL[] { getClass().getResource("/" + this.assetName) };
    }
}
