/*
 * KrApiChoicer calls this only after both the key and every choice were parsed without error.
 */
package self.krapp.krapi;

/**
 * Hears that a KrApiChoicer has its choices.
 */
public interface KrApiChoicerListener {
    void onComplete();
}
