/*
 * Supplies XML configuration as a StringReader built from a given string value.
 */
package com.brasavo.framework.jdbc.datasource;

import java.io.IOException;
import java.io.StringReader;

public interface XmlConfigReader {
    /**
     * 获取XML配置的读取器
     */
	StringReader getReader(String val) throws IOException;
}
