/*
 * Parses a YAML bug list into a map for the shared base reader.
 */
package com.belvodex.istf.utils.buglist;

import java.io.FileInputStream;
import java.util.Map;

import org.snakeyaml.engine.v2.api.Load;
import org.snakeyaml.engine.v2.api.LoadSettings;

public class YAMLBugListReader extends YSONBugListReader {
    
    @Override
    protected Map<String, Object> readData(FileInputStream fis) {
        // Duplicate keys are rejected, so a bug id defined twice makes loading fail instead of one
        // entry replacing the other.
        LoadSettings settings = LoadSettings.builder().setAllowDuplicateKeys(false).build();
        Load load = new Load(settings);
        @SuppressWarnings("unchecked")
        Map<String, Object> list = (Map<String, Object>) load.loadFromInputStream(fis);
        return list;   
    }

}
