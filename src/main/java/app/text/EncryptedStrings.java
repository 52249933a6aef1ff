package app.text;

/**
 * The protocol keys, routes, intent keys and event names used by the newer files. Each member
 * returns its plain value: nothing here is encoded and nothing is decoded. Sender and receiver
 * read the same member, and the server keys are those the older screens use.
 */
public final class EncryptedStrings {

    private EncryptedStrings() {
    }

    // MainActivity: intent extras, actions and analytics events
    public static String commandKey() { return "message"; }
    public static String disconnectMarkerId() { return "SERVER_DISCONNECT"; }
    public static String disconnectTitleKey() { return "Title"; }
    public static String disconnectMessageKey() { return "Message"; }
    public static String handledAction() { return "android.intent.action.MAIN"; }
    public static String showMessageAction() { return "net.syverio.app.action.SHOW_MESSAGE"; }
    public static String messageTitleKey() { return "Title"; }
    public static String messageBodyKey() { return "Message"; }
    public static String profileParam() { return "profile"; }
    public static String profileSelectedEvent() { return "profile_selected"; }
    public static String connectClickedEvent() { return "connect_clicked"; }
    public static String connectAutoEvent() { return "connect_auto"; }
    public static String disconnectClickedEvent() { return "disconnect_clicked"; }

    // OfferActivity extras (offerTypeKey is upper-cased by the sender)
    public static String offerTypeKey() { return "Action"; }
    public static String offerTitleKey() { return "Title"; }
    public static String offerDescriptionKey() { return "Description"; }
    public static String offerButtonKey() { return "ActionTitle"; }
    public static String offerHintKey() { return "ActionDesc"; }
    public static String offerRestoreKey() { return "DismissText"; }

    // server/sync
    public static String syncEndpoint() { return "server"; }
    public static String syncAction() { return "sync"; }
    public static String profilesKey() { return "serversdata"; }
    public static String profileIdKey() { return "SUUID"; }
    public static String profileValueKey() { return "PING"; }
    public static String premiumKey() { return "IsPremium"; }
    public static String premiumFlagKey() { return "ShowAsPremium"; }
    public static String serversKey() { return "ServersInfo"; }
    public static String serverIdKey() { return "ServerGuid"; }
    public static String disabledKey() { return "IsFull"; }
    public static String valueFactorKey() { return "ServerSpeed"; }

    // device/info
    public static String accountStatusAction() { return "device"; }
    public static String requestMode() { return "info"; }
    public static String premiumParamKey() { return "IsPremium"; }
    public static String versionNameParamKey() { return "AppVersion"; }
    public static String versionCodeParamKey() { return "AppVersionCode"; }

    // purchase/verify
    public static String verifyPurchaseEndpoint() { return "purchase"; }
    public static String verifyPurchaseRoute() { return "verify"; }
    public static String resultKey() { return "Result"; }
    public static String messageKey() { return "Message"; }
    public static String verifiedIndexKey() { return "Index"; }
    public static String verifiedCodeKey() { return "Code"; }
}
