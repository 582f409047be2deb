package daldelia;

public class SyveFenFacade {
    public static SyveFenFacade getInstance() {
        return InstanceHolder.instance;
    }

    private void registerEvents() {
        SyveFenManager.getInstance().registerEvents();
    }

    /**
     * The manager's handler and policy flag are set up before any event registration.
     */
    public void start() {
        SyveFenManager.getInstance().start();
        this.registerEvents();
    }

    private static class InstanceHolder {
        private static final SyveFenFacade instance;

        static {
            instance = new SyveFenFacade();
        }
    }
}
