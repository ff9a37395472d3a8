package app.iga2;

/**
 * One in-game ad asset: its type and size as requested, and the offer, files and click URLs that
 * its campaign brought.
 */
public class IgaAsset {
    public String igaType;
    public int width;
    public int height;
    public int igaContainerType;

    public String offerId = "";
    public String path = "";
    public String iconPath = "";
    public String clickUrl = "";
    public String primaryUrl = "";
    public String secondaryUrl = "";
    public String errorMessage = "";

    public static IgaAsset create(String igaType, int width, int height, int igaContainerType) {
        IgaAsset asset = new IgaAsset();
        asset.igaType = igaType;
        asset.width = width;
        asset.height = height;
        asset.igaContainerType = igaContainerType;
        return asset;
    }
}
