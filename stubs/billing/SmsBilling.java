/*
 * Stand-in for the SMS billing service that the game's purchase prompts ask (see README). The
 * real service loads the charge points of a resource group, sends a premium SMS for one of them
 * and reports whether it was paid. This one sends nothing and always answers unpaid.
 */
package billing;

public class SmsBilling {
    /** The group whose charge points were loaded last. */
    protected String group;

    public void load(String group) {
        this.group = group;
    }

    /**
     * Asks for purchase id of the loaded group; never paid here.
     */
    public boolean pay(int id) {
        return false;
    }
}
