/*
 * Holds one input's request settings. availPods starts empty and is replaced as a whole by
 * setAvailPods, and KrApiSession makes one pod request for each entry.
 */
package self.krapp.krapi;

/**
 * What one input asks of the server: its base pod, the pods it shows and whether the server may
 * answer with a choice list or a redirect.
 */
public class KrApiConf {
    private String basePod;
    /**
     * It starts empty rather than null, so a session built before setAvailPods makes no pod
     * requests instead of failing.
     */
    private String[] availPods = new String[0];
    private boolean choicer;
    private boolean redirector;

    public KrApiConf(String basePod, boolean withChoicer, boolean withRedirector) {
        this.basePod = basePod;
        this.choicer = withChoicer;
        this.redirector = withRedirector;
    }

    /**
     * The copy shares conf's availPods array rather than cloning it: changing an element shows in
     * both, but a later setAvailPods on either one does not.
     */
    public KrApiConf(KrApiConf conf) {
        this(conf.basePod, conf.choicer, conf.redirector);
        this.availPods = conf.availPods;
    }

    public String getBasePod() {
        return basePod;
    }

    public void setBasePod(String basePod) {
        this.basePod = basePod;
    }

    public String[] getAvailPods() {
        return availPods;
    }

    public void setAvailPods(String[] availPods) {
        this.availPods = availPods;
    }

    public boolean withChoicer() {
        return choicer;
    }

    public boolean withRedirector() {
        return redirector;
    }
}
