/*
 * Single-method callback interface whose implementers receive onAdLoaded with no arguments.
 */
package gr.teltetec.noted.core.helper;

public interface AdLoadWatcher {

    void onAdLoaded();
}
