package jp.co.gallarix.hybridapp.appbase.api;

import android.content.Intent;
import android.webkit.ValueCallback;

/**
 * What kind selects: 0 evaluates a script on a bridge's WebView, and any other value launches an
 * activity for result. target, payload and extra must have the types that kind casts them to.
 */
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
				ApiBridge bridge0 = (ApiBridge) target;
				String script = (String) payload;
				ValueCallback<String> callback = (ValueCallback<String>) extra;
				// When the bridge is inactive, the script is skipped and the callback is never
				// called.
				if (bridge0.active) bridge0.webView.evaluateJavascript(script, callback);
				break;

			default:
				ApiExecutor executor1 = (ApiExecutor) target;
				Intent intent1 = (Intent) payload;
				ApiExecutor.ActivityResultCallback contentCallback1 = (ApiExecutor.ActivityResultCallback) extra;
				// The executor must be attached, or bridgeRef is null here.
				ApiBridge bridge1 = executor1.bridgeRef.get();
				if (bridge1 != null) {
					ResultCallbackAdapter adapter = new ResultCallbackAdapter(3, contentCallback1);
					bridge1.fragment.launchForResult(intent1, adapter);
					// onStart follows the launch request and is skipped entirely if the bridge was
					// collected.
					contentCallback1.onStart();
				}
				break;

		}

	}

}
