package daldelia;

public class SyveFenFacade {
    public static SyveFenFacade getInstance() {
        return InstanceHolder.instance;
    }

    private void registerEvents() {
        SyveFenManager.getInstance().registerEvents();
    }

    /**
     * The manager's handler and policy flag are set up before any event registration. The
     * prediction cache that feeds the auto-freeze pass starts with it.
     */
    public void start() {
        SyveFenManager.getInstance().start();
        this.registerEvents();
        AppPredictManager.getInstance().start();
    }

    private static class InstanceHolder {
        private static final SyveFenFacade instance;

        static {
            instance = new SyveFenFacade();
        }
    }
}
