// Stand-in for FTB Chunks' API entry: serves the claim manager once the server has set it.
package dev.ftb.mods.ftbchunks.api;

public final class FTBChunksAPI {
    private static final FTBChunksAPI API = new FTBChunksAPI();
    private ClaimedChunkManager manager;

    public static FTBChunksAPI api() {
        return API;
    }

    public boolean isManagerLoaded() {
        return manager != null;
    }

    public ClaimedChunkManager getManager() {
        return manager;
    }

    public void setManager(ClaimedChunkManager manager) {
        this.manager = manager;
    }
}
