package com.gs.gapp.language.gapp.resource.gapp;

import java.net.URL;

/**
 * Other plug-ins implement a {@link GappParserExtension} to add asset files to the parser, contributed
 * through the extension point gapp_parser_extension or registered as an OSGi service.
 */
public interface GappParserExtension {

    /**
     * @return the URLs of the .gapp assets
     */
    URL[] getAssets();
}
