/*
 * Describes one API class that pages can call: the executor class to build, its registered name
 * and optional lifecycle hooks. Hooks are set on the Builder's public fields and then copied by
 * build() into an immutable spec. ApiManager.register stores the spec by name, and
 * ApiManager.createExecutor later builds executorClass reflectively with its Context constructor.
 * The constructor always sets the resume and pause hooks to null.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import jp.co.gallarix.hybridapp.appbase.BaseActivity;
import jp.co.gallarix.hybridapp.appbase.BaseApplication;

public final class ApiClassSpec {

	/**
	 * The name and executor class are fixed when the Builder is created. Each hook is assigned
	 * directly to its field before build(), and any hook left unset is null in the spec.
	 */
	public static final class Builder {

		public final Class executorClass;
		public final String name;
		public OnApplicationCreate onApplicationCreate;
		public OnApplicationTerminate onApplicationTerminate;
		public OnActivityCreate onActivityCreate;

		public Builder(Class executorClass, String name) {
			this.name = name;
			this.executorClass = executorClass;
		}

		public final ApiClassSpec build() {
			return new ApiClassSpec(name, executorClass, onApplicationCreate, onApplicationTerminate, onActivityCreate);
		}

	}

	public interface OnActivityCreate {

		void onCreate(BaseActivity activity);

	}

	public interface OnActivityResume {

		void onResume();

	}

	public interface OnActivityPause {

		void onPause();

	}

	@FunctionalInterface
	public interface OnApplicationCreate {

		void onCreate(BaseApplication application);

	}

	@FunctionalInterface
	public interface OnApplicationTerminate {

		void onTerminate();

	}

	/**
	 * Must have a public constructor taking a Context. ApiManager.createExecutor calls it through
	 * getConstructor(Context.class) and casts the instance to ApiExecutor.
	 */
	public final Class executorClass;
	/**
	 * Key used by ApiManager.register, so registering a second spec with the same name replaces
	 * the first.
	 */
	public final String name;
	public final OnActivityCreate onActivityCreate;
	public final OnActivityPause onActivityPause;
	public final OnActivityResume onActivityResume;
	public final OnApplicationCreate onApplicationCreate;
	public final OnApplicationTerminate onApplicationTerminate;

	public ApiClassSpec(String name, Class executorClass, OnApplicationCreate onApplicationCreate, OnApplicationTerminate onApplicationTerminate, OnActivityCreate onActivityCreate) {
		this.name = name;
		this.executorClass = executorClass;
		this.onApplicationCreate = onApplicationCreate;
		this.onApplicationTerminate = onApplicationTerminate;
		this.onActivityCreate = onActivityCreate;
		onActivityResume = null;
		onActivityPause = null;
	}

}
