/*
 * Used as the ValueCallback for scripts sent by ApiExecutor.callJs. It parses the WebView's JSON
 * result and forwards it only when it matches an expected type.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.webkit.ValueCallback;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;

public final class JsonResultCallback implements ValueCallback<String> {

	public final ApiBridge.CallbackResult callback;
	public final Class expectedType = Void.class;

	public JsonResultCallback(ResultCallbackAdapter callback) {
		this.callback = callback;
	}

	@Override
	public void onReceiveValue(String value) {

		final Object result = JSONUtilities.parseLiteral(value);
		// A null parse result is dropped. Any other value reaches the callback only if its class
		// is assignable to expectedType.
		if (result != null && expectedType.isAssignableFrom(result.getClass())) callback.onResult(result);

	}

}
