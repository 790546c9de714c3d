// Stand-in for the VoIP operator's subscriber store, shared by the stand-in servers.
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The stand-in operator's subscriber table, shared by its SIP and HTTP parts. */
public final class Accounts {
    public static final class Account {
        public final String user;
        public volatile String password;
        public volatile double balance;

        Account(String user, String password, double balance) {
            this.user = user;
            this.password = password;
            this.balance = balance;
        }
    }

    private static final Map<String, Account> accounts = new ConcurrentHashMap<>();

    /** Opcodes the OPCODE fetch knows; any other is answered 404. The HTTP fetch answers one mapped to false without its data. */
    public static final Map<String, Boolean> opcodes = new ConcurrentHashMap<>();

    static {
        put("1001", "secret", 25.0);
        put("1002", "secret", 5.0);
        opcodes.put("31050971", true);
    }

    public static Account put(String user, String password, double balance) {
        Account account = new Account(user, password, balance);
        accounts.put(user, account);
        return account;
    }

    public static Account get(String user) {
        return user == null ? null : accounts.get(user);
    }

    /** The account when the password matches, else null. */
    public static Account check(String user, String password) {
        Account account = get(user);
        return account != null && account.password.equals(password) ? account : null;
    }
}
