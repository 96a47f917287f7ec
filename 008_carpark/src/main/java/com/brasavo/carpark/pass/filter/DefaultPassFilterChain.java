/*
 * Runs a PassSession through an ordered list of pass filters, each of which can let the session
 * continue or stop it. All three run methods walk the same list and share one stop rule: a filter
 * returning false ends the run, and a session still PROCESSING is then marked CANCELED. Two of
 * them start partway through the list, at or after a given filter, and three lookups find the
 * charge, save and success filters by type. The list is a CopyOnWriteArrayList, so filters added
 * or removed during a run do not affect the loop already in progress.
 */
package com.brasavo.carpark.pass.filter;

import com.brasavo.carpark.PassSession;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultPassFilterChain implements PassFilterChain {
	/**
	 * 通行过滤器集合
	 */
	private CopyOnWriteArrayList<PassFilter> filterChain;

	/**
	 * Order matters: the charge filter runs after the expiry and parking-full checks and before
	 * saving, and PassSuccessFilter runs last.
	 */
	public DefaultPassFilterChain() {
		filterChain = new CopyOnWriteArrayList<PassFilter>();
		filterChain.add(new MainHostPassFilter());
		filterChain.add(new PassSessionCheckOldDialogFilter());
		filterChain.add(new PassVisitPassTypeFilter());
		filterChain.add(new PassPermissionFilter());
		filterChain.add(new PassEnterRecordNotFoundFilter());
		filterChain.add(new PassRepeatEnterFilter());

		filterChain.add(new PassExpiredFilter());
		filterChain.add(new PassParkingFullFilter());
		filterChain.add(new PassChargeFilter());
		filterChain.add(new PassNosensePayFilter());
		filterChain.add(new PassJudgeFilter());
		filterChain.add(new SavePassDataFilter());

		filterChain.add(new PassSuccessFilter());
	}

	@Override
	public void execute(PassSession session) throws Exception {
		for (PassFilter passFilter : filterChain) {
			if (passFilter.doFilter(session))
				continue;
			// A filter that already set its own final state, such as CANCELED, keeps it; only a
			// session left PROCESSING is cancelled here.
			if (session.getSessionState() == PassSession.SessionState.PROCESSING) {
				session.setSessionState(PassSession.SessionState.CANCELED);
			}
			break;
		}
	}

	@Override
	public Enumeration<PassFilter> getPassFilters() {
		return Collections.enumeration(filterChain);
	}

	@Override
	public boolean removePassFilter(PassFilter passFilter) {
		return filterChain.remove(passFilter);
	}

	@Override
	public void addPassFilter(PassFilter passFilter) {
		// Appends at the end, so a new filter runs after PassSuccessFilter.
		filterChain.add(passFilter);
	}

	@Override
	public void excecutePassFilterAndBehind(PassSession session, PassFilter filter) throws Exception {
		boolean execute=false;
		for (PassFilter passFilter : filterChain) {
			// Starts at the first filter equal to the argument and includes it; if none matches,
			// no filter runs. For PassChargeFilter this runs charge, nosense pay, judge, save and
			// success.
			if(!execute && passFilter.equals(filter))
				execute=true;
			if(execute==false)
				continue;  
			if (passFilter.doFilter(session))
				continue;
			if (session.getSessionState() == PassSession.SessionState.PROCESSING) {
				session.setSessionState(PassSession.SessionState.CANCELED);
			}
			break;
		}
	}

	@Override
	public void excecuteBehindPassFilters(PassSession session, PassFilter filter) throws Exception {
		boolean execute=false;
		for (PassFilter passFilter : filterChain) {
			// Like the method above but skips the matching filter itself, so passing
			// PassChargeFilter starts at the nosense pay filter.
			if(execute==false){
				if(passFilter.equals(filter))
					execute=true;
				continue;  
			}
			if(passFilter.doFilter(session))
				continue;
			if (session.getSessionState() == PassSession.SessionState.PROCESSING) {
				session.setSessionState(PassSession.SessionState.CANCELED);
			}
			break;
		}
	}

	@Override
	public PassFilter getChargePassFilter() {
		// Returns the first instance found, or null once it has been removed from the chain.
		for (PassFilter passFilter : filterChain) {
			if(passFilter instanceof PassChargeFilter){
				return passFilter;
			}
		}
		return null;
	}

	@Override
	public PassFilter getSuccessPassFilter() {
		for (PassFilter passFilter : filterChain) {
			if(passFilter instanceof PassSuccessFilter){
				return passFilter;
			}
		}
		return null;
	}

	@Override
	public PassFilter getSavePassDataFilter() {
		for (PassFilter passFilter : filterChain) {
			if(passFilter instanceof SavePassDataFilter){
				return passFilter;
			}
		}
		return null;
	}



}
