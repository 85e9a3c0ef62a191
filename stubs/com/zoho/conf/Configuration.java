// Stand-in for the configuration library that TaskExecutor is built against: it reads key=value
// lines from the file that the system property conf.file names.
package com.zoho.conf;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Configuration
{
    /**
     * Returns the value of key in the configuration file, or null when the key is absent or no file is named.
     */
    public static String getString(String key) throws IOException
    {
        String file = System.getProperty("conf.file");
        if (file == null) {
            return null;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties.getProperty(key);
    }
}
