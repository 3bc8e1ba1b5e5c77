package params;

import signup.SignupData;

/**
 * The sign-up page's data with how the page is shown: its type (as the sign-up data's type), its
 * subtitle and whether a password is asked for.
 */
public class SignUpParams extends SignupData {

    private String subtitle;
    private boolean passwordRequired = true;

    public SignUpParams(int type) {
        setType(String.valueOf(type));
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setPasswordRequired(boolean passwordRequired) {
        this.passwordRequired = passwordRequired;
    }

    public boolean isPasswordRequired() {
        return passwordRequired;
    }
}
