/*
 * Lets a fragment hand a settings menu selection to its host.
 */
package com.peltatro.anpr.view;

public interface IOptionsMenuListenerGeneral {

    public abstract void onOptionMenuSelectedSettings();
}
