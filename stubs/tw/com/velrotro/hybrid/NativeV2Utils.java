/*
 * Stand-in for the hybrid bridge library (tw.com.velrotro.hybrid), which no registry serves:
 * the game and category names that the v2 native://app commands take.
 */
package tw.com.velrotro.hybrid;

public class NativeV2Utils {

    public enum EGames {
        JDB, JG, ISB
    }

    public enum ECategory {
        SLOT, FISH, CASINO
    }
}
