package stubs;

import java.io.File;

/**
 * The stand-in servers answering every account as paid, and a change made on another device.
 * Test code only.
 */
public class PaidServers extends KochbuchServers {
    public PaidServers(File dataDir) {
        super(dataDir);
    }

    @Override
    protected boolean isPaid(Account account) {
        return true;
    }

    /** Another device pushes a new value of one recipe field, or leaves it out (null), giving a new account version. */
    public synchronized void changeRecipe(String name, String attribute, String value) {
        for (Account account : accounts.values())
            for (Entry recipe : account.recipes.values())
                if (name.equals(recipe.attributes.get("name"))) {
                    account.version++;
                    recipe.version = account.version;
                    if (attribute.equals("zutaten"))
                        recipe.ingredients = value;
                    else if (value == null)
                        recipe.attributes.remove(attribute);
                    else
                        recipe.attributes.put(attribute, value);
                    recipe.history.add(recipe.copy());
                }
    }

    /** The server ends every session, as when they time out. */
    public static void forgetSessions(KochbuchServers servers) {
        synchronized (servers) {
            servers.sessions.clear();
        }
    }

    /** Whether the account holds a picture file of that name. */
    public synchronized boolean hasPicture(String name) {
        for (Account account : accounts.values())
            if (account.pictures.containsKey(name) && account.pictures.get(name).data != null)
                return true;
        return false;
    }
}
