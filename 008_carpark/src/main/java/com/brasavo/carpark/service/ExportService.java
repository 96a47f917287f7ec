/*
 * Exports carpark records found by a query. Presence records go to an Excel OutputStream. Enter,
 * illegal, discount, exit, temporary and monthly payment, and invoice records are written as CSV
 * to a PrintWriter. Each export takes a SearchParam and a String condition map.
 */
package com.brasavo.carpark.service;

import com.brasavo.framework.dao.SearchParam;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Map;

public interface ExportService {

    /**
     * 导出在场车辆数据
     *
     * @param searchParam
     * @param conditionMap
     * @param outputStream
     * @throws Exception
     */
    void exportPresenceRecordExcel(SearchParam searchParam, Map<String, String> conditionMap, OutputStream outputStream) throws Exception;

    void exportEnterRecordCsv(SearchParam searchParam, Map<String, String> conditionMap, PrintWriter out) throws Exception;

    void exportIllegalRecordCsv(SearchParam searchParam, Map<String, String> conditionMap, PrintWriter out) throws Exception;

    void exportDiscountRecordCsv(SearchParam searchParam, Map<String, String> conditionMap, PrintWriter out) throws Exception;

    /**
     * Takes the same SearchParam, condition map and PrintWriter as the enter-record export.
     */
    void exportExitRecordCsv(SearchParam searchParam, Map<String, String> conditionMap, PrintWriter out) throws Exception;

    void exportTempPayRecordCsv(SearchParam searchParam, Map<String, String> conditionMap, PrintWriter out) throws Exception;

    void exportMonthPayRecordCsv(SearchParam searchParam, Map<String, String> conditionMap, PrintWriter out) throws Exception;

    void exportInvoiceRecordCsv(SearchParam searchParam, Map<String, String> conditionMap, PrintWriter out) throws Exception;

}
