/*
 * Writes each data group to its own pretty-printed JSON file named after the group inside the
 * target directory, using one Gson instance per writer.
 */
package com.belvodex.istf.data.impl;

import com.belvodex.istf.data.DataFormat;
import com.belvodex.istf.data.DataWriter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

/**
 * JSON data writer implementation
 */
public class JSONDataWriter extends DataWriter {
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    public JSONDataWriter(String dir) {
        this(dir, false);
    }

    public JSONDataWriter(String dir, boolean farrs) {
        super(dir, farrs);
    }

    @Override
    protected void writeGroup(String groupName, Map<String, Object> group) throws IOException {
        // The file name is the group name plus the JSON extension, and FileWriter replaces any
        // existing file of that name.
        FileWriter fw = new FileWriter(new File(targetPath, groupName + "." + DataFormat.JSON.getExtension()));
        gson.toJson(group, fw);
        fw.close();
    }
}
