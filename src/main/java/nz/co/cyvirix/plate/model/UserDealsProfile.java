package nz.co.cyvirix.plate.model;

/**
 * The signed-in user's deal allowance: how many deals they can still claim today.
 */
public class UserDealsProfile {
    private int claims;

    public int getClaims() {
        return claims;
    }
}
