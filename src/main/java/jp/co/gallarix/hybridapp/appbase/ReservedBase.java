/*
 * An empty abstract class that declares no fields or methods.
 */
package jp.co.gallarix.hybridapp.appbase;

public abstract class ReservedBase {}
