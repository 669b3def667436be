/*
 * Parses a .gapp text into one ModuleImpl. The text is split at every ';', each trimmed statement
 * must match one of three patterns as a whole, and the module receives its imports and module
 * types in text order. The static cache hands out a ModulesLoader for each resource, and
 * ImportsImpl resolves imported names with it.
 */
package com.gs.gapp.language.gapp.resource.gapp.mopp;

import com.gs.gapp.language.gapp.ModuleImpl;
import com.gs.gapp.language.gapp.resource.gapp.analysis.ModulesLoader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;

/**
 * The resource of a .gapp text. Statements end with ';': "module &lt;qualified name&gt;" comes first,
 * then "import &lt;qualified name&gt;, ..." and "moduletype &lt;name&gt;".
 */
public class GappResource extends ResourceImpl {

    /**
     * The loaders with which the imports of the parsed modules are resolved.
     */
    public static final ModulesLoader.ModulesLoaderCache MODULES_LOADER_CACHE = new ModulesLoader.ModulesLoaderCache();

    private static final String QUALIFIED_NAME = "\\w+(?:\\.\\w+)*";
    private static final Pattern MODULE = Pattern.compile("module\\s+(" + QUALIFIED_NAME + ")");
    /**
     * Group 1 holds the whole comma-separated list, e.g. "x.y.B, x.y.Missing", which doLoad splits
     * at commas and the blanks around them into "x.y.B" and "x.y.Missing".
     */
    private static final Pattern IMPORT = Pattern.compile("import\\s+(" + QUALIFIED_NAME + "(?:\\s*,\\s*" + QUALIFIED_NAME + ")*)");
    private static final Pattern MODULE_TYPE = Pattern.compile("moduletype\\s+(\\w+)");

    public GappResource(URI uri) {
        super(uri);
    }

    @Override
    protected void doLoad(InputStream inputStream, Map<?, ?> options) throws IOException {
        ModuleImpl module = null;
        // The piece after the last ';' is empty or blank, so it is skipped below like any empty
        // statement.
        for(String text : new String(inputStream.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
            final String statement = text.trim();
            Matcher matcher;
            if(statement.isEmpty()) {
                continue;
            } else if(module == null && (matcher = MODULE.matcher(statement)).matches()) {
                module = new ModuleImpl(matcher.group(1));
                getContents().add(module);
            } else if(module != null && (matcher = IMPORT.matcher(statement)).matches()) {
                module.addImports(matcher.group(1).split("\\s*,\\s*"));
            } else if(module != null && (matcher = MODULE_TYPE.matcher(statement)).matches()) {
                module.addModuleType(matcher.group(1));
            } else {
                // Any statement that matches no pattern aborts the load; e.g. "modul x" ends up
                // here with its text quoted in the message.
                throw new IOException("Unknown statement '" + statement + "' in " + getURI());
            }
        }
    }
}
