// Stand-in for droidQuery's Function (no registry serves droidQuery): a callback, with the $ of
// the request's context and the call's arguments.
package self.philbrown.droidQuery;

public interface Function {
    void invoke($ droidQuery, Object... params);
}
