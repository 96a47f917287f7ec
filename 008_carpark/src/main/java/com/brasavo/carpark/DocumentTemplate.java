package com.brasavo.carpark;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

/**
 * 文档模板加工接口
 */
public interface DocumentTemplate {

    /**
     * 将一个模版和数据模型合并输出
     *
     * @param sTemplateName 模版名称
     * @param dataModel     数据模型
     * @throws IOException
     */
    StringBuffer createDocumentString(String sTemplateName,
                                      Map<?, ?> dataModel) throws IOException;

    /**
     * 将一个模版和数据模型合并输出
     *
     * @param sTemplateName 模版名称
     * @param sLocale       本地化
     * @param encode        原代码编码
     * @param dataModel     数据模型
     * @throws IOException
     */
    StringBuffer createDocumentString(String sTemplateName, Locale sLocale,
                                      String encode, Map<?, ?> dataModel) throws IOException;

    /**
     * 将一个文本模版和数据模型合并输出
     *
     * @param sTemplateName 模版名称
     * @param dataModel     数据模型
     * @throws IOException
     */
    StringBuffer createTextString(String sTemplateName, Map<?, ?> dataModel)
            throws IOException;

    /**
     * 将一个文本模版和数据模型合并输出(去除回车换行合并为一行)
     *
     * @param sTemplateName 模版名称
     * @param dataModel     数据模型
     * @throws IOException
     */
    StringBuffer createOneLineString(String sTemplateName, Map<?, ?> dataModel)
            throws IOException;
}
