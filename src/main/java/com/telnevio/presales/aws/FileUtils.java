/*
 * Base class for the YAML and inventory writers: checkFile removes any existing file at the path
 * and creates an empty one before writing.
 */
package com.telnevio.presales.aws;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;

public class FileUtils {

    private final Logger logger = BonitaAws.logger;

    protected void checkFile(File file) throws IOException {
        if (file.exists()) {
            file.delete();
        }
        logger.info("Writing yaml file [{}] ", file.getAbsolutePath());
        file.createNewFile();
    }


}
