/*
 * Serializes objects to YAML with a Jackson ObjectMapper built on YAMLFactory, either into a file
 * or into a string.
 */
package com.telnevio.presales.aws;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YamlHelper extends FileUtils {

    private final ObjectMapper om;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    public YamlHelper() {
        om = new ObjectMapper(new YAMLFactory());
    }

    /**
     * checkFile runs first, so an existing file is replaced rather than appended to; Jackson
     * writes the object's bean getters, such as those of the SDK Instance.
     */
    public void toYaml(File file, Object object) throws IOException {
        checkFile(file);
        om.writeValue(file, object);
    }

    public String toYamlString(Object object) throws IOException {
        return om.writeValueAsString(object);
    }

}
