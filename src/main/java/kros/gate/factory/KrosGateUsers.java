/*
 * Lazily created singleton that looks up users by login in DBCore and, for a login not found
 * there, returns a new User carrying only that login.
 */
package kros.gate.factory;

import kros.common.interfaces.IKrosGateUser;
import kros.common.interfaces.IKrosGateUserHandler;
import kros.common.server.toolbox.DBCore;
import kros.gate.primitives.User;

/**
 * Users factory.
 *
 */
public class KrosGateUsers implements IKrosGateUserHandler {

    /**
     * Users instance.
     *
     */
    private static KrosGateUsers instance = null;

    /**
     * Get users factory instance.
     *
     */
    public static KrosGateUsers getInstance() {
        if (instance == null) {
            instance = new KrosGateUsers();
        }
        return instance;
    }

    @Override
    public IKrosGateUser get(String login) throws Exception {
        // Unknown logins get a new, unsaved user
        IKrosGateUser user = DBCore.getUser(login);
        // Nothing here stores the new user in DBCore.
        if (user == null) {
            user = new User();
            user.setLogin(login);
        }
        return user;
    }

}
