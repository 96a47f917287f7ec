/*
 * Runs a pass session through an ordered list of filters and stops at the first filter whose
 * doFilter returns false. If the session is still PROCESSING at that point, it is marked CANCELED;
 * otherwise the state the filter set is kept. The constructor fixes the default order, and
 * addPassFilter and removePassFilter change the list at run time. Two partial runners resume the
 * same list at or after a given filter. Three type lookups return the filters that callers can
 * pass as that resume point.
 */
package com.brasavo.carpark.pass.filter;

import com.brasavo.carpark.PassSession;

import java.util.Collections;
import java.util.Enumeration;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 默认的放行过滤器链，用户可以自定义
 *
 */
public class DefaultPassFilterChain implements PassFilterChain {

    //放行的核心就是会话被拦截器链中多个拦截器拦截预处理,如果所有拦截器都放行，则会话自然放行
    private CopyOnWriteArrayList<PassFilter> filterChain;

    /**
     * Order matters: a filter only sees sessions that every earlier filter let through, so moving
     * an entry changes which checks can stop a session before charging, saving and success run.
     */
    public DefaultPassFilterChain() {
        // Copy-on-write means each loop below iterates a snapshot, so adding or removing filters
        // from another thread never disturbs a run in progress.
        this.filterChain = new CopyOnWriteArrayList<>();
        filterChain.add(new MainHostPassFilter());//首先判断是否是主机或副机
        filterChain.add(new PassSessionCheckOldDialogFilter());//检查是否有已过期,但还没处理的会话
        filterChain.add(new YongchengPlateCheckFilter());  //永城场通道车牌校验
        filterChain.add(new WuhanPlateCheckFilter());  //武汉场通道车牌校验
        filterChain.add(new YiChangPlateCheckFilter());  //宜昌场通道车牌校验
        filterChain.add(new PassVisitPassTypeFilter());    //访客通道放行类型处理
        filterChain.add(new PassPermissionFilter());//权限校验
        filterChain.add(new PassEnterRecordNotFoundFilter());//未找到入场记录处理
        filterChain.add(new PassRepeatEnterFilter());//入场重复放行控制
        filterChain.add(new PassExpiredFilter());//过期过滤器
        filterChain.add(new PassParkingFullFilter());//车位满处理
        filterChain.add(new PassChargeFilter());
        filterChain.add(new PassNosensePayFilter());
        filterChain.add(new PassJudgeFilter());
        filterChain.add(new SavePassDataFilter());
        filterChain.add(new PassSuccessFilter());
    }

    @Override
    public void execute(PassSession session) throws Exception {
        //执行处理，在整个流程中，如果有某个环节，达到条件，将该会话终结
        for (PassFilter filter : filterChain) {
            // A false result ends the run. A filter that already moved the session out of
            // PROCESSING keeps that state.
            if (!filter.doFilter(session)) {
                if(session.getSessionState() == PassSession.SessionState.PROCESSING){
                    session.setSessionState(PassSession.SessionState.CANCELED);
                }
                break;
            }
        }
    }

    @Override
    public Enumeration<PassFilter> getPassFilters() {
        // The enumeration walks the list as it was when this was called.
        return Collections.enumeration(this.filterChain);
    }

    @Override
    public boolean removePassFilter(PassFilter filter) {
        // Removes the first element equal to filter and returns false when none matches.
        return this.filterChain.remove(filter);
    }

    @Override
    public void addPassFilter(PassFilter filter) {
        // New filters go to the end, after PassSuccessFilter.
        this.filterChain.add(filter);
    }

    @Override
    public void excecutePassFilterAndBehind(PassSession session, PassFilter filter) throws Exception {
        // The flag turns true at the first filter equal to the argument, and that filter runs too.
        // For example, passing the charge filter runs charge, nosense pay, judge, save and success
        // in order. If the argument is not in the list, nothing runs.
        boolean execute = false;
        for (PassFilter f : this.filterChain) {
            if (!execute) {
                if (f.equals(filter)) {
                    execute = true;
                }
            }
            if (execute) {
                if (!f.doFilter(session)) {
                    if(session.getSessionState() == PassSession.SessionState.PROCESSING){
                        session.setSessionState(PassSession.SessionState.CANCELED);
                    }
                    break;
                }
            }
        }
    }


    @Override
    public void excecuteBehindPassFilters(PassSession session, PassFilter filter) throws Exception {
        // Unlike excecutePassFilterAndBehind, the matched filter itself is skipped because the
        // else branch only runs after the flag is set. Passing the charge filter therefore starts
        // at the nosense pay filter.
        boolean execute = false;
        for (PassFilter f : this.filterChain) {
            if (!execute) {
                if (f.equals(filter)) {
                    execute = true;
                }
            }
            else {
                if (!f.doFilter(session)) {
                    if(session.getSessionState() == PassSession.SessionState.PROCESSING){
                        session.setSessionState(PassSession.SessionState.CANCELED);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public PassFilter getChargePassFilter() {
        for (PassFilter f : this.filterChain) {
            // Returns the first instance of the type, including subclasses, or null if it was
            // removed. A null passed to the resume methods matches nothing, so they run no filter.
            if (f instanceof PassChargeFilter) return f;
        }
        return null;
    }

    @Override
    public PassFilter getSuccessPassFilter() {
        for (PassFilter f : this.filterChain) {
            if (f instanceof PassSuccessFilter) return f;
        }
        return null;
    }

    @Override
    public PassFilter getSavePassDataFilter() {
        for (PassFilter f : this.filterChain) {
            if (f instanceof SavePassDataFilter) return f;
        }
        return null;
    }
}
