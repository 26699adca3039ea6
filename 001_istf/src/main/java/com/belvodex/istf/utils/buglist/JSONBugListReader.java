/*
 * Parses a JSON bug list with Gson into a generic map and leaves structure checks to the shared
 * base reader.
 */
package com.belvodex.istf.utils.buglist;

import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Map;

public class JSONBugListReader extends YSONBugListReader {

    @Override    
    protected Map<String, Object> readData(FileInputStream fis) {
        return new Gson().fromJson(new InputStreamReader(fis), Map.class);
    }

}
