/*
 * Base class for native APIs that a WebView page calls through an ApiBridge. Subclasses register
 * named methods in methodSpecs. invokeMethod picks a variant by the argument type, runs it on the
 * executor's own thread pool and waits for it. When the call does not succeed, invokeMethod
 * reports error code 4 through the bridge. callJs, fireEvent and the reportError methods reach the
 * page through the weakly held bridge, so attach must run first. Until then, and after the bridge
 * is collected, they return without effect.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.geolocation.GeolocationMethod;

import org.json.JSONArray;
import org.json.JSONObject;

import u.g_2;

public abstract class ApiExecutor {

	@FunctionalInterface
	public interface ArrayArgsMethod {

		boolean invoke(JSONArray args);

	}

	public interface ActivityResultCallback {

		void onResult(Intent intent);

		void onStart();

		void onCancel();

	}

	public interface CallbackResult<T> extends ApiBridge.CallbackResult<T> {

	}

	public interface RequestPermissionResultCallback {

		void onResult(Map result);

	}

	@FunctionalInterface
	public interface NoArgMethod {

		void invoke(String callbackName);

	}

	@FunctionalInterface
	public interface ObjectArgsMethod {

		void invoke(String callbackName, JSONObject args);

	}

	/**
	 * Holds one registered method. invokeMethod uses whichever of the three slots matches the
	 * runtime type of the call's arguments. permissions is non-null only when
	 * registerGeolocationMethod supplied it.
	 */
	public static class MethodSpec {

		public final NoArgMethod noArgMethod;
		public final ObjectArgsMethod objectArgsMethod;
		public final ArrayArgsMethod arrayArgsMethod;

		public final String[] permissions;

		public MethodSpec(NoArgMethod noArgMethod, ObjectArgsMethod objectArgsMethod, String[] permissions) {
			this.noArgMethod = noArgMethod;
			this.objectArgsMethod = objectArgsMethod;
			arrayArgsMethod = null;
			this.permissions = permissions;
		}

	}

	/**
	 * hasAnyPermission casts this to Activity, so an executor whose methods check permissions must
	 * be built with an Activity context.
	 */
	public final Context context;
	public final ExecutorService executorService;
	/**
	 * Each register method also locks the map explicitly. Registering a name again replaces its
	 * previous spec.
	 */
	public final Map<String, MethodSpec> methodSpecs = Collections.synchronizedMap(new HashMap<String, MethodSpec>());

	/**
	 * Held weakly so an executor does not keep its bridge or WebView alive. It is null until
	 * attach runs.
	 */
	public WeakReference<ApiBridge> bridgeRef;
	public String executorName;

	public ApiExecutor(Context context) {
		this.context = context;
		executorService = Executors.newCachedThreadPool();
	}

	/**
	 * Calls the page's call function, whose name the bridge stored for its current client key. The
	 * page receives the client key, this executor's name, the event name and then each argument
	 * converted by JSONUtilities.toJsonString. The call is dropped if there is no bridge, no
	 * client key or no stored function names.
	 */
	public final void callJs(String eventName, Object... args) {

		Reference<ApiBridge> bridgeRef = this.bridgeRef;
		if (bridgeRef == null) return;

		ApiBridge bridge = bridgeRef.get();
		if (bridge == null) return;

		ResultCallbackAdapter resultCallback = new ResultCallbackAdapter(0, eventName);

		String key = bridge.clientKey;
		if (key == null) return;

		ApiBridge.FunctionNames names = bridge.functionNames.get(key);
		if (names == null) return;

		// For example, with callFunction "cb", client key "k1", executor "geo", event "ready" and
		// no args, the finished script is window['cb'] && window['cb']('k1', 'geo', 'ready'); and
		// the guard skips the call when the page never defined cb.
		StringBuilder script = new StringBuilder(String.format("window['%1$s'] && window['%1$s']('%2$s', '%3$s', '%4$s'", names.callFunction, bridge.clientKey, executorName, eventName));
		for (Object arg : args) script.append(String.format(", %s", JSONUtilities.toJsonString(arg)));
		script.append(");");

		// The script's return value is parsed by JsonResultCallback and passed on to a kind-0
		// ResultCallbackAdapter that carries the event name.
		bridge.evaluateScript(script.toString(), new JsonResultCallback(resultCallback));

	}

	public final WebView getWebView() {
		ApiBridge bridge = bridgeRef.get();
		return bridge != null ? bridge.webView : null;
	}

	/**
	 * Builds the same script shape as callJs, but it calls the page's event function and ignores
	 * the script's result.
	 */
	public final void fireEvent(String callbackName, Object... args) {

		Reference<ApiBridge> bridgeRef = this.bridgeRef;
		if (bridgeRef == null) return;

		ApiBridge bridge = bridgeRef.get();
		if (bridge == null) return;

		String key = bridge.clientKey;
		if (key == null) return;

		ApiBridge.FunctionNames names = bridge.functionNames.get(key);
		if (names == null) return;

		StringBuilder script = new StringBuilder(String.format("window['%1$s'] && window['%1$s']('%2$s', '%3$s', '%4$s'", names.eventFunction, bridge.clientKey, executorName, callbackName));
		for (Object arg : args) script.append(String.format(", %s", JSONUtilities.toJsonString(arg)));
		script.append(");");

		bridge.evaluateScript(script.toString(), null);

	}

	/**
	 * Returns true if at least one permission passes g_2.c. Every permission is evaluated because
	 * |= does not short-circuit, and an empty array yields false.
	 */
	public final boolean hasAnyPermission(String[] permissions) {

		Activity activity = (Activity) context;
		boolean result = false;

		for (String permission : permissions) result |= g_2.c(activity, permission);

		return result;

	}

	/**
	 * Checks whether the app's manifest declares the permission, not whether it is granted. A
	 * missing package or an empty permission list gives false.
	 */
	public final boolean hasRequestedPermission(String permission) {

		try {

			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);

			if (info == null || info.requestedPermissions == null) return false;

			for (String requestedPermission : info.requestedPermissions) {
				if (requestedPermission.equals(permission)) return true;
			}

		} catch (PackageManager.NameNotFoundException ex) {
			;
		}

		return false;

	}

	/**
	 * Runs the method registered under methodName on executorService and blocks the caller until
	 * it finishes. Object and no-arg variants count as success once they return without throwing.
	 * The array variant reports success through its own boolean result.
	 */
	public final void invokeMethod(String methodName, final String callbackName, Object args) {

		Callable<Boolean> method = null;

		MethodSpec spec = methodSpecs.get(methodName);
		if (spec != null) {

			// The variant is chosen by the runtime type of args. A JSONArray sent to a method
			// registered only with registerObjectArgsMethod finds no matching slot, leaves method
			// null and ends in error 4.
			if (args instanceof JSONObject) {
				if (spec.objectArgsMethod != null) {
					final ObjectArgsMethod objectArgsMethod = spec.objectArgsMethod;
					final JSONObject objectArgs = (JSONObject) args;
					method = new Callable<Boolean>() {

						@Override
						public Boolean call() {
							objectArgsMethod.invoke(callbackName, objectArgs);
							return true;
						}

					};
				}
			} else if (args instanceof JSONArray) {
				if (spec.arrayArgsMethod != null) {
					final ArrayArgsMethod arrayArgsMethod = spec.arrayArgsMethod;
					final JSONArray arrayArgs = (JSONArray) args;
					method = new Callable<Boolean>() {

						@Override
						public Boolean call() {
							return arrayArgsMethod.invoke(arrayArgs);
						}

					};
				}
			} else if (spec.noArgMethod != null) {
				final NoArgMethod noArgMethod = spec.noArgMethod;
				method = new Callable<Boolean>() {

					@Override
					public Boolean call() {
						noArgMethod.invoke(callbackName);
						return true;
					}

				};
			}

		}

		boolean result = false;

		if (method != null) {
			try {
				// An exception thrown inside the method arrives here as ExecutionException and
				// leaves result false. After shutdown, submit throws RejectedExecutionException,
				// so calls made then also end in error 4.
				result = executorService.submit(method).get();
			} catch (InterruptedException | ExecutionException | RejectedExecutionException ex) {
				;
			}
		}

		// Error 4 covers four cases: an unknown method name, no variant for the argument type, a
		// failed or rejected task, and an array method that returned false.
		if (!result) {

			Reference<ApiBridge> bridgeRef = this.bridgeRef;
			if (bridgeRef == null) return;

			ApiBridge bridge = bridgeRef.get();
			if (bridge == null) return;

			bridge.sendError(this, callbackName, new ApiError(4, null));

		}

	}

	public final void registerNoArgMethod(String methodName, NoArgMethod noArgMethod) {
		synchronized (methodSpecs) {
			methodSpecs.put(methodName, new MethodSpec(noArgMethod, null, null));
		}
	}

	public final void registerObjectArgsMethod(String methodName, ObjectArgsMethod objectArgsMethod) {
		synchronized (methodSpecs) {
			methodSpecs.put(methodName, new MethodSpec(null, objectArgsMethod, null));
		}
	}

	/**
	 * The geolocation method is stored in the object-args slot, so it is invoked with a callback
	 * name and a JSONObject. Its permissions are the only ones recorded, which
	 * getRequiredPermissions returns.
	 */
	public final void registerGeolocationMethod(String methodName, GeolocationMethod geoArgsMethod, String[] permissions) {
		synchronized (methodSpecs) {
			methodSpecs.put(methodName, new MethodSpec(null, geoArgsMethod, permissions));
		}
	}

	/**
	 * Replaces any earlier bridge reference. executorName becomes the second identifier in every
	 * script this executor sends to the page.
	 */
	public final void attach(ApiBridge bridge, String executorName) {
		bridgeRef = new WeakReference<>(bridge);
		this.executorName = executorName;
	}

	/**
	 * onRelease runs before the pool stops accepting new tasks.
	 */
	public void shutdown() {
		onRelease();
		executorService.shutdown();
	}

	/**
	 * Returns null for unknown methods and for methods registered without permissions.
	 */
	public final String[] getRequiredPermissions(String methodName) {
		MethodSpec spec = methodSpecs.get(methodName);
		return spec != null ? spec.permissions : null;
	}

	public void onStart() {

	}

	public void onResume() {

	}

	public void onPause() {

	}

	public void onStop() {

	}

	public void onDestroy() {

	}

	/**
	 * Called when the bridge key this executor was created under is released.
	 */
	public void onRelease() {

	}

	/**
	 * If the executor is not attached or its bridge has been collected, the error is dropped
	 * silently.
	 */
	public final void reportError(String callbackName, ApiError error) {

		Reference<ApiBridge> bridgeRef = this.bridgeRef;
		if (bridgeRef == null) return;

		ApiBridge bridge = bridgeRef.get();
		if (bridge == null) return;

		bridge.sendError(this, callbackName, error);

	}

	public final void reportErrorCode(int errorCode, String callbackName) {

		reportError(callbackName, new ApiError(errorCode, null));

	}

}
