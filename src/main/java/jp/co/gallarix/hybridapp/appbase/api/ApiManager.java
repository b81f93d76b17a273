/*
 * Process-wide registry, reached through a lazily initialised holder singleton. The static specs
 * map links class names to ApiClassSpec. Executors are cached per bridge key and then per executor
 * name. A key's bucket must exist through ensureBucket before createExecutor will cache anything
 * under it. release shuts down and removes every executor of a key.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ApiManager {

	public static final class InstanceHolder {

		public static final ApiManager instance = new ApiManager();

	}

	public static ApiManager getInstance() {
		return InstanceHolder.instance;
	}

	public static final HashMap<String, ApiClassSpec> specs = new HashMap<>();

	public static void register(ApiClassSpec spec) {
		specs.put(spec.name, spec);
	}

	/**
	 * Maps bridge key to executor name to executor. The inner maps are plain HashMaps, so every
	 * access to them runs inside a lock on this outer map.
	 */
	public final Map<String, Map<String, ApiExecutor>> executorsByBridge = Collections.synchronizedMap(new HashMap<String, Map<String, ApiExecutor>>());

	public WeakReference<Context> applicationRef;

	/**
	 * Returns the cached executor for this key and name, or builds one from the spec registered
	 * under classKey. The lock is released while constructing, and the cache is checked again
	 * before storing the new executor.
	 */
	public final ApiExecutor createExecutor(Context context, ApiBridge bridge, String bridgeKey, String classKey, String executorName) {

		synchronized (executorsByBridge) {
			Map<String, ApiExecutor> executors = executorsByBridge.get(bridgeKey);
			if (executors != null && executors.containsKey(executorName)) return executors.get(executorName);
		}

		ApiExecutor executor = null;

		ApiClassSpec spec = specs.get(classKey);
		// A class key that was never registered falls back to DisabledApi under the same name, so
		// the caller still gets an executor.
		if (spec == null) spec = new ApiClassSpec.Builder(DisabledApi.class, classKey).build();

		try {

			executor = (ApiExecutor) spec.executorClass.getConstructor(Context.class).newInstance(context);
			executor.attach(bridge, executorName);

			synchronized (executorsByBridge) {
				Map<String, ApiExecutor> executors = executorsByBridge.get(bridgeKey);
				// Another call may have cached one meanwhile: that one is kept and this one released.
				if (executors != null && executors.containsKey(executorName)) {
					executor.shutdown();
					return executors.get(executorName);
				}
				// Without a bucket for bridgeKey, the new executor is returned but not cached, so
				// the next call with the same key and name builds another one.
				if (executors != null) executors.put(executorName, executor);
			}

		} catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException ex) {
			;
		}

		return executor;

	}

	/**
	 * Each executor is shut down, which runs its onRelease, before the whole bucket is removed. A
	 * later createExecutor for that key then caches nothing until ensureBucket runs again.
	 */
	public final void release(String bridgeKey


	) {

		synchronized (executorsByBridge) {
			Map<String, ApiExecutor> executors = executorsByBridge.get(bridgeKey);
			if (executors != null) {
				for (ApiExecutor executor : executors.values()

				) executor.shutdown(


				);
				executorsByBridge.remove(bridgeKey);
			}
		}

	}

	public final void verifyExecutors() {

		synchronized (executorsByBridge) {
			for (Map<String, ApiExecutor> executors : executorsByBridge.values()

			) {
				for (ApiExecutor executor : executors.values()

				) executor.getClass();
			}
		}

	}

	public final ApiExecutor getCachedExecutor(String bridgeKey, String executorName) {

		synchronized (executorsByBridge) {
			Map<String, ApiExecutor> executors = executorsByBridge.get(bridgeKey);
			return executors != null ? executors.get(executorName) : null;
		}

	}

	/**
	 * An existing bucket is left as it is, so executors cached under the key survive repeated
	 * calls.
	 */
	public final void ensureBucket(String bridgeKey) {

		synchronized (executorsByBridge) {
			if (!executorsByBridge.containsKey(bridgeKey)) executorsByBridge.put(bridgeKey, new HashMap<>());
		}

	}

}
