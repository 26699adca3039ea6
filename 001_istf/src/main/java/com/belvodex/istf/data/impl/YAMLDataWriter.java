/*
 * Writes each named data group to its own YAML file in the writer's target directory. One
 * snakeyaml Dump, built in the constructor with block style, serializes every group that the base
 * DataWriter hands to writeGroup.
 */
package com.belvodex.istf.data.impl;

import com.belvodex.istf.data.DataFormat;
import com.belvodex.istf.data.DataWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snakeyaml.engine.v2.api.Dump;
import org.snakeyaml.engine.v2.api.DumpSettings;
import org.snakeyaml.engine.v2.common.FlowStyle;

public class YAMLDataWriter extends DataWriter {

    private final Dump dump;
    protected final static Logger LOG = LoggerFactory.getLogger(YAMLDataWriter.class);

    public YAMLDataWriter(String targetPath) {
        this(targetPath, false);
    }

    public YAMLDataWriter(String targetPath, boolean farrs) {
        super(targetPath, farrs);
        // Block style writes nested maps and lists as indented lines instead of inline braces and
        // brackets.
        DumpSettings settings = DumpSettings.builder().setDefaultFlowStyle(FlowStyle.BLOCK).build();
        dump = new Dump(settings);
    }

    @Override
    protected void writeGroup(String name, Map<String, Object> group) throws IOException {
        // The file name is the group name plus the YAML extension from DataFormat, so a group
        // named users becomes users plus that extension; FileWriter replaces any existing file of
        // that name.
        File file = new File(targetPath, name + "." + DataFormat.YAML.getExtension());
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            writer.write(dump.dumpToString(group));
        }
    }
}
