/*
 * Implemented as the ValueCallback for a readiness script. A true result makes the key the
 * bridge's active client and unblocks any deferred call.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.webkit.ValueCallback;

import java.util.ArrayList;
import java.util.Map;

// Once the page reports readiness, stores its function names under the key and drops executors of earlier keys of the same bridge.
public final class FunctionRegistrar implements ValueCallback<String> {

	public final ApiBridge bridge;
	public final String callFunction;
	public final String eventFunction;
	public final String errorFunction;
	public final String notifyFunction;
	public final String key;

	public FunctionRegistrar(ApiBridge bridge, String scheme, String callFunction, String eventFunction, String errorFunction, String notifyFunction, String key, String host, int port) {
		this.bridge = bridge;
		this.callFunction = callFunction;
		this.eventFunction = eventFunction;
		this.errorFunction = errorFunction;
		this.notifyFunction = notifyFunction;
		this.key = key;
	}

	@Override
	public void onReceiveValue(String value) {

		// Only "true", in any letter case, continues. "false", "null" or an empty result leave the
		// bridge unready.
		if (!Boolean.parseBoolean(value)) return;

		ApiBridge.FunctionNames names = new ApiBridge.FunctionNames(callFunction, eventFunction, errorFunction, notifyFunction);
		synchronized (bridge.functionNames) {
			bridge.functionNames.put(key, names);
		}
		bridge.clientKey = key;
		ApiManager.InstanceHolder.instance.ensureBucket(key);
		bridge.setReady(true);
		// A call that arrived before the page was ready is run now, after the bridge has been
		// marked ready. It is cleared afterwards so it runs once.
		if (bridge.hasPendingCall) {
			bridge.performCall(bridge.pendingCall);
			bridge.hasPendingCall = false;
			bridge.pendingCall = null;
		}

		synchronized (bridge.clientOwners) {
			// Matching keys are first copied into a separate list, because removing them while
			// iterating the entrySet would throw ConcurrentModificationException.
			ArrayList<String> staleKeys = new ArrayList<>();
			for (Map.Entry<String, String> entry : bridge.clientOwners.entrySet()) {
				if (bridge.bridgeId.equals(entry.getValue())) staleKeys.add(entry.getKey());
			}
			for (String staleKey : staleKeys) {
				ApiManager.InstanceHolder.instance.release(staleKey);
				bridge.clientOwners.remove(staleKey);
			}
			// Recording the new key with this bridge's id lets the next readiness report find it
			// and release its executors.
			bridge.clientOwners.put(key, bridge.bridgeId);
		}

	}

}
