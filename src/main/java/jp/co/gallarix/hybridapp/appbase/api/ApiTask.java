/*
 * Runnable with two behaviours, selected by kind. Kind 0 evaluates a script in the bridge's
 * WebView. Any other kind launches an Intent through the bridge's fragment and routes the activity
 * result to the executor's ActivityResultCallback.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.content.Intent;
import android.webkit.ValueCallback;

public final class ApiTask implements Runnable {

	public final int kind;

	public final Object target;
	public final Object payload;
	public final Object extra;

	public ApiTask(Object target, Object payload, Object extra, int kind) {
		this.kind = kind;
		this.target = target;
		this.payload = payload;
		this.extra = extra;
	}

	@Override
	public final void run() {

		switch (kind) {

			case 0:
				ApiBridge bridge = (ApiBridge) target;
				String script = (String) payload;
				ValueCallback<String> callback = (ValueCallback<String>) extra;
				// The script is skipped when the bridge is no longer active, and the callback is
				// then never called.
				if (bridge.active) bridge.webView.evaluateJavascript(script, callback);
				break;

			default:
				ApiExecutor executor = (ApiExecutor) target;
				Intent intent = (Intent) payload;
				ApiExecutor.ActivityResultCallback resultCallback = (ApiExecutor.ActivityResultCallback) extra;
				ApiBridge attachedBridge = executor.bridgeRef.get();
				if (attachedBridge != null) {
					// The callback's onStart fires only after the launch has been requested. If
					// the executor's bridge has been collected, neither the launch nor onStart
					// happens.
					attachedBridge.fragment.launchForResult(intent, new ResultCallbackAdapter(3, resultCallback));
					resultCallback.onStart();
				}
				break;

		}

	}

}
