// Forge 1.20.1 stand-in, compile-only: the older Forge-era classes compile against it; nothing runs it.
package net.minecraftforge.eventbus.api;

public class Event {
    private Result result = Result.DEFAULT;
    private boolean canceled;

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Never throws here, unlike Forge for uncancelable events.
     */
    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public enum Result { DENY, DEFAULT, ALLOW }
}
