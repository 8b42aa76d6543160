/*
 * Reply of register and login; onRegister and onLogin post it on success.
 */
package net.norvonor.norvonor;

public class NorvonorTokens {
    public String access_token;
    public String auth_token;
    public long expires;
}
