/*
 * The tests record onAddOk as "ok" and onChoicer as "choicer".
 */
package self.krapp.krapi;

/**
 * Hears how the server answered an input.
 */
public interface KrApiInputListener {
    void onAddOk();

    void onChoicer();
}
