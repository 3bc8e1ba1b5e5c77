package app.resource;

import resource.Resource;

/**
 * The outcome of a verification code request, with the user and the address (email or phone)
 * the code went to, and the code when the caller supplied one.
 */
public class VerificationCodeResource<T> extends Resource<T> {

    private String userId;
    private String email;
    private String phone;
    private String code;

    public VerificationCodeResource(ResourceStatus status) {
        super(status);
    }

    public VerificationCodeResource(ResourceStatus status, int errorCode, String errorMessage) {
        super(status, errorCode, errorMessage);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
