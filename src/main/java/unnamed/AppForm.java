/*
 * Declares a final mode type that adds nothing to EventAdapter.
 */
package unnamed;

public final class AppForm extends EventAdapter {
}
