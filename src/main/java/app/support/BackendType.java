package app.support;

/**
 * The app's servers; getKey() is the key of each one's URL in ServiceUrlConfig's configuration.
 */
public enum BackendType {
    GATEWAY("gateway"),
    HAFAS("hafas"),
    RMV("rmv"),
    OPEN_API("openapi"),
    PREPAID("prepaid"),
    SPTS("spts"),
    INFOLIGHT("infolight"),
    REGISTER("register"),
    MOBILPIN("mobilpin"),
    ACCOUNT("account"),
    SEARCHTICKET("searchticket"),
    HAFASWEBAPP("hafaswebapp"),
    SURROUNDINGS("surroundings"),
    SCHIP_DOMAIN("schipdomain"),
    SMILES("smiles"),
    ETICKET_VPOS("eticketvpos"),
    TRIPPLANNER("tripplanner"),
    DBSERVICE("dbservice"),
    ONLINE_VDL_CHECK("onlineVdlCheck"),
    ONLINE_VDL_MIGRATE("onlineVdlMigrate");

    private final String key;

    BackendType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
