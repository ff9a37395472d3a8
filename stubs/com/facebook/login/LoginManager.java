// Stand-in for Facebook Login's LoginManager. facebook-common 8.2.0 is served, but it brings
// facebook-core, zxing and androidx.browser (which clashes with the sources' own copy) and needs an
// initialised Facebook SDK; the app only signs the Facebook user out, and no Facebook session is
// ever opened here, so there is nothing to end.
package com.facebook.login;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void logOut() {
    }
}
