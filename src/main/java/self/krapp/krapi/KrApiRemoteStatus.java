/*
 * The test server sends these as lower-case "status" strings, such as "ok".
 */
package self.krapp.krapi;

/**
 * The status of a server answer.
 */
public enum KrApiRemoteStatus {
    OK, ERROR, CHOICER, REDIRECTOR
}
