/*
 * Groups language factories by application name and creates a manager on first use. start opens a
 * tracker on active bundles: each bundle with the header gets one instance per listed class,
 * registered here and kept as that bundle's list, and when the bundle stops being active that list
 * is removed again.
 */
package com.evrovex.framework.language;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.util.tracker.BundleTracker;

/**
 * 各应用的语言包管理器（按应用名）。启动后收集已启动的语言包bundle：bundle的清单头
 * {@value #FACTORY_HEADER} 列出其工厂类（逗号分隔），每个类以该bundle的BundleContext构造；
 * bundle停止时移除它的工厂。
 */
public class LanauageService {

	public static final String FACTORY_HEADER = "Lanauage-Factory";

	private final Map<String, LanauageFactoryManager> managers = new ConcurrentHashMap<String, LanauageFactoryManager>();

	private BundleTracker<List<LanauageFactory>> tracker;

	/**
	 * @return 应用名到 {@link LanauageFactoryManager} 的映射
	 */
	public Map<String, LanauageFactoryManager> getLanauageFactoryManagers() {
		return managers;
	}

	public void addLanauageFactory(LanauageFactory factory) {
		// Managers stay in the map after their last factory is removed.
		LanauageFactoryManager m = managers.computeIfAbsent(factory.getName(), LanauageFactoryManager::new);
		m.addLanauageFactory(factory);
	}

	public void removeLanauageFactory(LanauageFactory factory) {
		LanauageFactoryManager m = managers.get(factory.getName());
		if (m != null) {
			m.removeLanauageFactory(factory);
		}
	}

	public void start(BundleContext context) {
		tracker = new BundleTracker<List<LanauageFactory>>(context, Bundle.ACTIVE, null) {
			@Override
			public List<LanauageFactory> addingBundle(Bundle bundle, BundleEvent event) {
				String header = bundle.getHeaders().get(FACTORY_HEADER);
				if (header == null) {
					// Returning null leaves the bundle untracked, so removedBundle never receives
					// a null list.
					return null;
				}
				List<LanauageFactory> list = new ArrayList<LanauageFactory>();
				for (String className : header.split(",")) {
					try {
						// Each class needs a public constructor taking a BundleContext, and gets
						// the language bundle's own context, so AbstractLanauageFactory reads its
						// files from that bundle.
						LanauageFactory f = (LanauageFactory) bundle.loadClass(className.trim())
								.getConstructor(BundleContext.class).newInstance(bundle.getBundleContext());
						addLanauageFactory(f);
						list.add(f);
					} catch (Exception e) {
						// Any failure stops processing of the remaining names and throws out of
						// addingBundle.
						throw new RuntimeException("language factory " + className + ": " + e.getMessage(), e);
					}
				}
				return list;
			}

			@Override
			public void removedBundle(Bundle bundle, BundleEvent event, List<LanauageFactory> list) {
				for (LanauageFactory f : list) {
					removeLanauageFactory(f);
				}
			}
		};
		tracker.open();
	}

	/**
	 * Can be called repeatedly; each start creates a fresh tracker.
	 */
	public void stop() {
		if (tracker != null) {
			tracker.close();
			tracker = null;
		}
	}
}
