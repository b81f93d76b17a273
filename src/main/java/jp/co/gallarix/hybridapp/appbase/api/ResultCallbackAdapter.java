/*
 * Single callback class whose meaning depends on kind and on the type of target. Kind 1 holds an
 * ApiBridge and clears its ready state on a permission result. Other kinds holding a
 * RequestPermissionResultCallback forward permission results. Activity results go to an
 * ActivityResultCallback target, as created by ApiTask with kind 3.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.app.Activity;

import androidx.activity.result.ActivityResult;

import java.util.Map;

import jp.co.gallarix.hybridapp.appbase.ContentsFragment;

public final class ResultCallbackAdapter implements ApiBridge.CallbackResult, ContentsFragment.OnRequestPermissionsResultHandler, ContentsFragment.OnActivityResultHandler {

	public final int kind;

	public final Object target;

	public ResultCallbackAdapter(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public void onRequestPermissionsResult(Map result) {

		switch (kind) {

			case 1:
				final ApiBridge bridge = (ApiBridge) target;
				// For kind 1, target must be an ApiBridge, and the permission map itself is
				// ignored.
				bridge.setReady(false);
				break;

			default:
				final ApiExecutor.RequestPermissionResultCallback callback = (ApiExecutor.RequestPermissionResultCallback) target;
				// A null callback is allowed, and the result is then discarded.
				if (callback != null) callback.onResult(result);
				break;

		}

	}

	@Override
	public void onResult(Object value) {
		;
	}

	@Override
	public void onActivityResult(ActivityResult result) {

		final ApiExecutor.ActivityResultCallback callback = (ApiExecutor.ActivityResultCallback) target;
		// Only RESULT_OK delivers the returned Intent, which may be null. Every other result code,
		// including a user cancel, calls onCancel.
		if (result.getResultCode() == Activity.RESULT_OK) callback.onResult(result.getData());
		else callback.onCancel();

	}

}
