/*
 * Callable that runs one registered ApiExecutor method, chosen by kind. It returns the same
 * success flag that invokeMethod expects from its own tasks.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MethodCallTask implements Callable {

	public final int kind;

	public final ApiExecutor.MethodSpec spec;
	public final String methodName;
	public final Object args;

	public MethodCallTask(ApiExecutor.MethodSpec spec, String methodName, Object args, int kind) {
		this.kind = kind;
		this.spec = spec;
		this.methodName = methodName;
		this.args = args;
	}

	@Override
	public final Object call() {

		switch (kind) {

			case 0: {
				// The methodName field is passed as the object method's first argument, the
				// callback name. Returning true means the method finished without throwing.
				spec.objectArgsMethod.invoke(methodName, (JSONObject) args);
				return true;
			}

			default: {
				return spec.arrayArgsMethod.invoke((JSONArray) args);
			}

		}

	}

}
