/*
 * The app's activity, which takes all of its behaviour unchanged from BaseActivity.
 */
package jp.co.obdania.app.obdania;

import jp.co.gallarix.hybridapp.appbase.BaseActivity;

public final class AppActivity extends BaseActivity {}
