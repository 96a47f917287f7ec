/*
 * Declares an ordered chain of PassFilter objects run against a PassSession. Callers can run the
 * whole chain or only part of it, starting at or just after a given filter. Three filters have
 * their own getters: charging, saving the pass record and handling a successful pass. Filters can
 * also be listed, added and removed.
 */
package com.brasavo.carpark.pass.filter;

import com.brasavo.carpark.PassSession;

import java.util.Enumeration;

public interface PassFilterChain {
	/**
	 * 执行车辆过滤器链
	 */
	public void execute(PassSession session) throws Exception;

	/**
	 * 执行指定过滤器及其之后的过滤器
	 */
	public void excecutePassFilterAndBehind(PassSession session, PassFilter passFilter) throws Exception;

	/**
	 * 在指定过滤器之后执行过滤器，不包括指定的过滤器
	 */
	public void excecuteBehindPassFilters(PassSession session, PassFilter passFilter) throws Exception;

	/**
	 * 返回收费过滤器
	 */
	public PassFilter getChargePassFilter();

	/**
	 * 返回保存通行记录的过滤器
	 */
	public PassFilter getSavePassDataFilter();

	/**
	 * 返回通行成功处理的过滤器
	 */
	public PassFilter getSuccessPassFilter();

	public Enumeration<PassFilter> getPassFilters();

	public boolean removePassFilter(PassFilter passFilter);

	public void addPassFilter(PassFilter passFilter);
}
