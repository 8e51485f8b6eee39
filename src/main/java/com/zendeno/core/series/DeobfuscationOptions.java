/*
 * Value holder that pairs a MappingType with the mapping File it applies to; both fields are set
 * only in the constructor and are afterwards only read, through the getters and toString.
 */
package com.zendeno.core.series;

import com.zendeno.core.mapping.MappingType;

import java.io.File;

public class DeobfuscationOptions {
    private MappingType obfuscatorType;
    private File mappingFile;

    public DeobfuscationOptions(MappingType obfuscatorType, File mappingFile) {
        this.obfuscatorType = obfuscatorType;
        this.mappingFile = mappingFile;
    }

    public MappingType getObfuscatorType() {
        return obfuscatorType;
    }

    public File getMappingFile() {
        return mappingFile;
    }

    @Override
    public String toString() {
        // Renders both fields for logging; a null field shows as the text null through string
        // concatenation.
        return "DeobfuscationOptions{" +
                "obfuscatorType=" + obfuscatorType +
                ", mappingFile=" + mappingFile +
                '}';
    }
}
