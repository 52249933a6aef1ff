/*
 * Maps server tiers to the lowercase identifiers used for them in text form.
 */
package net.syverio.app.data;

/**
 * Enum values
 */
public class Enums {
    public enum ServerType {
        Free("free"),
        Premium("premium");

        private String mIdentifier;

        ServerType(String identifier) {
            mIdentifier = identifier;
        }

        public String getIdentifier() {
            return mIdentifier;
        }

        /**
         * The lookup is case-sensitive: "premium" gives Premium, but "Premium" or any unknown text
         * falls back to Free. A null identifier throws NullPointerException.
         */
        public static ServerType fromIdentifier(String identifier) {
            for (ServerType type : values()) {
                if (identifier.equals(type.getIdentifier())) {
                    return type;
                }
            }
            return Free;
        }
    }
}
